/*
 * Companion behaviour roles, stored as a lowercase string under one persistent-data key on the
 * mob. `of` reads the role back, `apply` writes it, and `score` adds role bonuses to ability
 * weights.
 */
package com.pribefen.tensuraevolution.core;

import java.util.Locale;

import net.minecraft.world.entity.Mob;

public enum CompanionRole {
    BALANCED,
    GUARD,
    ATTACKER,
    SUPPORT;

    private static final String KEY = "TEA_CompanionRole";

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static CompanionRole of(Mob mob) {
        // A missing, empty or unknown value falls back to BALANCED.
        return switch (mob.getPersistentData().getString(KEY)) {
            case "guard" -> GUARD;
            case "attacker" -> ATTACKER;
            case "support" -> SUPPORT;
            default -> BALANCED;
        };
    }

    public void apply(Mob mob) {
        // BALANCED removes the key instead of storing it, which `of` reads back as BALANCED
        // anyway.
        if (this == BALANCED) mob.getPersistentData().remove(KEY);
        else mob.getPersistentData().putString(KEY, id());
    }

    public CompanionRole next() {
        // Cycles in declaration order, and SUPPORT wraps back to BALANCED.
        return values()[(ordinal() + 1) % values().length];
    }

    public static boolean valid(int id) {
        return id >= 0 && id < values().length;
    }

    public int score(MobAbilityRules.Kind kind, int base) {
        // A negative base is returned unchanged, so no bonus can lift it. Otherwise, GUARD with a
        // BARRIER base of 10 scores 75, and SUPPORT with a HEAL base of 10 scores 120.
        if (base < 0) return base;
        return base + switch (this) {
            case BALANCED -> 0;
            case GUARD -> kind == MobAbilityRules.Kind.BARRIER
                    || kind == MobAbilityRules.Kind.BUFF ? 65 : 0;
            case ATTACKER -> kind == MobAbilityRules.Kind.ATTACK
                    || kind == MobAbilityRules.Kind.CHANNEL
                    || kind == MobAbilityRules.Kind.APPROACH ? 65 : 0;
            case SUPPORT -> kind == MobAbilityRules.Kind.HEAL ? 110 : 0;
        };
    }

    /** Support-only safety margin. Other roles never suppress healing. */
    public double healingReserve(double maximum, double healCost) {
        // For example, a maximum of 200 with a heal cost of 40 gives max(60, 40) = 60. Invalid or
        // out-of-range inputs give 0.
        if (this != SUPPORT || !Double.isFinite(maximum) || !Double.isFinite(healCost)
                || maximum <= 0 || healCost < 0 || healCost > maximum) {
            return 0;
        }
        return Math.max(maximum * 0.30, healCost);
    }
}
