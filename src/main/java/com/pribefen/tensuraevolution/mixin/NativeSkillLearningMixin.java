/*
 * Guards SkillHelper.learnSkill, the native path by which an entity gains a skill. At the head,
 * ExternalLearning is told of the attempt. A player blocked by both ExternalLearning and
 * AcquisitionContext has the instance passed to CopySystem.nativeAnalysis, and the learn returns
 * false. At return, GreatSageActionLearning receives the result, in the same way as the
 * learning-progress hooks.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.AcquisitionContext;
import com.pribefen.tensuraevolution.core.CopySystem;
import com.pribefen.tensuraevolution.core.ExternalLearning;
import com.pribefen.tensuraevolution.core.GreatSageActionLearning;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillHelper;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SkillHelper.class, remap = false)
public abstract class NativeSkillLearningMixin {
    @Inject(method = "learnSkill(Lnet/minecraft/world/entity/LivingEntity;"
            + "Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;ILnet/minecraft/network/chat/MutableComponent;)Z",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void tensuraevolution$guard(LivingEntity entity, ManasSkillInstance instance,
                                               int duration, MutableComponent unused,
                                               CallbackInfoReturnable<Boolean> cir) {
        // Called first for every entity, so ExternalLearning sees the attempt even when it is then
        // blocked.
        ExternalLearning.starting(entity, instance);
        // The third argument to AcquisitionContext.allows is true for any duration except -1: a
        // learn with duration -1 passes false, and one with 200 passes true.
        if (!ExternalLearning.allows(entity, instance) && entity instanceof Player player
                && !AcquisitionContext.allows(player.getUUID(), instance.getSkillId(), duration != -1)) {
            // nativeAnalysis runs before the cancel and receives the instance that would have been
            // learned.
            CopySystem.nativeAnalysis(entity, instance);
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "learnSkill(Lnet/minecraft/world/entity/LivingEntity;"
            + "Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;ILnet/minecraft/network/chat/MutableComponent;)Z",
            at = @At("RETURN"), remap = false)
    private static void trpg$nativeAcquisitionCommitted(LivingEntity entity, ManasSkillInstance instance,
                                                        int duration, MutableComponent unused,
                                                        CallbackInfoReturnable<Boolean> cir) {
        // Receives learnSkill's actual return value, whether true or false, at each return point
        // of the method.
        GreatSageActionLearning.completed(entity, instance, cir.getReturnValue());
    }
}
