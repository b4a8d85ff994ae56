/*
 * Replaces the skill-learning call inside DrainSkill's press handler, so that under certain
 * configuration a server player gets an analysis instead.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.CopySystem;
import com.pribefen.tensuraevolution.core.ShopMode;
import com.pribefen.tensuraevolution.core.SkillsConfig;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.intrinsic.DrainSkill;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * In shop mode without native predation, a player draining a skill gets it analysed
 * instead of learning it temporarily.
 */
@Mixin(DrainSkill.class)
public abstract class DrainTemporaryCopyMixin {
    /**
     * The redirect covers only this three-argument learnSkill call made from onPressed.
     */
    @Redirect(method = "onPressed", at = @At(value = "INVOKE", target =
            "Lio/github/manasmods/tensura/ability/SkillHelper;learnSkill(Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/manascore/skill/api/ManasSkill;I)Z"))
    private boolean tensuraevolution$temporaryCopy(LivingEntity entity, ManasSkill skill, int duration) {
        // All three conditions must hold. Shop mode off, native predation enabled, or a
        // non-server-player entity all fall through to normal learning.
        if (ShopMode.enabled() && !SkillsConfig.value(SkillsConfig.NATIVE_PREDATION)
                && entity instanceof ServerPlayer) {
            // The analysis receives a fresh default instance of the drained skill, not any
            // instance held by someone else.
            CopySystem.nativeAnalysis(entity, skill.createDefaultInstance());
            // Returning false reports to onPressed that nothing was learned.
            return false;
        }
        // Otherwise the original call runs with the same entity, skill and duration.
        return SkillHelper.learnSkill(entity, skill, duration);
    }
}
