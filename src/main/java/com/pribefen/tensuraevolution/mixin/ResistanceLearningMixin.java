/*
 * Hooks ResistSkill.addLearnPoint for resistance skills: before any point is added it notifies
 * ExternalLearning and may refuse the point for players, and after the method returns it hands the
 * outcome to GreatSageActionLearning.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.ExternalLearning;
import com.pribefen.tensuraevolution.core.GreatSageActionLearning;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ResistSkill.class, remap = false)
public abstract class ResistanceLearningMixin {
    @Inject(method = "addLearnPoint(Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;Lnet/minecraft/world/entity/LivingEntity;ID)Z",
            at = @At("HEAD"), cancellable = true)
    private void trpg$resistanceBeforeAnnouncement(ManasSkillInstance skill, LivingEntity living,
                                                   int slot, double delta,
                                                   CallbackInfoReturnable<Boolean> result) {
        // Runs for every entity, player or not, and before the permission check, so
        // ExternalLearning sees each attempt.
        ExternalLearning.starting(living, skill);
        // Only players are blocked, and only while mastery is below zero and ExternalLearning
        // refuses; the point then returns false without running the native method.
        if (living instanceof Player && skill.getMastery() < 0.0
                && !ExternalLearning.allows(living, skill))
            result.setReturnValue(false);
    }

    @Inject(method = "addLearnPoint(Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;Lnet/minecraft/world/entity/LivingEntity;ID)Z",
            at = @At("RETURN"))
    private void trpg$resistanceCommitted(ManasSkillInstance skill, LivingEntity living,
                                          int slot, double delta,
                                          CallbackInfoReturnable<Boolean> result) {
        // getReturnValueZ reads the result as a primitive boolean, so completed learns whether the
        // native call reported success.
        GreatSageActionLearning.completed(living, skill, result.getReturnValueZ());
    }
}
