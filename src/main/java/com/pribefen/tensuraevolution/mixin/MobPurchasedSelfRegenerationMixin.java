/*
 * Redirects the effect that SelfRegenerationSkill applies on tick and when toggled on.
 * Regeneration that MobRegeneration manages for a mob is applied through
 * TensuraMobEffect.addEffect, with the mob as its own source and the skill recorded; every other
 * case keeps LivingEntity.addEffect.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.MobRegeneration;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.common.SelfRegenerationSkill;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(SelfRegenerationSkill.class)
public abstract class MobPurchasedSelfRegenerationMixin {

    @WrapOperation(method = {"onTick", "onToggleOn"},
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;addEffect(Lnet/minecraft/world/effect/MobEffectInstance;)Z"))
    private boolean tensuraevolution$provenance(
            LivingEntity living, MobEffectInstance effect,
            Operation<Boolean> original,
            @Local(argsOnly = true) ManasSkillInstance instance) {
        // Unlike the strength buff wrapper, the test is MobRegeneration.manages rather than a
        // purchase check, so the decision can depend on the mob as well as the instance. The
        // instance is read from the wrapped method's parameters, so both target methods must take
        // one.
        return living instanceof Mob mob && MobRegeneration.manages(mob, instance)
                ? TensuraMobEffect.addEffect(living, effect, living, instance.getSkill())
                : original.call(living, effect);
    }
}
