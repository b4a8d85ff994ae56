/*
 * Applies to both the wind attack resistance skill and the nullification skill. Each reports that
 * damage is not resisted whenever AirPassive says the source penetrates.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.AirPassive;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.resist.WindAttackNullification;
import io.github.manasmods.tensura.ability.skill.resist.WindAttackResistance;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({WindAttackResistance.class, WindAttackNullification.class})
public abstract class AirResistanceMixin {
    @Inject(method = "isDamageResisted", at = @At("HEAD"), cancellable = true, remap = false)
    private void air$penetrate(LivingEntity target, DamageSource source, ManasSkillInstance skillInstance, CallbackInfoReturnable<Boolean> cir) {
        if (AirPassive.penetrates(source)) {
            // Returning false at HEAD skips the skill's own resistance check entirely, so neither
            // skill can reduce or cancel penetrating damage. Other sources fall through to the
            // original logic.
            cir.setReturnValue(false);
        }
    }
}
