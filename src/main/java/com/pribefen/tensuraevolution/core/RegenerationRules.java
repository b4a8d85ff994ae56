package com.pribefen.tensuraevolution.core;

/** Independent arithmetic for the regeneration rework. */
public final class RegenerationRules {

    private RegenerationRules() {}

    /** Native healing scaled by the regeneration tier. */
    public static float adjustNativeHealing(float amount, int amplifier, boolean legacyPulse) {
        // Amplifiers 11 and 26 get one extra point unless the legacy pulse is active.
        if (!legacyPulse && (amplifier == 11 || amplifier == 26)) amount += 1f;
        // Example: amount 4 at amplifier 11 without legacy pulse becomes (4 + 1) × 2 = 10.
        return amount * switch (amplifier) {
            case 26, 54 -> 3f;
            case 11, 24 -> 2f;
            default -> 1f;
        };
    }

    /** Cost multiplier of a regeneration skill; 0 when unsupported. */
    public static int costMultiplier(String id) {
        // Null counts as unsupported.
        return switch (id == null ? "" : id) {
            case "tensura:speed_regeneration" -> 2;
            case "tensura:ultraspeed_regeneration" -> 4;
            case "tensura:infinite_regeneration" -> 8;
            default -> 0;
        };
    }

    /** Maps a source skill and amplifier to the skill whose rate applies. */
    public static String effectiveSkill(String sourceId, int amplifier) {
        // An unsupported source gives null, not its own id.
        if (costMultiplier(sourceId) == 0) return null;
        return switch (amplifier) {
            case 4, 9 -> "tensura:speed_regeneration";
            case 11, 24 -> "tensura:ultraspeed_regeneration";
            case 26, 54 -> "tensura:infinite_regeneration";
            // Other amplifiers keep the source skill's rate.
            default -> sourceId;
        };
    }

    /** Cost of a full pulse; only multiplier 1 uses the configured cost, the others a base of 20. */
    public static double fullPulseCost(int multiplier, double selfCost) {
        if (multiplier <= 0) return 0.0;
        // Example: multiplier 4 costs 20 × 4 = 80 whatever the config says.
        double base = Double.isFinite(selfCost) && selfCost > 0.0 ? selfCost : 20.0;
        if (multiplier != 1) base = 20.0;
        double result = base * multiplier;
        // An overflow to infinity is clamped so the cost stays finite.
        return Double.isFinite(result) ? result : Double.MAX_VALUE;
    }

    public static double hpPulse(int amplifier, int baseHP) {
        // Example: base 2 at amplifier 11 gives 2 × 12 + 1 = 25, doubled to 50.
        double result = Math.max(0, baseHP) * (amplifier + 1.0);
        if (amplifier == 11 || amplifier == 26) result += 1.0;
        result = Math.max(0.0, result);
        return result * switch (amplifier) {
            case 26, 54 -> 3.0;
            case 11, 24 -> 2.0;
            default -> 1.0;
        };
    }

    /** Spiritual health restored per pulse; none at amplifier 0 or below. */
    public static double shpPulse(int amplifier, int baseSHP) {
        return amplifier <= 0 ? 0.0 : Math.max(0, baseSHP) * (amplifier + 1.0);
    }

    /** True when Ultraspeed or Infinite Regeneration can still restore spiritual health. */
    public static boolean spiritualWhenHealthy(String sourceId, int amplifier,
                                               double missingSHP, int baseSHP) {
        String effective = effectiveSkill(sourceId, amplifier);
        return ("tensura:ultraspeed_regeneration".equals(effective)
                || "tensura:infinite_regeneration".equals(effective))
                && Double.isFinite(missingSHP) && missingSHP > 0.0
                && shpPulse(amplifier, baseSHP) > 0.0;
    }

    /**
     * Full pulse cost scaled by the larger missing fraction of either pool,
     * at least 1 and at most one full pulse.
     */
    public static double pulseCost(int multiplier, double selfCost,
                                   double hpPulse, double missingHP,
                                   double shpPulse, double missingSHP) {
        // The larger of the HP and spiritual fractions sets the charge.
        double fraction = Math.max(fraction(missingHP, hpPulse),
                fraction(missingSHP, shpPulse));
        if (fraction == 0.0) return 0.0;
        double full = fullPulseCost(multiplier, selfCost);
        // Example: full cost 40 at fraction 0.01 charges 1, not 0.4; a full cost below 1 is
        // charged whole.
        return Math.min(full, Math.max(Math.min(1.0, full), full * fraction));
    }

    private static double fraction(double missing, double pulse) {
        if (!Double.isFinite(missing) || !Double.isFinite(pulse)
                || missing <= 0.0 || pulse <= 0.0) return 0.0;
        // Missing more than one pulse still counts as one full pulse.
        return Math.min(1.0, missing / pulse);
    }
}
