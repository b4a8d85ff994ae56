/*
 * Intercepts the predator mist projectile's devouring at its start. Whenever CopySystem.source
 * accepts the owner's skill instance, it hands the prey to CopySystem.predation instead of the
 * built-in logic. The single-skill and all-skills paths differ only in the boolean they pass, and
 * the EP path is simply skipped. When source rejects the instance, every hook returns without
 * cancelling and the original method runs unchanged.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.CopySystem;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PredatorMistProjectile.class, remap = false)
public abstract class PredationBalancedCopyMixin {
    /**
     * Bound to the projectile's own method, so each hook tests the same skill instance the
     * original code would use.
     */
    @Shadow protected abstract ManasSkillInstance getSkillInstance(LivingEntity owner);

    @Inject(method = "devourRandomSkill", at = @At("HEAD"), cancellable = true)
    private void copy$one(LivingEntity owner, LivingEntity prey, int mode, CallbackInfo info) {
        ManasSkillInstance parent = getSkillInstance(owner);
        if (!CopySystem.source(parent)) return;
        info.cancel();
        // Passing false asks for the single-skill path, while copy$all passes true for every
        // skill.
        CopySystem.predation(owner, prey, parent, false);
    }

    @Inject(method = "devourAllSkills", at = @At("HEAD"), cancellable = true)
    private void copy$all(LivingEntity owner, LivingEntity prey, CallbackInfo info) {
        ManasSkillInstance parent = getSkillInstance(owner);
        if (!CopySystem.source(parent)) return;
        info.cancel();
        CopySystem.predation(owner, prey, parent, true);
    }

    /** Blocks EP gain from predation when the copy system handles the source skill. */
    @Inject(method = "devourEP", at = @At("HEAD"), cancellable = true)
    private void copy$ep(LivingEntity owner, LivingEntity prey, float percentage, CallbackInfo info) {
        if (CopySystem.source(getSkillInstance(owner))) info.cancel();
    }
}
