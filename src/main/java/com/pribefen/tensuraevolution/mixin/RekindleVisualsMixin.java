/*
 * Wraps the particle call made inside ISpatialMovement.warp so that it is dropped for entities
 * that RekindleVisuals.custom accepts.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.RekindleVisuals;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.github.manasmods.tensura.ability.subclass.ISpatialMovement;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Skips the native warp particles when Rekindle draws its own effect instead.
 */
@Mixin(value = ISpatialMovement.class, remap = false)
public interface RekindleVisualsMixin {
    /**
     * Only the addServerParticlesAroundSelf call within warp is wrapped; the rest of warp,
     * including the movement, runs as before.
     */
    @WrapOperation(method = "warp(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/Entity;DDDLnet/minecraft/resources/ResourceKey;)V",
            at = @At(value = "INVOKE",
                    target = "Lio/github/manasmods/tensura/particle/TensuraParticleHelper;addServerParticlesAroundSelf(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/core/particles/ParticleOptions;D)V"),
            remap = false)
    private static void rpg$embers(Entity entity, ParticleOptions particle, double size,
                                   Operation<Void> original) {
        // original.call passes the same arguments on, so entities without a custom effect get the
        // native particles unchanged.
        if (!RekindleVisuals.custom(entity))
            original.call(entity, particle, size);
    }
}
