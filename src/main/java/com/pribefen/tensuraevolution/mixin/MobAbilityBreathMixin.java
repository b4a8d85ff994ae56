/*
 * Keeps breath attacks from hitting targets that MobSkillAI.protects accepts for that breath
 * entity. Returning false at HEAD skips the breath's own hit test for those targets, and every
 * other target is checked as usual.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.MobSkillAI;

import io.github.manasmods.tensura.entity.magic.breath.BreathEntity;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BreathEntity.class)
public abstract class MobAbilityBreathMixin {
    @Inject(method = "canHitEntity", at = @At("HEAD"), cancellable = true)
    private void tensuraevolution$avoidAlliedBreath(Entity target, CallbackInfoReturnable<Boolean> cir) {
        if (MobSkillAI.protects((BreathEntity) (Object) this, target)) cir.setReturnValue(false);
    }
}
