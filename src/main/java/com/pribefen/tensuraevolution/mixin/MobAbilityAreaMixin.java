/*
 * Keeps protected entities out of the coercion and voice cannon skills: the per-candidate test
 * inside onPressed answers false whenever SocialCombat.protects or MobAbilityContext.protects
 * accepts the caster and candidate pair.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.MobAbilityContext;
import com.pribefen.tensuraevolution.core.SocialCombat;

import io.github.manasmods.tensura.ability.skill.common.CoercionSkill;
import io.github.manasmods.tensura.ability.skill.common.VoiceCannonSkill;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({CoercionSkill.class, VoiceCannonSkill.class})
public abstract class MobAbilityAreaMixin {
    @Inject(method = "lambda$onPressed$0", at = @At("HEAD"), cancellable = true)
    private static void tensuraevolution$excludeAllies(LivingEntity caster, LivingEntity candidate, CallbackInfoReturnable<Boolean> cir) {
        // SocialCombat is checked first, and MobAbilityContext is consulted only when it declines.
        // A false result here skips the skill's own test for that one candidate only.
        if (SocialCombat.protects(caster, candidate) || MobAbilityContext.protects(caster, candidate)) cir.setReturnValue(false);
    }
}
