/*
 * Gates each tick of the self-regeneration effect through RegenerationCost before the original
 * tick body runs.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.RegenerationCost;

import io.github.manasmods.tensura.effect.ability.SelfRegenerationEffect;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SelfRegenerationEffect.class)
public abstract class RegenerationCostMixin {
    @Inject(method = "applyEffectTick", at = @At("HEAD"), cancellable = true)
    private void tensuraevolution$payRegeneration(LivingEntity living, int amplifier,
                                                  CallbackInfoReturnable<Boolean> cir) {
        // A refused pulse returns false and skips the tick. recoverSpiritualOnly is consulted only
        // for allowed pulses: when it returns true, the tick reports true without running the
        // original body, and otherwise the original proceeds.
        if (!RegenerationCost.allowPulse(living, amplifier)) {
            cir.setReturnValue(false);
        } else if (RegenerationCost.recoverSpiritualOnly(living, amplifier)) {
            cir.setReturnValue(true);
        }
    }
}
