/*
 * Diverts Pride's skill copying and death handling to CopySystem whenever CopySystem.source
 * accepts the skill instance; otherwise both original methods run untouched. Copying is cancelled
 * on both sides, but capture is attempted only on the server.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.CopySystem;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.unique.PrideSkill;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = PrideSkill.class, remap = false)
public abstract class PrideBalancedCopyMixin {
    @Inject(method = "copySkill", at = @At("HEAD"), cancellable = true)
    private void copy$capture(ManasSkillInstance instance, LivingEntity living, ManasSkill target,
                              int sourceMode, double efficiency, CallbackInfo info) {
        if (!CopySystem.source(instance)) return;
        info.cancel();
        // On the client the original is still cancelled yet nothing is captured. The cooldown is
        // set only when capture reports success, so a failed capture leaves the skill ready.
        if (!living.level().isClientSide && CopySystem.capture(living, instance, target, sourceMode)) {
            instance.setCoolDown(5, 0);
        }
    }

    @Inject(method = "onDeath", at = @At("HEAD"), cancellable = true)
    private void copy$noDeathPassives(ManasSkillInstance instance, LivingEntity living,
                                      DamageSource source, CallbackInfoReturnable<Boolean> cir) {
        if (CopySystem.source(instance)) {
            // Setting the return value also cancels, so the original onDeath body never runs for
            // such instances.
            cir.setReturnValue(false);
        }
    }
}
