/*
 * Numeric rules for the water skill, mostly built on FireRules. Radius is scaled by 1.2 and
 * charged damage by 0.6, and jet damage is 0.9 of flame damage. Seconds, energy, charge cost and
 * cooldown are the same as fire's. The int constants number the skill's modes, and the control
 * checks compare owner and target EP to choose a tier that bloodCost turns into a cost.
 */
package com.pribefen.tensuraevolution.core;

import java.util.List;

public final class WaterRules {
    public static final int PISTOL = 0;
    public static final int JET = 1;
    public static final int BLOOD = 2;
    public static final int SPEARS = 3;
    public static final int ICE_AGE = 4;
    public static final int MAX_TICKS = 9600;
    public static float jetDamage(boolean mastered) { return FireRules.flameDamage(mastered) * 0.9F; }
    private WaterRules() {}
    public static double seconds(int ticks) { return FireRules.seconds(ticks); }
    public static double energy(int ticks) { return FireRules.energy(ticks); }
    public static double nextChargeCost(int ticks) { return FireRules.nextChargeCost(ticks); }
    public static double radius(int ticks) { return FireRules.radius(ticks) * 1.2; }
    public static double damage(int ticks, boolean mastered) { return FireRules.damage(ticks, mastered) * 0.6; }
    public static int cooldown(int ticks) { return FireRules.cooldown(ticks); }
    /**
     * Adds up to 800 ticks to a base of 100, scaled by the square root of seconds over 480. At 120
     * seconds, sqrt(0.25) is 0.5, which gives 100 + 400 = 500 ticks.
     */
    public static int frostDuration(int ticks) {
        return 100 + (int) Math.round(800 * Math.sqrt(seconds(ticks) / 480.0));
    }
    /**
     * Full control needs finite values, a positive owner EP and a target EP no more than a fifth
     * of it. For example, an owner at 1000 controls targets up to 200.
     */
    public static boolean canControl(double ownerEP, double targetEP) {
        return Double.isFinite(ownerEP) && Double.isFinite(targetEP)
                && ownerEP > 0 && targetEP >= 0 && targetEP <= ownerEP / 5.0;
    }
    /**
     * Tier 2 is full control. Tier 1 covers targets up to 110% of the owner's EP, for example 1100
     * against 1000. Anything else is 0.
     */
    public static int controlTier(double owner, double target) {
        return canControl(owner, target) ? 2 : Double.isFinite(owner) && Double.isFinite(target)
                && owner > 0 && target >= 0 && target <= owner * 1.1 ? 1 : 0;
    }
    public static double bloodCost(double owner, List<Double> targets, double base, double perTarget) {
        // If any target is tier 2, both rates stay at full. Otherwise both drop to 60%, though an
        // empty list also keeps full rates.
        boolean hard = targets.stream().anyMatch(ep -> controlTier(owner, ep) == 2);
        return controlCost(targets.size(), base * (hard || targets.isEmpty() ? 1 : 0.6),
                perTarget * (hard || targets.isEmpty() ? 1 : 0.6));
    }
    public static double controlCost(int targets, double base, double perTarget) {
        // The sum is divided by 20, so base 10 plus 2 targets at 5 each gives (10 + 10) / 20 =
        // 1.0. A negative count is treated as zero.
        return (base + Math.max(0, targets) * perTarget) / 20.0;
    }
}
