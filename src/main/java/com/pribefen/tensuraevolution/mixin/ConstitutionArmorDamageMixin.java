/*
 * Changes the armor argument (index 3) that getDamageAfterArmorAbsorb passes to
 * CombatRules.getDamageAfterAbsorb. This only happens for entities whose armor attribute carries
 * one of the two constitution modifiers.
 */
package com.pribefen.tensuraevolution.mixin;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(LivingEntity.class)
public abstract class ConstitutionArmorDamageMixin {
    @Unique private static final ResourceLocation trpg$playerCon = ResourceLocation.parse("tensurarpg:status/constitution_armor");
    @Unique private static final ResourceLocation trpg$mobCon = ResourceLocation.parse("tensurarpg:mob_status/constitution_armor");

    @ModifyArg(
            method = "getDamageAfterArmorAbsorb",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/damagesource/CombatRules;getDamageAfterAbsorb(Lnet/minecraft/world/entity/LivingEntity;FLnet/minecraft/world/damagesource/DamageSource;FF)F"),
            index = 3)
    private float trpg$fractionalArmor(float original) {
        AttributeInstance armor = ((LivingEntity)(Object)this).getAttribute(Attributes.ARMOR);
        // Entities with no armor attribute, or with neither modifier, keep the original argument.
        if (armor == null || (!armor.hasModifier(trpg$playerCon) && !armor.hasModifier(trpg$mobCon))) return original;
        // For example, with an attribute value of 7.6, an argument of 7 becomes 7.6, while an
        // argument of 5 passes unchanged.
        double fractional = armor.getValue();
        // When the armor value passed along is the floored attribute value,
        // hand over the full fractional value instead.
        return original == (float)Math.floor(fractional) ? (float)fractional : original;
    }
}
