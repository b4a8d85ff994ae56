/*
 * Passes both energy amounts given to isOutOfEnergy through CopyCastContext.cost before the method
 * compares them, so the current copy cast can change what counts as affordable.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.CopyCastContext;

import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = EnergyHelper.class, remap = false)
public abstract class CopyEnergyMixin {
    // Both energy costs are adjusted by the current copy cast context.
    @ModifyVariable(method = "isOutOfEnergy(Lnet/minecraft/world/entity/LivingEntity;DD)Z", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private static double copy$mp(double original, LivingEntity entity, double aura, double mp) {
        // The returned value replaces mp for the rest of isOutOfEnergy.
        return CopyCastContext.cost(entity, original);
    }

    @ModifyVariable(method = "isOutOfEnergy(Lnet/minecraft/world/entity/LivingEntity;DD)Z", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private static double copy$aura(double original, LivingEntity entity, double aura, double mp) {
        return CopyCastContext.cost(entity, original);
    }
}
