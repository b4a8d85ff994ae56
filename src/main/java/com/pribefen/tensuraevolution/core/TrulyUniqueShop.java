/*
 * Keeps each Unique-category skill bought in the shop to one owner, using Tensura's Truly Unique
 * ledger on the overworld whenever the TRULY_UNIQUE game rule is on. A purchase calls reserve,
 * which first mirrors earlier purchases of online players into the ledger and then takes the skill
 * for the buyer. The returned Claim is committed on success; otherwise closing it removes an entry
 * it created. At server start and on login, claims whose holder no longer owns the skill are
 * dropped. Ledger checks and writes that must agree run while synchronized on the ledger object.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.slf4j.LoggerFactory;

public final class TrulyUniqueShop { private TrulyUniqueShop(){}
/**
 * A null id means nobody owns the skill, so it blocks no buyer; the holder is never blocked by
 * their own claim.
 */
public record Ownership(UUID id,String name){public boolean blocks(UUID buyer){return id!=null&&!id.equals(buyer);}}
private static final Ownership AVAILABLE=new Ownership(null,"");public static boolean enabled(MinecraftServer server){return server!=null&&server.overworld().getGameRules().getBoolean(TensuraGameRules.TRULY_UNIQUE);}
private static boolean unique(ManasSkill s){return "UNIQUE".equals(SkillCatalog.categoryOf(s));}
private static ITrulyUnique ledger(MinecraftServer server){ITrulyUnique data=TensuraStorages.getUniqueStorageFrom(server.overworld());if(data==null)throw new IllegalStateException("Native Truly Unique storage unavailable");return data;}
/**
 * Skills outside the Unique category, a disabled rule or an unowned skill give AVAILABLE. The
 * owner's name comes from the online player, then the profile cache, and falls back to the UUID
 * text.
 */
public static Ownership owner(ServerPlayer viewer,ManasSkill skill){if(!unique(skill))return AVAILABLE;MinecraftServer server=viewer.getServer();if(!enabled(server))return AVAILABLE;UUID id=ledger(server).getOwner(skill.getRegistryName());if(id==null)return AVAILABLE;ServerPlayer online=server.getPlayerList().getPlayer(id);String name=online==null?null:online.getGameProfile().getName();if(name==null&&server.getProfileCache()!=null)name=server.getProfileCache().get(id).map(p->p.getName()).orElse(null);return new Ownership(id,name!=null&&!name.isBlank()?name:id.toString());}
/**
 * Returns the translated taken message naming the owner when someone else holds the skill, and an
 * empty string otherwise.
 */
public static String missing(ServerPlayer buyer,ManasSkill skill){Ownership owner=owner(buyer,skill);return owner.blocks(buyer.getUUID())?UiText.text("ui.shop.unique_taken",owner.name()):"";}
/**
 * Set on a skill instance once reconcileOnline has mirrored it, so that instance is not checked
 * again.
 */
public static final String REGISTERED="TEA_TrulyUniqueRegistered";
/**
 * Mirrors every purchased, non-admin Unique of online players without a
 * pending character reset into the ledger, marking each one once registered.
 */
public static void reconcileOnline(MinecraftServer server){if(!enabled(server))return;ITrulyUnique data=ledger(server);for(ServerPlayer p:server.getPlayerList().getPlayers()){if(CharacterReset.pending(p))continue;SkillStorage skills=SkillAPI.getSkillsFrom(p);for(ManasSkillInstance i:skills.getLearnedSkills()){CompoundTag t=i.getOrCreateTag();if(ShopAcquisition.owned(i)&&unique(i.getSkill())&&t.getBoolean("TEA_Purchased")&&!t.getBoolean("TEA_AdminGranted")&&!t.getBoolean(REGISTERED)){synchronized(data){if(!data.hasSkill(i.getSkillId()))data.addSkill(i.getSkillId(),p.getUUID());}t.putBoolean(REGISTERED,true);skills.markDirty();}}}}
/**
 * Returns an untracked Claim, whose close does nothing, when the ledger rule does not apply, and
 * null when another player holds the skill. Reconciling first makes earlier purchases of online
 * players visible to the check.
 */
public static Claim reserve(ServerPlayer buyer,ManasSkill skill){if(!unique(skill)||!enabled(buyer.getServer()))return new Claim(null,null,null,false);reconcileOnline(buyer.getServer());return reserve(ledger(buyer.getServer()),skill.getRegistryName(),buyer.getUUID());}
/**
 * The check and the insert happen under one lock, so two buyers cannot both see the skill free.
 * created is true only when this call added the entry, so re-reserving a skill the buyer already
 * holds cannot be undone by the rollback.
 */
static Claim reserve(ITrulyUnique data,ResourceLocation skill,UUID buyer){synchronized(data){UUID current=data.getOwner(skill);if(current!=null&&!current.equals(buyer))return null;boolean created=current==null;if(created)data.addSkill(skill,buyer);return new Claim(data,skill,buyer,created);}}

