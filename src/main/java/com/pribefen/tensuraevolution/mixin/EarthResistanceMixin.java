/*
 * Lets damage get past the earth attack resistance and nullification skills: before either skill's
 * resistance check runs, a source that EarthPassive.penetrates accepts is reported as not
 * resisted. One handler serves both skill classes because they share the same isDamageResisted
 * signature.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.EarthPassive;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.resist.EarthAttackNullification;
import io.github.manasmods.tensura.ability.skill.resist.EarthAttackResistance;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({EarthAttackResistance.class, EarthAttackNullification.class})
public abstract class EarthResistanceMixin {
    @Inject(method = "isDamageResisted", at = @At("HEAD"), cancellable = true, remap = false)
    private void earth$penetrate(LivingEntity target, DamageSource source, ManasSkillInstance i, CallbackInfoReturnable<Boolean> cir) {
        // Setting the return value cancels the original check, so the skill's own logic is skipped
        // only for penetrating sources; every other source falls through to it unchanged.
        if (EarthPassive.penetrates(source)) cir.setReturnValue(false);
    }
}
