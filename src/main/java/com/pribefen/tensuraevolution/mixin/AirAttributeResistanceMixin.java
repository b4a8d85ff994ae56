/*
 * Hooks the resistance-attribute step of Tensura's damage handler so that, when AirPassive judges
 * the source penetrating, the victim's wind resistance reads as zero. Every other attribute lookup
 * in that step goes through unchanged.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.AirPassive;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.tensura.handler.DamagingHandler;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(DamagingHandler.class)
public abstract class AirAttributeResistanceMixin {
    // Penetrating wind damage ignores the victim's wind resistance attribute.
    @WrapOperation(method = "applyResistanceAttributes", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;getAttributeValue(Lnet/minecraft/core/Holder;)D"), remap = false)
    private static double air$attribute(LivingEntity entity, Holder<Attribute> attribute, Operation<Double> original, LivingEntity victim, DamageSource source, Changeable<Float> amount) {
        // Wraps each getAttributeValue call inside applyResistanceAttributes; the victim, source
        // and amount parameters are the handler's own arguments, captured so the source can be
        // checked. The attribute test comes first, so penetrates is only asked about wind
        // resistance lookups.
        return attribute.equals(TensuraAttributes.WIND_RESISTANCE) && AirPassive.penetrates(source) ? 0 : original.call(entity, attribute);
    }
}
