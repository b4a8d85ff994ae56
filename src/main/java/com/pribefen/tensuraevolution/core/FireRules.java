/*
 * Pure formulas for the fire skill's charged attack. Charge time in ticks is capped at 9,600,
 * eight minutes, and converted to seconds, then to energy, blast radius, core radius, damage and
 * cooldown. Fixed damages for the quick attacks, a cost check and a blocking rule sit alongside.
 */
package com.pribefen.tensuraevolution.core;

public final class FireRules {
    public static final int MAX_TICKS = 9_600;

    public static final int PISTOL = 0;
    public static final int FLAMETHROWER = 1;
    public static final int SUPERNOVA = 2;
    public static final int SOLAR_SURFACE = 3;
    public static final int REKINDLE = 4;

    public static final int PISTOL_COOLDOWN = 1;
    public static final int STREAM_INTERVAL = 10;
    private FireRules() {
    }

    public static double seconds(int ticks) {
        // Negative ticks count as zero; for example, 600 ticks gives 30 seconds.
        return Math.max(0, Math.min(MAX_TICKS, ticks)) / 20D;
    }

    // Total charge energy, cubic in the seconds charged.
    public static double energy(int ticks) {
        double t = seconds(ticks);
        return 120D * t + 6D * t * t + 0.04D * t * t * t;
    }

    /**
     * The price of one more tick is the energy difference; from 0 paid ticks, energy(1) at 0.05 s
     * is 6 + 0.015 + 0.000005 ≈ 6.015. At the cap, more charge costs nothing.
     */
    public static double nextChargeCost(int paidTicks) {
        return paidTicks >= MAX_TICKS ? 0D
                : energy(paidTicks + 1) - energy(paidTicks);
    }

    // Starts at 2 and reaches 160 at the eight-minute cap.
    public static double radius(int ticks) {
        double t = seconds(ticks);
        // At 480 s, 2 + 3·√480 ≈ 67.727, so the constant supplies the remaining 92.273 to total
        // 160.
        return 2D + 3D * Math.sqrt(t) + 92.27329309938006D * Math.pow(t / 480D, 2D);
    }

    // Grows from 0.35 to 10 at the eight-minute cap.
    public static double coreRadius(int ticks) {
        return 0.35D + 9.65D * Math.sqrt(seconds(ticks) / 480D);
    }

    /**
     * Example: 10 seconds gives 352, or 440 when mastered.
     */
    public static double damage(int ticks, boolean mastered) {
        double t = seconds(ticks);
        return (32D + 32D * t) * (mastered ? 1.25D : 1D);
    }

    public static double falloff(double distance, double radius) {
        // Linear falloff with a 10 percent floor inside the radius and zero beyond it; distance 5
        // within radius 10 gives 0.5.
        return radius <= 0D || distance > radius ? 0D
                : Math.max(0.1D, 1D - distance / radius);
    }

    /**
     * In seconds: ranges from 15 at zero charge to 900 at the 180 cap. At 480 s, 180.6 is capped to 180.
     */
    public static int cooldown(int ticks) {
        // Example: 60 seconds gives 3 + 22.2 = 25.2, rounded up to 26, times 5 = 130; zero charge
        // gives 15.
        return 5 * (int) Math.ceil(Math.min(180D,
                3D + seconds(ticks) * 0.37D));
    }

    public static float pistolDamage(boolean mastered) {
        return mastered ? 72F : 48F;
    }

    public static float flameDamage(boolean mastered) {
        return mastered ? 60F : 40F;
    }

    public static boolean canPay(double available, double cost,
                                 boolean creative) {
        // NaN or infinite values fail; creative skips the balance check but still needs a finite,
        // non-negative cost.
        return Double.isFinite(cost) && cost >= 0D
                && (creative || Double.isFinite(available)
                && available >= cost);
    }

    public static boolean blocks(boolean bypass, boolean explosion,
                                 boolean spiritual, boolean magic,
                                 boolean ordinaryMaterial) {
        // Blocks only when the target is ordinary material and the hit is none of bypass,
        // explosion, spiritual or magic.
        return !bypass && !explosion && !spiritual
                && !magic && ordinaryMaterial;
    }
}
