/*
 * Hooks LivingEntity movement in two places. Each moveRelative call inside travel and
 * handleRelativeFrictionAndCalculateMovement gets its speed replaced by
 * DexterityMovement.playerAirInput. The value returned by getFlyingSpeed is multiplied by the
 * flight multiplier for mobs.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.DexterityMovement;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class DexterityFlightMixin {
    @WrapOperation(
            method = {"travel", "handleRelativeFrictionAndCalculateMovement"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;moveRelative(FLnet/minecraft/world/phys/Vec3;)V"))
    private void tensuraevolution$horizontalFlight(LivingEntity entity, float speed, Vec3 input,
                                                   Operation<Void> original) {
        // The original moveRelative still runs, with the input vector passed through unchanged;
        // only the speed goes through playerAirInput.
        original.call(entity, DexterityMovement.playerAirInput(entity, speed), input);
    }

    @Inject(method = "getFlyingSpeed", at = @At("RETURN"), cancellable = true)
    private void tensuraevolution$mobAirControl(CallbackInfoReturnable<Float> cir) {
        LivingEntity entity = (LivingEntity) (Object) this;
        // A mob steered by a riding player keeps its unscaled flying speed, as do entities that
        // are not mobs.
        if (entity instanceof Mob && !(entity.getControllingPassenger() instanceof Player)) {
            cir.setReturnValue((float) (cir.getReturnValue() * DexterityMovement.flightMultiplier(entity)));
        }
    }
}
