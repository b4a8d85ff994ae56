/*
 * Pure formulas for the air element, driven mostly by accumulated ticks that FireRules.seconds
 * converts to seconds. Energy, the next charge cost, the base damage and part of the cooldown come
 * from FireRules. The int constants are indices numbered 0 to 4.
 */
package com.pribefen.tensuraevolution.core;

public final class AirRules {
    public static final int MAX_TICKS = 9_600;
    public static final int BLADE = 0, GUST = 1, HURRICANE = 2, AURA = 3, OXYGEN = 4;
    public static final int BLADE_COOLDOWN = 1;

    private AirRules() {}
    public static double seconds(int ticks) { return FireRules.seconds(ticks); }

    public static float gustDamage(boolean mastered) {
        return mastered ? 54.0F : 36.0F;
    }

    public static int count(int ticks) {
        // Gives 1 below 120 seconds, 2 from 120 and 3 from 300.
        return seconds(ticks) >= 300 ? 3 : seconds(ticks) >= 120 ? 2 : 1;
    }

    public static int duration(int ticks) {
        // Always a multiple of 10. At 0 s it is 400, and at 480 s it is 2×(20+160)=360, giving
        // 3600.
        return 10 * (int) Math.round((2 * (20.0 + 160.0 * seconds(ticks) / 480.0)));
    }

    public static double radius(int ticks) {
        // Gives 6 at 0 s. At 480 s it is 6 + 2·√480 ≈ 49.82 plus the constant, which lands on the
        // 64 cap.
        return Math.min(64, 6 + 2 * Math.sqrt(seconds(ticks)) + 14.182195399586718
                * Math.pow(seconds(ticks) / 480.0, 2));
    }

    public static double energy(int ticks) {
        return FireRules.energy(ticks);
    }

    public static double nextChargeCost(int ticks) {
        return FireRules.nextChargeCost(ticks);
    }

    public static int cooldown(int ticks) {
        // Takes the larger of the duration divided by 20 and rounded up plus 15, and the fire
        // cooldown. A duration of 400 gives 35.
        return Math.max((duration(ticks) + 19) / 20 + 15, FireRules.cooldown(ticks));
    }

    public static double pulseDamage(int ticks, boolean mastered) {
        // Spreads 80% of the fire damage over count × duration/10 pulses. At 0 s that is 1 × 40,
        // so each pulse deals 2% of it.
        return (0.8 * FireRules.damage(ticks, mastered))
                / (count(ticks) * (duration(ticks) / 10.0));
    }

    /**
     * Gives 1.0 at the center and 0.15 at the edge. It is 0 outside the radius or when the radius
     * is not positive. At half the radius: 0.15 + 0.85·0.25 = 0.3625.
     */
    public static double centerFactor(double distance, double radius) {
        if (radius <= 0 || distance > radius) return 0;
        return 0.15 + 0.85 * Math.pow(Math.max(0, 1 - distance / radius), 2);
    }

    public static boolean softBlock(double hardness) {
        // Accepts hardness in [0, 1.5). Unbreakable (negative) and non-finite values are rejected.
        return Double.isFinite(hardness) && hardness >= 0 && hardness < 1.5;
    }

    public static double oxygenDamage(int exposureTicks, boolean mastered) {
        // Exposure ticks become seconds, with negatives treated as 0. Damage is 10 plus 5 per
        // second and reaches the 40 cap at 120 ticks. Mastery scales it by 1.5, up to 60.
        return Math.min(40, 10 + 5 * Math.max(0, exposureTicks) / 20.0) * (mastered ? 1.5 : 1);
    }
}
