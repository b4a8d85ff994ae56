/*
 * Decision rules for the four-tier regeneration chain. They give the action a selected tier takes
 * on each update, the magicules to keep back for offense, the lower tiers a tier requires, and
 * display names by rank.
 */
package com.pribefen.tensuraevolution.core;

import java.util.List;
import java.util.function.Predicate;

public final class MobRegenerationRules {
    /**
     * The list runs in tier order; dependencies take a prefix of it, so each position must match
     * regenerationRank.
     */
    public static final List<String> CHAIN = List.of(
            "tensura:self_regeneration",
            "tensura:speed_regeneration",
            "tensura:ultraspeed_regeneration",
            "tensura:infinite_regeneration");

    public enum Action { PAUSE, KEEP, ARM, TICK }

    public static Action action(boolean eligible, boolean healingBlocked, boolean injured,
            boolean affordable, boolean foreignEffect, boolean toggled, boolean refresh) {
        // && binds tighter than ||, so the last test means injured and unaffordable; a foreign
        // status pauses even a fully healed mob.
        if (!eligible || healingBlocked || foreignEffect || injured && !affordable) return Action.PAUSE;
        if (injured) return Action.TICK;
        // An unhurt mob keeps a toggled skill as it is unless its status needs refreshing, in
        // which case it is armed again.
        return toggled && !refresh ? Action.KEEP : Action.ARM;
    }

    /** 15% of the magicule capacity, or the healing reserve when that is larger. */
    public static double offensiveReserve(double capacity, double healing) {
        // Capacity 1000 with healing 200 gives max(150, 200) = 200; non-finite or non-positive
        // inputs count as 0.
        double base = Double.isFinite(capacity) && capacity > 0 ? capacity * 0.15 : 0.0;
        double pulse = Double.isFinite(healing) && healing > 0 ? healing : 0.0;
        return Math.max(base, pulse);
    }

    private MobRegenerationRules() {}

    public static List<String> dependencies(String pulseId) {
        int tier = MobSkillRules.regenerationRank(pulseId);
        // Rank 3 yields subList(0, 2), the Self and Speed tiers; ranks 0 and 1 need nothing.
        return tier <= 1 ? List.of() : CHAIN.subList(0, tier - 1);
    }

    public static boolean ready(String pulseId, Predicate<String> mastered) {
        for (String dependency : dependencies(pulseId)) {
            if (!mastered.test(dependency)) return false;
        }
        // An id outside the chain has no dependencies but still fails here, because its rank is 0.
        return MobSkillRules.regenerationRank(pulseId) > 0;
    }

    public static String name(String id) {
        return switch (MobSkillRules.regenerationRank(id)) {
            case 1 -> "Self Regeneration";
            case 2 -> "Speed Regeneration";
            case 3 -> "Ultra Speed Regeneration";
            case 4 -> "Infinite Regeneration";
            // Ids outside the chain are shown as the raw id.
            default -> id;
        };
    }
}
