/*
 * Cancels direct spiritual damage from projectiles against targets that an AirPassive aura
 * protects, on the server side only.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.AirPassive;

import io.github.manasmods.tensura.damage.TensuraDamageHelper;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TensuraDamageHelper.class)
public abstract class AirSpiritualHitMixin {
    @Inject(method = "directSpiritualHurt(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/damagesource/DamageSource;FF)Z", at = @At("HEAD"), cancellable = true, remap = false)
    private static void air$projectile(LivingEntity target, Entity attacker, DamageSource source, float amount, float resistance, CallbackInfoReturnable<Boolean> cir) {
        // A null source skips the projectile test and leaves the original method to run.
        if (source == null) return;
        // The conditions are checked in order: server side, source not bypassing invulnerability,
        // direct entity a projectile, then the aura. Damage tagged as bypassing invulnerability
        // always goes through, aura or not.
        if (!target.level().isClientSide && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && source.getDirectEntity() instanceof Projectile && AirPassive.aura(target)) {
            // Returning false makes directSpiritualHurt report that no hurt happened, without
            // running its body.
            cir.setReturnValue(false);
        }
    }
}
