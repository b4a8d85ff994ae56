/*
 * Keeps retired abilities out of loaded ability slots by hooking both ways a slot is read from a
 * CompoundTag. When the tag's "ability" id is retired, the in-place deserialize empties the
 * existing slot first, and fromNBT hands back the shared empty slot instead of building one.
 * LegacyContentMigration.slot rewrites every tag passing through deserialize, but only retired
 * tags in fromNBT.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.LegacyContentMigration;

import io.github.manasmods.tensura.storage.ability.AbilitySlot;

import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value=AbilitySlot.class,remap=false)
public abstract class RetiredAbilitySlotMixin{
 // Clears slots that point at retired abilities before the saved data is read
 @Inject(method="deserialize",at=@At("HEAD"),remap=false)private void tensuraevolution$removeRetiredSlot(CompoundTag tag,CallbackInfo c){if(LegacyContentMigration.retired(tag.getString("ability")))((AbilitySlot)(Object)this).setSkillAndMode(null,0);LegacyContentMigration.slot(tag);}
 /**
  * Cancelling here means the original parsing never runs for a retired id, so the caller gets
  * AbilitySlot.getEmpty(). Tags with other ids are parsed unchanged and never reach
  * LegacyContentMigration.slot on this path.
  */
 @Inject(method="fromNBT",at=@At("HEAD"),cancellable=true,remap=false)private static void tensuraevolution$removeRetiredSavedSlot(CompoundTag tag,CallbackInfoReturnable<AbilitySlot>r){if(LegacyContentMigration.retired(tag.getString("ability"))){LegacyContentMigration.slot(tag);r.setReturnValue(AbilitySlot.getEmpty());}}
}
