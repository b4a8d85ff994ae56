/*
 * Lets qualifying damage skip the fire, heat and thermal fluctuation resistance and nullification
 * skills. Before each skill's resistance check runs, the damage is reported as not resisted when
 * the source is a penetrating fire source, or a source that WaterPassive treats as both cold and
 * penetrating; any other source is left to the skill's own check.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.FirePassive;
import com.pribefen.tensuraevolution.core.WaterPassive;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.resist.FireAttackNullification;
import io.github.manasmods.tensura.ability.skill.resist.FireAttackResistance;
import io.github.manasmods.tensura.ability.skill.resist.HeatNullification;
import io.github.manasmods.tensura.ability.skill.resist.HeatResistance;
import io.github.manasmods.tensura.ability.skill.resist.ThermalFluctuationNullification;
import io.github.manasmods.tensura.ability.skill.resist.ThermalFluctuationResistance;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({FireAttackResistance.class, FireAttackNullification.class, HeatResistance.class, HeatNullification.class, ThermalFluctuationResistance.class, ThermalFluctuationNullification.class})
public abstract class FireResistanceMixin {
    @Inject(method = "isDamageResisted", at = @At("HEAD"), cancellable = true, remap = false)
    private void fire$penetrate(LivingEntity victim, DamageSource source, ManasSkillInstance i, CallbackInfoReturnable<Boolean> cir) {
        // Because && binds tighter than ||, this reads as fire penetration alone, or cold together
        // with water penetration. A cold source that does not penetrate, or a penetrating water
        // source that is not cold, stays resistible.
        if (FirePassive.penetrates(source) || WaterPassive.cold(source) && WaterPassive.penetrates(source)) cir.setReturnValue(false);
    }
}
