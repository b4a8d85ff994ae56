/*
 * Cancels the hit handling of poisonous and paralysing breath projectiles for targets that
 * MobSkillAI.protects accepts, returning false instead of running the projectile's own hitEntity
 * logic.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.MobSkillAI;

import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.entity.magic.breath.ParalysingBreathProjectile;
import io.github.manasmods.tensura.entity.magic.breath.PoisonousBreathProjectile;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({PoisonousBreathProjectile.class, ParalysingBreathProjectile.class})
public abstract class MobAbilityBreathPushMixin {
    @Inject(method = "hitEntity", at = @At("HEAD"), cancellable = true)
    private void tensuraevolution$avoidAlliedBreathPush(Entity target, EntityEvents.ProjectileHitResult result, CallbackInfoReturnable<Boolean> cir) {
        // The cast relies on both target classes being TensuraProjectile subclasses, so one
        // protects overload serves them. The hit result argument is not consulted.
        if (MobSkillAI.protects((TensuraProjectile) (Object) this, target)) cir.setReturnValue(false);
    }
}
