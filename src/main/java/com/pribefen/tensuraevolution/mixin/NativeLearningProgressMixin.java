/*
 * Wraps Tensura's two skill learning-progress methods, addLearnPoint and learnMode, at their start
 * and at their returns. At the start, ExternalLearning is told an attempt is beginning and may
 * veto it for players. At each return, GreatSageActionLearning is told the result. Both handlers
 * pull the skill instance and entity from the target's arguments, so the two descriptors must keep
 * those parameter types.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.ExternalLearning;
import com.pribefen.tensuraevolution.core.GreatSageActionLearning;
import com.llamalad7.mixinextras.sugar.Local;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TensuraSkill.class, remap = false)
public abstract class NativeLearningProgressMixin {
    @Inject(method = {
            "addLearnPoint(Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;Lnet/minecraft/world/entity/LivingEntity;ID)Z",
            "learnMode(Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;Lnet/minecraft/world/entity/LivingEntity;IDZ)Z"},
            at = @At("HEAD"), cancellable = true, remap = false)
    private void tensuraevolution$guard(CallbackInfoReturnable<Boolean> cir,
                                        @Local(argsOnly = true) ManasSkillInstance instance,
                                        @Local(argsOnly = true) LivingEntity entity) {
        // starting is called for every entity before the allow check, so ExternalLearning sees
        // each attempt whether or not it is then vetoed.
        ExternalLearning.starting(entity, instance);
        // A veto needs all three conditions: ExternalLearning refuses, the entity is a player, and
        // mastery is negative. A player at mastery -50 is stopped with false, while a mob or a
        // player at mastery 0 proceeds normally.
        if (!ExternalLearning.allows(entity, instance)
                && entity instanceof Player && instance.getMastery() < 0) cir.setReturnValue(false);
    }

    @Inject(method = {
            "addLearnPoint(Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;Lnet/minecraft/world/entity/LivingEntity;ID)Z",
            "learnMode(Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;Lnet/minecraft/world/entity/LivingEntity;IDZ)Z"},
            at = @At("RETURN"), remap = false)
    private void trpg$nativeTrainingCommitted(CallbackInfoReturnable<Boolean> cir,
                                              @Local(argsOnly = true) ManasSkillInstance instance,
                                              @Local(argsOnly = true) LivingEntity entity) {
        // Runs at each return point of the target and passes its boolean result, so
        // GreatSageActionLearning learns whether this attempt succeeded.
        GreatSageActionLearning.completed(entity, instance, cir.getReturnValue());
    }
}
