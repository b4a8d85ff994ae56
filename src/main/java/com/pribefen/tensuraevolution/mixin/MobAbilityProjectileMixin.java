/*
 * Keeps Tensura projectiles away from entities that MobSkillAI.protects reports for that
 * projectile, and stops managed projectiles from griefing blocks. The collision, hit, damage,
 * effect and burn hooks each run at the head of their method, pass the projectile and its target
 * to MobSkillAI.protects, and skip the original body when it answers true. The block-grief hook
 * uses MobSkillAI.managed instead, because shouldGrief has no target to test.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.MobSkillAI;

import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.tensura.entity.TensuraProjectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TensuraProjectile.class)
public abstract class MobAbilityProjectileMixin {

    /**
     * Returning false here makes the projectile treat a protected entity as not hittable. The
     * later hooks repeat the same test, so each damaging step is guarded on its own.
     */
    @Inject(method = "canHitEntity", at = @At("HEAD"), cancellable = true)
    private void tensuraevolution$avoidAlliedCollision(Entity target, CallbackInfoReturnable<Boolean> cir) {
        if (MobSkillAI.protects((TensuraProjectile) (Object) this, target)) cir.setReturnValue(false);
    }

    @Inject(method = "hitEntity", at = @At("HEAD"), cancellable = true)
    private void tensuraevolution$avoidAlliedHit(
            Entity target, EntityEvents.ProjectileHitResult result, CallbackInfoReturnable<Boolean> cir) {
        if (MobSkillAI.protects((TensuraProjectile) (Object) this, target)) cir.setReturnValue(false);
    }

    /**
     * The descriptor pins the dealDamage overload that takes an entity and two floats; returning
     * false reports that no damage was dealt.
     */
    @Inject(method = "dealDamage(Lnet/minecraft/world/entity/Entity;FF)Z", at = @At("HEAD"), cancellable = true)
    private void tensuraevolution$avoidAlliedDamage(
            Entity target, float damage, float sourcePercentage, CallbackInfoReturnable<Boolean> cir) {
        if (MobSkillAI.protects((TensuraProjectile) (Object) this, target)) cir.setReturnValue(false);
    }

    @Inject(method = "applyMobEffects", at = @At("HEAD"), cancellable = true)
    private void tensuraevolution$avoidAlliedEffects(
            LivingEntity target, CallbackInfoReturnable<Boolean> cir) {
        if (MobSkillAI.protects((TensuraProjectile) (Object) this, target)) cir.setReturnValue(false);
    }

    /**
     * applyBurn returns nothing, so the burn is skipped by cancelling the call rather than by
     * setting a result.
     */
    @Inject(method = "applyBurn", at = @At("HEAD"), cancellable = true)
    private void tensuraevolution$avoidAlliedBurn(Entity target, CallbackInfo ci) {
        if (MobSkillAI.protects((TensuraProjectile) (Object) this, target)) ci.cancel();
    }

    @Inject(method = "shouldGrief", at = @At("HEAD"), cancellable = true)
    private void tensuraevolution$protectBlocks(CallbackInfoReturnable<Boolean> cir) {
        if (MobSkillAI.managed((TensuraProjectile) (Object) this)) cir.setReturnValue(false);
    }
}
