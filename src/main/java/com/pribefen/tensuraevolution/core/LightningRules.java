/*
 * Pure numeric rules for the lightning skill: mode indices, tick limits and intervals, damage by
 * mastery, and the radius, duration and cooldown that scale with charge. FireRules supplies the
 * conversion to seconds and a base cooldown.
 */
package com.pribefen.tensuraevolution.core;

public final class LightningRules {
    public static final int BOLTS = 0; public static final int STRIKE = 1; public static final int CONDUCTION = 2; public static final int RAGNAROK = 3;
    public static final int MAX_TICKS = 9600; public static final int MIN_CHARGE_TICKS = 100; public static final int BOLT_INTERVAL = 10; public static final int STRIKE_INTERVAL = 10; public static final int STORM_INTERVAL = 20; public static final int SCAN_INTERVAL = 5;

    public static double boltDamage(boolean mastered) { return mastered ? 48.0 : 32.0; }
    public static double strikeDamage(boolean mastered) { return mastered ? 48.0 : 32.0; }
    /**
     * Starts at the lesser of 12 and maxRadius and grows with the square root of seconds over 480,
     * reaching maxRadius at 480 seconds; a maxRadius of 12 or less stays constant.
     */
    public static double radius(int charge, double maxRadius) { double base = Math.min(12.0, maxRadius); return base + (maxRadius - base) * Math.sqrt(FireRules.seconds(charge) / 480.0); }
    public static int duration(int chargeTicks) { return Math.max(1, (int) Math.round(FireRules.seconds(chargeTicks) * 20.0)); }
    /**
     * Whole seconds of duration, rounded up, plus 15, unless FireRules gives more; for example 30
     * ticks gives (30+19)/20 = 2, so 17.
     */
    public static int cooldown(int chargeTicks) { return Math.max((duration(chargeTicks) + 19) / 20 + 15, FireRules.cooldown(chargeTicks)); }
    public static double pulseDamage(int chargeTicks, boolean mastered) { return mastered ? 40.0 : 32.0; }
    /**
     * Divides by 20 ticks per second, so a cost of 40 per second becomes 2 per tick.
     */
    public static double perTick(double costPerSecond) { return costPerSecond / 20.0; }
    public static double speed(boolean passive, boolean conduction, double passiveMultiplier, double conductionMultiplier) { return (passive ? passiveMultiplier : 1.0) * (conduction ? conductionMultiplier : 1.0); }
    private LightningRules() {}
}
