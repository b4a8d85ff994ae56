/*
 * Parses configuration lines of the form "namespace:skill = value" into a price override or a
 * prerequisite list, throwing IllegalArgumentException for any malformed line. price() and
 * requirements() share split() for the line and id() for each skill id, which maps legacy ids
 * through LegacyIds. validPrice and validRequirements run the same parsers and turn any failure
 * into false.
 */
package com.pribefen.tensuraevolution.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class SkillOverrideRules {
    public record Price(ResourceLocation skill, int amount) {}

    public record Dependencies(ResourceLocation skill,
            List<PrerequisiteRules.Requirement> required) {}

    private static String[] split(Object value) {
        // Non-strings and lines over 8192 characters are refused. The -1 limit keeps an empty
        // value, so "a:b =" yields two parts and fails later, while a second "=" yields three
        // parts and fails here.
        if (!(value instanceof String s) || s.length() > 8192) {
            throw new IllegalArgumentException("Invalid rule");
        }
        String[] parts = s.split("=", -1);
        if (parts.length != 2) {
            throw new IllegalArgumentException("Expected skill = value");
        }
        return new String[]{parts[0].trim(), parts[1].trim()};
    }

    private static ResourceLocation id(String value) {
        // The colon is required, so a bare path never gets a default namespace.
        if (!value.contains(":")) {
            throw new IllegalArgumentException("Use namespace:skill");
        }
        ResourceLocation id = ResourceLocation.tryParse(value);
        if (id == null) {
            throw new IllegalArgumentException("Invalid skill id");
        }
        return LegacyIds.canonical(id);
    }

    public static Price price(Object value) {
        String[] parts = split(value);
        // Non-numbers throw NumberFormatException, which is an IllegalArgumentException, so
        // validPrice reports them as invalid too. The bounds 0 and 1,000,000 are both accepted.
        int amount = Integer.parseInt(parts[1]);
        if (amount < 0 || amount > 1_000_000) {
            throw new IllegalArgumentException("Price out of range");
        }
        return new Price(id(parts[0]), amount);
    }

    public static Dependencies requirements(Object value) {
        String[] parts = split(value);
        ResourceLocation target = id(parts[0]);
        // "none", in any letter case, gives an empty list rather than no entry.
        if (parts[1].equalsIgnoreCase("none")) {
            return new Dependencies(target, List.of());
        }

        LinkedHashMap<ResourceLocation, PrerequisiteRules.Requirement> out =
                new LinkedHashMap<>();
        // An empty token, e.g. from a trailing comma, fails in id().
        String[] tokens = parts[1].split(",", -1);
        if (tokens.length > 128) {
            throw new IllegalArgumentException("Too many dependencies");
        }
        for (String token : tokens) {
            String[] required = token.trim().split("@", -1);
            if (required.length > 2) {
                throw new IllegalArgumentException("Invalid mastery flag");
            }
            ResourceLocation skill = id(required[0].trim());
            // Only direct self-reference is rejected here; longer cycles are caught by
            // SkillOverrides.problem.
            if (skill.equals(target)) {
                throw new IllegalArgumentException("A skill cannot require itself");
            }
            String state = required.length == 1
                    ? "learned" : required[1].trim().toLowerCase(Locale.ROOT);
            if (!Set.of("learned", "mastered").contains(state)) {
                throw new IllegalArgumentException("Use learned or mastered");
            }
            // Repeated skills merge into one entry at their first position, and mastered is
            // sticky: "a:x, a:x@mastered" and "a:x@mastered, a:x" both give one mastered
            // requirement.
            boolean mastered = state.equals("mastered")
                    || out.containsKey(skill) && out.get(skill).mastered();
            out.put(skill, new PrerequisiteRules.Requirement(skill.toString(), mastered));
        }
        return new Dependencies(target, List.copyOf(out.values()));
    }

    public static boolean validPrice(Object value) {
        try {
            price(value);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    public static boolean validRequirements(Object value) {
        try {
            requirements(value);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    private SkillOverrideRules() {}
}
