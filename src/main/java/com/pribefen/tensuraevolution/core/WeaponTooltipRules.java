/*
 * Builds weapon attack tooltips that account for a strength multiplier modifier on the attack
 * attribute. strengthBonus extracts that bonus, basePreview applies it, and decorate appends
 * explanation lines. withoutNativeDebug hides the advanced flag from the native tooltip code,
 * while the original flag still drives decorate's advanced base-value line.
 */
package com.pribefen.tensuraevolution.core;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.common.extensions.IAttributeExtension;

public final class WeaponTooltipRules {
    public static final ResourceLocation STRENGTH_ID =
            ResourceLocation.fromNamespaceAndPath(
                    "tensurarpg", "status/strength");

    private WeaponTooltipRules() {}

    /**
     * Counts the modifier only if it is ADD_MULTIPLIED_TOTAL, finite and positive; otherwise it
     * returns 0, so a missing attribute or modifier means no bonus.
     */
    public static double strengthBonus(AttributeInstance attack) {
        if (attack == null) return 0.0;
        AttributeModifier modifier = attack.getModifier(STRENGTH_ID);
        return modifier == null
                || modifier.operation() != AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
                || !Double.isFinite(modifier.amount())
                || modifier.amount() <= 0.0
                ? 0.0 : modifier.amount();
    }

    /**
     * With weaponAndBase 10 and bonus 0.5 this gives 15 before clamping.
     */
    public static double basePreview(
            Attribute attribute, double weaponAndBase, double bonus) {
        // Applies the strength multiplier, then clamps to the attribute's range.
        return attribute.sanitizeValue(weaponAndBase * (1.0 + bonus));
    }

    /**
     * Appends the bonus as a percentage, so 0.5 shows as 50. Advanced tooltips add the raw value
     * and a multiplier of 1 + bonus, and a capped value adds a note about the attribute limit.
     */
    public static MutableComponent decorate(MutableComponent nativeText,
            double raw, double bonus, boolean capped, TooltipFlag flag) {
        nativeText.append(Component.translatable(
                "tensuraevolution.tooltip.strength",
                number(bonus * 100.0)).withStyle(ChatFormatting.GRAY));
        if (flag.isAdvanced()) {
            nativeText.append(Component.translatable(
                    "tensuraevolution.tooltip.strength_base",
                    number(raw),
                    number(1.0 + bonus)).withStyle(ChatFormatting.GRAY));
        }
        if (capped) nativeText.append(Component.translatable(
                "tensuraevolution.tooltip.attribute_limit")
                .withStyle(ChatFormatting.GRAY));
        return nativeText;
    }

    public static TooltipFlag withoutNativeDebug(TooltipFlag flag) {
        return flag.isAdvanced() ? new NoDebugFlag(flag) : flag;
    }

    /**
     * Reports not-advanced while forwarding creative mode and modifier-key state to the wrapped
     * flag.
     */
    private record NoDebugFlag(TooltipFlag original) implements TooltipFlag {
        @Override public boolean isAdvanced() { return false; }
        @Override public boolean isCreative() { return original.isCreative(); }
        @Override public boolean hasShiftDown() { return original.hasShiftDown(); }
        @Override public boolean hasControlDown() { return original.hasControlDown(); }
        @Override public boolean hasAltDown() { return original.hasAltDown(); }
    }

    private static String number(double value) {
        return IAttributeExtension.FORMAT.format(value);
    }
}
