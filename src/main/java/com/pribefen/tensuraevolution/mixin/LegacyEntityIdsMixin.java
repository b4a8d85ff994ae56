/*
 * Hands each entity's saved tag to LegacyIds.nbt before Entity.load reads any of it, so whatever
 * that call changes in the tag is already in place for the whole load.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.LegacyIds;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class LegacyEntityIdsMixin {
    @Inject(method = "load", at = @At("HEAD"))
    private void rpg$migrateIds(CompoundTag tag, CallbackInfo ci) { LegacyIds.nbt(tag); }
}
