/*
 * Blocks the skill helper's learnSkill overload that takes a duration and a message when shop mode
 * is on and MobAbilityContext.blocksLearning accepts the learning entity. The call then reports
 * false without running the original learning logic.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.MobAbilityContext;
import com.pribefen.tensuraevolution.core.ShopMode;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillHelper;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SkillHelper.class)
public abstract class MobAbilityLearningMixin {
    @Inject(method = "learnSkill(Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;ILnet/minecraft/network/chat/MutableComponent;)Z", at = @At("HEAD"), cancellable = true)
    private static void tensuraevolution$paidEvolution(LivingEntity entity, ManasSkillInstance skill, int duration, MutableComponent message, CallbackInfoReturnable<Boolean> cir) {
        // ShopMode.enabled is evaluated first, so with shop mode off blocksLearning is never
        // called and learning proceeds normally.
        if (ShopMode.enabled() && MobAbilityContext.blocksLearning(entity)) cir.setReturnValue(false);
    }
}
