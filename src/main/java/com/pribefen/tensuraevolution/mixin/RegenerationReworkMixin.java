/*
 * Hands toggling of both the Ultraspeed and Infinite regeneration skills to RegenerationRework,
 * cancelling each original toggle method at its start.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.RegenerationRework;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.extra.InfiniteRegenerationSkill;
import io.github.manasmods.tensura.ability.skill.extra.UltraspeedRegenerationSkill;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = {UltraspeedRegenerationSkill.class, InfiniteRegenerationSkill.class}, remap = false)
public abstract class RegenerationReworkMixin {
    @Inject(method = "onToggleOn", at = @At("HEAD"), cancellable = true)
    private void tensuraevolution$gradualRegen(ManasSkillInstance instance, LivingEntity living, CallbackInfo info) {
        // Enabling happens before the cancel and with no mode check, so the original onToggleOn
        // never runs for either class in any configuration.
        RegenerationRework.enable(instance, living);
        info.cancel();
    }

    @Inject(method = "onToggleOff", at = @At("HEAD"), cancellable = true)
    private void tensuraevolution$stopGradualRegen(ManasSkillInstance instance, LivingEntity living, CallbackInfo info) {
        // Only the entity is passed here, unlike enable, which also takes the skill instance; the
        // original onToggleOff is likewise always skipped.
        RegenerationRework.disable(living);
        info.cancel();
    }
}
