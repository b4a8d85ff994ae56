/*
 * Redirects the effect that StrengthSkill and SteelStrengthSkill apply on press and on tick. A mob
 * using a purchased copy receives the effect through TensuraMobEffect.addEffect, with itself as
 * the source and the skill attached. Players and unpurchased skills keep the plain
 * LivingEntity.addEffect call.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.MobShopAcquisition;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.common.StrengthSkill;
import io.github.manasmods.tensura.ability.skill.extra.SteelStrengthSkill;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin({StrengthSkill.class, SteelStrengthSkill.class})
public abstract class MobPurchasedBuffMixin {

    @WrapOperation(method = {"onPressed", "onTick"},
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;addEffect(Lnet/minecraft/world/effect/MobEffectInstance;)Z"))
    private boolean tensuraevolution$buffSource(
            LivingEntity living, MobEffectInstance effect, Operation<Boolean> original,
            @Local(argsOnly = true) ManasSkillInstance instance) {
        // The skill instance comes from the wrapped method's own arguments via @Local(argsOnly =
        // true), so onPressed and onTick must both take a ManasSkillInstance parameter for this
        // injection to apply. Both branches return addEffect's boolean unchanged to the caller.
        return living instanceof Mob && MobShopAcquisition.purchased(instance)
                ? TensuraMobEffect.addEffect(living, effect, living, instance.getSkill())
                : original.call(living, effect);
    }
}
