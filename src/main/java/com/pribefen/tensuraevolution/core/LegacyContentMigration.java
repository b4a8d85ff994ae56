/*
 * Strips retired fruit ids from saved skill storage, nested sub-instances, ability slots, player
 * data and the world's unique-skill ledger. Every path except the ledger first passes its data
 * through LegacyIds.nbt.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/** Removes retired Devil Fruit records without deleting unrelated saved content. */
public final class LegacyContentMigration {
 private LegacyContentMigration() {}
 /**
  * Matches both the current and the older namespace prefix for fruit ids.
  */
 public static boolean retired(String id){return id.startsWith("tensuraevolution:fruit/")||id.startsWith("tensurarpg:fruit/");}
 public static void skills(CompoundTag storage){LegacyIds.nbt(storage);ListTag skills=storage.getList("skills",10);
  // Walks the list backward so that removing an entry does not shift entries not yet visited. Kept
  // skills are cleaned recursively.
  for(int i=skills.size()-1;i>=0;i--){CompoundTag skill=skills.getCompound(i);if(retired(skill.getString("skill")))skills.remove(i);else nested(skill);}}
 /**
  * Copies the keys before removing. A child goes if either its key or its stored skill id is
  * retired. Otherwise its own children are checked.
  */
 private static void nested(CompoundTag instance){CompoundTag children=instance.getCompound("subInstances");for(String key:List.copyOf(children.getAllKeys())){CompoundTag child=children.getCompound(key);if(retired(key)||retired(child.getString("skill")))children.remove(key);else nested(child);}}
 /**
  * A cleared slot also has its mode reset to 0.
  */
 public static void slot(CompoundTag slot){LegacyIds.nbt(slot);if(retired(slot.getString("ability"))){slot.remove("ability");slot.putInt("mode",0);}}
 public static void player(ServerPlayer player){LegacyIds.nbt(player.getPersistentData());player.getPersistentData().remove("TEA_DevilFruit");}
 /**
  * Returns without change if the overworld has no unique ledger. The key set is copied because
  * removeSkill edits the map.
  */
 public static void world(ServerStartedEvent event){ITrulyUnique ledger=TensuraStorages.getUniqueStorageFrom(event.getServer().overworld());if(ledger==null)return;for(ResourceLocation id:List.copyOf(ledger.getSkillMap().keySet()))if(retired(id.toString()))ledger.removeSkill(id);}
}
