/*
 * Scales the airborne movement speed of flying mobs by their flight multiplier.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.DexterityMovement;

import net.minecraft.world.entity.FlyingMob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(FlyingMob.class)
public abstract class DexterityFlyingMobMixin {
    @ModifyArg(
            method = "travel",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/FlyingMob;moveRelative(FLnet/minecraft/world/phys/Vec3;)V", ordinal = 2),
            index = 0)
    private float tensuraevolution$flyingMobInput(float speed) {
        FlyingMob mob = (FlyingMob) (Object) this;
        // ordinal = 2 picks the third moveRelative call in travel. When the mob is on the ground,
        // that call keeps its original speed.
        return mob.onGround() ? speed : (float) (speed * DexterityMovement.flightMultiplier(mob));
    }
}
