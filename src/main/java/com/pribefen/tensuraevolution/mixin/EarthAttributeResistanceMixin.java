/*
 * Changes how Tensura's damage handler reads resistances. Each getAttributeValue call inside
 * applyResistanceAttributes is wrapped, and EarthPassive decides from the damage source whether
 * earth resistance counts for that hit.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.EarthPassive;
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
public abstract class EarthAttributeResistanceMixin {
    /**
     * Earth resistance reads as zero for damage that penetrates it; every other
     * attribute is read unchanged.
     */
    @WrapOperation(method = "applyResistanceAttributes", remap = false,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;getAttributeValue(Lnet/minecraft/core/Holder;)D"))
    private static double earth$attribute(LivingEntity e, Holder<Attribute> attribute,
                                          Operation<Double> original,
                                          LivingEntity victim, DamageSource source,
                                          Changeable<Float> amount) {
        // The attribute test runs first, so penetrates is only asked about earth resistance reads.
        // Victim, source and amount are captured from applyResistanceAttributes, and the call
        // target e is passed back to the original unchanged.
        if (attribute.equals(TensuraAttributes.EARTH_RESISTANCE) && EarthPassive.penetrates(source)) {
            return 0.0;
        }
        return original.call(e, attribute);
    }
}
