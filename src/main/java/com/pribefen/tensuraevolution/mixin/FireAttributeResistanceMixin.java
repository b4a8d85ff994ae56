/*
 * Makes a penetrating fire source ignore the victim's flame resistance attribute inside the damage
 * handler's resistance step. Every attribute lookup in applyResistanceAttributes passes through
 * this wrapper, but only the flame resistance lookup is altered, and only when
 * FirePassive.penetrates accepts the damage source.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.FirePassive;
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
public abstract class FireAttributeResistanceMixin {
    @WrapOperation(method = "applyResistanceAttributes", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;getAttributeValue(Lnet/minecraft/core/Holder;)D"), remap = false)
    private static double fire$attribute(LivingEntity entity, Holder<Attribute> attribute, Operation<Double> original, LivingEntity victim, DamageSource source, Changeable<Float> damage) {
        // Example: a victim with flame resistance 0.6 who is hit by a penetrating source is read
        // as 0.0 here. Any other attribute, or a source that does not penetrate, still gets the
        // real value through original.call.
        if (attribute.equals(TensuraAttributes.FLAME_RESISTANCE) && FirePassive.penetrates(source)) return 0.0D;
        return original.call(entity, attribute);
    }
}
