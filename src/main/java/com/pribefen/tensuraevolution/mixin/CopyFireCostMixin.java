/*
 * Passes the amount given to FireSystem.pay through CopyCastContext.cost at entry, so fire costs
 * get the same copy-cast adjustment as the energy check.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.CopyCastContext;
import com.pribefen.tensuraevolution.core.FireSystem;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = FireSystem.class, remap = false)
public abstract class CopyFireCostMixin {
    /**
     * With argsOnly and no ordinal, the only double parameter, amount, is the one replaced.
     */
    @ModifyVariable(method = "pay", at = @At("HEAD"), argsOnly = true)
    private static double copy$cost(double original, LivingEntity entity, double amount) {
        return CopyCastContext.cost(entity, original);
    }
}
