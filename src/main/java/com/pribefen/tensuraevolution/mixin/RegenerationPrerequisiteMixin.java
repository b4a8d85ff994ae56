/*
 * Swaps which skill Ultraspeed Regeneration's acquiring check requires to be mastered.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.RegenerationRework;
import com.pribefen.tensuraevolution.core.ShopMode;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.extra.UltraspeedRegenerationSkill;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(value = UltraspeedRegenerationSkill.class, remap = false)
public abstract class RegenerationPrerequisiteMixin {
    /**
     * Index 1 is the ManasSkill passed to SkillUtils.isSkillMastered, so in ShopMode the
     * requirement becomes the skill registered under RegenerationRework.SPEED_ID. ShopMode is read
     * on every check, so switching it changes the next evaluation.
     */
    @ModifyArg(method = "checkAcquiringRequirement", index = 1, at = @At(value = "INVOKE",
            target = "Lio/github/manasmods/tensura/ability/SkillUtils;isSkillMastered(Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/manascore/skill/api/ManasSkill;)Z"))
    private ManasSkill tensuraevolution$speedPrerequisite(ManasSkill original) {
        return ShopMode.enabled()
                ? SkillAPI.getSkillRegistry().get(RegenerationRework.SPEED_ID)
                : original;
    }
}
