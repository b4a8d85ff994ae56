/*
 * Estimates how much of an attribute's current value comes from the intelligence modifier. It
 * replays the attribute formula using every other modifier, then subtracts that result from the
 * live value.
 */
package com.pribefen.tensuraevolution.core;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** Extracts the intelligence bonus that Tensura RPG adds to the magicule attribute. */
public final class EpBreakdown {
    public static final ResourceLocation INTELLIGENCE =
            ResourceLocation.fromNamespaceAndPath("tensurarpg", "status/intelligence_magicule");

    /** Recomputes the attribute value without the intelligence modifier and returns the difference. */
    public static double intelligenceBonus(AttributeInstance instance) {
        // No attribute, or no intelligence modifier, means no bonus.
        if (instance == null || !instance.hasModifier(INTELLIGENCE)) return 0;
        Set<AttributeModifier> modifiers = instance.getModifiers();
        // Replays the additive stage: the base plus every other ADD_VALUE amount.
        double value = instance.getBaseValue();
        for (AttributeModifier modifier : modifiers) {
            if (!modifier.id().equals(INTELLIGENCE)
                    && modifier.operation() == AttributeModifier.Operation.ADD_VALUE) {
                value += modifier.amount();
            }
        }
        // Each multiplied-base amount adds a share of that sum, and multiplied-total amounts then
        // scale the running total one by one.
        double total = value;
        for (AttributeModifier modifier : modifiers) {
            if (!modifier.id().equals(INTELLIGENCE)
                    && modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) {
                total += value * modifier.amount();
            }
        }
        for (AttributeModifier modifier : modifiers) {
            if (!modifier.id().equals(INTELLIGENCE)
                    && modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) {
                total *= 1 + modifier.amount();
            }
        }
        // Clamped like the attribute's own value. Example: base 100 plus an intelligence ADD_VALUE
        // of 50, with nothing else, gives 100 here; the live value is 150, so the bonus is 50.
        total = instance.getAttribute().value().sanitizeValue(total);
        double result = instance.getValue() - total;
        // Negative or non-finite differences report 0.
        return Double.isFinite(result) ? Math.max(0, result) : 0;
    }

    private EpBreakdown() {}
}
