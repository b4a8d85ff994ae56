/*
 * Skips the Tensura damage handler's resistance-attribute step for damage that ElementalDamage
 * classes as unique.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.ElementalDamage;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.tensura.handler.DamagingHandler;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(DamagingHandler.class)
public abstract class ElementalAttributeResistanceMixin {
    /**
     * The handler is static because the target method is static. Cancelling at the head skips the
     * whole resistance step, leaving the Changeable damage value as it was.
     */
    @Inject(method = "applyResistanceAttributes", at = @At("HEAD"), cancellable = true, remap = false)
    private static void elemental$resistance(LivingEntity target, DamageSource source, Changeable<Float> damage,
            CallbackInfo ci) {
        if (ElementalDamage.isUnique(source)) ci.cancel();
    }
}
