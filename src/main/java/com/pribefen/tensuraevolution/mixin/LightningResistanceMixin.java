/*
 * Hooks the resistance check of both electricity resist skills at its head, so
 * LightningPassive.penetrates decides before the skill's own logic runs. A source it accepts is
 * reported as not resisted, and every other source falls through to the skill's normal check.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.LightningPassive;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.resist.ElectricityNullification;
import io.github.manasmods.tensura.ability.skill.resist.ElectricityResistance;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lightning that {@link LightningPassive} marks as penetrating is never
 * resisted by Electricity Resistance or Electricity Nullification.
 */
@Mixin({ElectricityResistance.class, ElectricityNullification.class})
public abstract class LightningResistanceMixin {
    // The handler cancels at HEAD with false, so the original isDamageResisted body never runs for
    // penetrating sources. Its parameters must match the target's (target, source, instance)
    // signature for Mixin to apply it to both classes.
    @Inject(method = "isDamageResisted", at = @At("HEAD"), cancellable = true, remap = false)
    private void lightning$penetrate(LivingEntity target, DamageSource source,
                                     ManasSkillInstance instance,
                                     CallbackInfoReturnable<Boolean> cir) {
        if (LightningPassive.penetrates(source)) cir.setReturnValue(false);
    }
}
