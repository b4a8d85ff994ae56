/*
 * Makes four native water and cold resistance skills fail to resist in two cases, by forcing
 * isDamageResisted to false at its start.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.WaterPassive;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.resist.ColdNullification;
import io.github.manasmods.tensura.ability.skill.resist.ColdResistance;
import io.github.manasmods.tensura.ability.skill.resist.WaterAttackNullification;
import io.github.manasmods.tensura.ability.skill.resist.WaterAttackResistance;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The same injection is applied to each of the four listed classes, so each of them must have an
 * isDamageResisted method.
 */
@Mixin({WaterAttackResistance.class, WaterAttackNullification.class,
        ColdResistance.class, ColdNullification.class})
public abstract class WaterResistanceMixin {
    @Inject(method = "isDamageResisted", at = @At("HEAD"), cancellable = true, remap = false)
    private void water$penetrate(LivingEntity living, DamageSource source, ManasSkillInstance skill,
                                 CallbackInfoReturnable<Boolean> result) {
        // Example: a TEA_WaterGift-tagged skill held by an entity without the water passive
        // resists nothing, and a source that WaterPassive.penetrates accepts is never resisted,
        // whoever holds the skill. Otherwise the native check runs.
        if ((skill != null && skill.getTag() != null
                && skill.getTag().getBoolean("TEA_WaterGift")
                && !WaterPassive.holder(living)) || WaterPassive.penetrates(source))
            result.setReturnValue(false);
    }
}
