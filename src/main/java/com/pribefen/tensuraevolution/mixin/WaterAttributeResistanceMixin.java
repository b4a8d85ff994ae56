/*
 * Lets certain damage sources ignore water resistance while the damage handler applies resistance
 * attributes.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.WaterPassive;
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
public abstract class WaterAttributeResistanceMixin{
 /**
  * Every attribute read inside applyResistanceAttributes passes through here. Only a
  * WATER_RESISTANCE read during a hit whose source WaterPassive.penetrates returns 0, so that
  * resistance contributes nothing; all other attributes and sources get the real value. The extra
  * holder, source and amount parameters are captured from the wrapped method's own arguments.
  */
 @WrapOperation(method="applyResistanceAttributes",at=@At(value="INVOKE",target="Lnet/minecraft/world/entity/LivingEntity;getAttributeValue(Lnet/minecraft/core/Holder;)D"),remap=false)private static double water$attribute(LivingEntity receiver,Holder<Attribute>attribute,Operation<Double>original,LivingEntity holder,DamageSource source,Changeable<Float>amount){return attribute.equals(TensuraAttributes.WATER_RESISTANCE)&&WaterPassive.penetrates(source)?0D:original.call(receiver,attribute);}
}
