/*
 * Wraps skill mastery so that when a mob masters a skill it bought, the original mastery logic
 * runs inside a scope opened by MobAbilityContext.mastery. Any other entity, or an unpurchased
 * skill, runs the original unchanged.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.MobAbilityContext;
import com.pribefen.tensuraevolution.core.MobShopAcquisition;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ManasSkillInstance.class)
public abstract class MobAbilityMasteryMixin {
    @WrapMethod(method = "onSkillMastered")
    private void tensuraevolution$paidMastery(LivingEntity entity, Operation<Void> original) {
        var skill = (ManasSkillInstance) (Object) this;

        if (entity instanceof Mob mob && MobShopAcquisition.purchased(skill)) {
            // The try-with-resources closes the mastery scope even if the original call throws, so
            // the context lasts only for this one call.
            try (var ignored = MobAbilityContext.mastery(mob, skill)) {
                original.call(entity);
            }
        } else {
            original.call(entity);
        }
    }
}
