/*
 * Widens Tensura's lightning-damage test: after TensuraDamageHelper.isLightningDamage returns, any
 * source that LightningPassive.electrifies accepts is also reported as lightning.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.LightningPassive;

import io.github.manasmods.tensura.damage.TensuraDamageHelper;

import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TensuraDamageHelper.class)
public abstract class LightningDamageMixin {
    @Inject(method = "isLightningDamage", at = @At("RETURN"), cancellable = true, remap = false)
    private static void lightning$attacks(DamageSource source,
                                          CallbackInfoReturnable<Boolean> cir) {
        // Only a false result is overridden, and a true one is never turned to false. electrifies
        // is asked only when the native check said no, so native lightning sources behave as
        // before.
        if (!cir.getReturnValue() && LightningPassive.electrifies(source)) cir.setReturnValue(true);
    }
}