/** Loads each affected offline player file once and re-checks the actual ownership snapshot. */
public static void repairOffline(ServerStartedEvent event){MinecraftServer server=event.getServer();var key=SkillStorage.getKey();if(key==null)return;ITrulyUnique claims=ledger(server);HashMap<UUID,List<ResourceLocation>>claimed=new HashMap<>();claims.getSkillMap().forEach((skill,player)->claimed.computeIfAbsent(player,k->new ArrayList<>()).add(skill));Path dir=server.getWorldPath(LevelResource.PLAYER_DATA_DIR);for(var entry:claimed.entrySet()){UUID id=entry.getKey();if(server.getSingleplayerProfile()!=null&&id.equals(server.getSingleplayerProfile().getId()))continue;Path file=dir.resolve(id+".dat");if(!Files.isRegularFile(file))continue;try{CompoundTag saved=NbtIo.readCompressed(file,NbtAccounter.create(64L*1024*1024));if(!saved.hasUUID("UUID")||!id.equals(saved.getUUID("UUID")))continue;Set<ResourceLocation>owned=savedSkills(saved,key.id().toString());if(owned==null)continue;for(ResourceLocation skill:entry.getValue())if(!owned.contains(LegacyIds.canonical(skill))&&id.equals(claims.getOwner(skill)))claims.removeSkill(skill);}catch(IOException|RuntimeException e){LoggerFactory.getLogger(TrulyUniqueShop.class).warn("Could not verify saved Unique claims for {}",id,e);}}}
/**
 * Reads the saved skill ownership proof. Malformed proof records abort this
 * player's repair so a partial or corrupted row cannot release their ledger claim.
 */
static Set<ResourceLocation> savedSkills(CompoundTag saved,String registryStorageId){
    // Missing compounds or lists read as empty, which leads to the null return at the end.
    ListTag storages=saved.getCompound("ManasCoreStorage")
            .getList("manascore_registry_storage",Tag.TAG_COMPOUND);
    for(int i=0;i<storages.size();i++){
        CompoundTag storage=storages.getCompound(i);
        // Other registry storages are skipped.
        if(!registryStorageId.equals(storage.getString("manascore_registry_storage_id")))continue;
        // A skills entry that is not a list, or a non-empty list of non-compounds, aborts with
        // null. An empty list yields an empty set, so every claim of that player counts as
        // unowned.
        if(!(storage.get("skills") instanceof ListTag rows)||
                (!rows.isEmpty()&&rows.getElementType()!=Tag.TAG_COMPOUND))return null;
        HashSet<ResourceLocation> owned=new HashSet<>();
        for(int k=0;k<rows.size();k++){
            CompoundTag row=rows.getCompound(k);
            ResourceLocation id=ResourceLocation.tryParse(row.getString("skill"));
            // Absent and non-numeric proof are treated alike and abort the repair.
            if(id==null||!row.contains("Mastery",Tag.TAG_ANY_NUMERIC)
                    ||!row.contains("RemoveTime",Tag.TAG_ANY_NUMERIC))return null;
            // AcquisitionRules.owned decides ownership from the mastery and whether RemoveTime
            // differs from -1. Ids are canonicalised to match the canonicalised ledger keys the
            // caller compares against.
            if(AcquisitionRules.owned(row.getDouble("Mastery"),row.getInt("RemoveTime")!=-1))
                owned.add(LegacyIds.canonical(id));
        }
        // Only the first storage with the matching id is read.
        return owned;
    }
    // No matching storage gives null, which makes the caller skip that player.
    return null;
}

/**
 * Iterates a copy because release may remove entries from the live map. Each ledger entry held by
 * this player is checked against their current skills.
 */
public static void repairOnLogin(ServerPlayer player){ITrulyUnique data=ledger(player.server);for(var e:Map.copyOf(data.getSkillMap()).entrySet())if(player.getUUID().equals(e.getValue()))release(player,e.getKey());}
/**
 * The claim is kept while the player still owns the skill according to ShopAcquisition.owned. The
 * removal re-checks the holder under the lock, so a claim that moved to someone else in between
 * stays.
 */
public static void release(ServerPlayer player,ResourceLocation skill){if(player.getServer()==null||SkillAPI.getSkillsFrom(player).getSkill(skill).filter(ShopAcquisition::owned).isPresent())return;ITrulyUnique data=ledger(player.getServer());synchronized(data){if(player.getUUID().equals(data.getOwner(skill)))data.removeSkill(skill);}}
/**
 * Meant for try-with-resources around a purchase: commit once the skill is granted. Otherwise
 * close removes only an entry this claim created, and only while the buyer still holds it.
 */
public static final class Claim implements AutoCloseable{private final ITrulyUnique data;private final ResourceLocation skill;private final UUID buyer;private final boolean created;private boolean committed;private Claim(ITrulyUnique d,ResourceLocation s,UUID b,boolean c){data=d;skill=s;buyer=b;created=c;}public void commit(){committed=true;}public boolean tracked(){return data!=null;}@Override public void close(){if(data!=null&&created&&!committed)synchronized(data){if(buyer.equals(data.getOwner(skill)))data.removeSkill(skill);}}}
}
