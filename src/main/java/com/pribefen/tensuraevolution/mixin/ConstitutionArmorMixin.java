/*
 * Wraps sanitizeValue inside AttributeInstance.calculateValue. An armor value that sanitizing
 * lowered may then keep up to the constitution modifier's amount above the sanitized value. Every
 * other attribute, and any value sanitizing left unchanged or raised, keeps the sanitized result.
 */
package com.pribefen.tensuraevolution.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(AttributeInstance.class)
public abstract class ConstitutionArmorMixin {
    @Unique private static final ResourceLocation trpg$playerArmor = ResourceLocation.parse("tensurarpg:status/constitution_armor");
    @Unique private static final ResourceLocation trpg$mobArmor = ResourceLocation.parse("tensurarpg:mob_status/constitution_armor");

    @WrapOperation(method = "calculateValue", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/attributes/Attribute;sanitizeValue(D)D"))
    private double trpg$earnedArmor(Attribute attribute, double raw, Operation<Double> original) {
        double nativeValue = original.call(attribute, raw);
        // Armor clamped by sanitizing may exceed the cap by up to the constitution modifier.
        if (raw <= nativeValue || attribute != Attributes.ARMOR.value()) return nativeValue;
        var instance = (AttributeInstance)(Object)this;
        var modifier = instance.getModifier(trpg$playerArmor);
        // The player modifier is checked first; the mob modifier is only used when the player one
        // is absent.
        if (modifier == null) modifier = instance.getModifier(trpg$mobArmor);
        // For example, raw 35 sanitized to 30 with a modifier of 3 gives min(35, 33), which is 33,
        // while a modifier of 10 gives 35.
        return modifier == null ? nativeValue : Math.min(raw, nativeValue + modifier.amount());
    }
}
