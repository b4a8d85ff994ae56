/*
 * Passes the tag given to UniqueStorage.load through LegacyIds.nbt before the load body runs. It
 * uses the same routine as the entity hook, so entity data and this ledger go through one
 * migration.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.LegacyIds;

import io.github.manasmods.tensura.storage.unique.UniqueStorage;

import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = UniqueStorage.class, remap = false)
public abstract class LegacyUniqueIdsMixin {
    /**
     * remap = false is needed here as well as on the class, because UniqueStorage's method names
     * come from the Tensura mod and are not in Mixin's mapping tables.
     */
    @Inject(method = "load", at = @At("HEAD"), remap = false)
    private void rpg$migrateLedger(CompoundTag tag, CallbackInfo ci) {
        LegacyIds.nbt(tag);
    }
}
