/*
 * Rescales the boost passed to the air flight art's forward push.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.DexterityMovement;

import io.github.manasmods.tensura.ability.battlewill.utility.AirFlightArt;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = AirFlightArt.class, remap = false)
public abstract class DexterityTensuraFlightMixin {
    @ModifyVariable(method = "pushForwardAtStaticSpeed", at = @At("HEAD"), argsOnly = true, index = 1)
    private static float tensuraevolution$nativeFlight(float boost, LivingEntity entity, float pitch) {
        // Scales 1 + boost rather than boost alone. With boost 0.5 and multiplier 2, the new boost
        // is 1.5 × 2 − 1 = 2.0. A multiplier of 1 leaves it unchanged.
        return (float) ((1.0F + boost) * DexterityMovement.flightMultiplier(entity) - 1.0F);
    }
}
