/*
 * Scales the bat's flight target speed by the entity's flight multiplier from DexterityMovement.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.DexterityMovement;

import net.minecraft.world.entity.ambient.Bat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Slice;

@Mixin(Bat.class)
public abstract class DexterityBatFlightMixin {
    /**
     * Only constants after the first getDeltaMovement call in customServerAiStep are rewritten.
     * require = 3 makes loading fail unless three such uses are found. With a multiplier of 2, a
     * 0.5 becomes 1.0.
     */
    @ModifyConstant(
            method = "customServerAiStep",
            constant = {@Constant(doubleValue = 0.5), @Constant(doubleValue = 0.699999988079071)},
            slice = @Slice(from = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ambient/Bat;getDeltaMovement()Lnet/minecraft/world/phys/Vec3;")),
            require = 3)
    private double tensuraevolution$batTargetSpeed(double speed) {
        return speed * DexterityMovement.flightMultiplier((Bat) (Object) this);
    }
}
