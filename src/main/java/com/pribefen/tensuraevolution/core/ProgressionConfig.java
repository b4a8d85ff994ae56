/*
 * Both helpers widen to long before multiplying or adding, so results clamp to the int range
 * instead of wrapping around.
 */
package com.pribefen.tensuraevolution.core;

/** Progression constants and skill point arithmetic. */
public final class ProgressionConfig {
    public static final int STARTING_SKILL_POINTS = 20;
    public static final int LEGACY_STARTING_SKILL_POINTS = 10;
    public static final int SKILL_POINTS_PER_MILESTONE = 5;
    public static final int HUMAN_ADAPTATION_SLOTS = 2;

    public static final double NORMAL_AFFINITY_MULTIPLIER = 2.0D;
    public static final double STRONG_AFFINITY_MULTIPLIER = 3.0D;

    public static int skillPointReward(int milestones) {
        // Negative milestones count as zero and the product is capped at Integer.MAX_VALUE; the
        // per-milestone amount is read from ReleaseConfig.
        return (int) Math.min(Integer.MAX_VALUE,
            (long) Math.max(0, milestones)
                * ReleaseConfig.SP_PER_MILESTONE.get());
    }
    public static int skillPointBalance(int current, int delta) {
        // A negative current balance counts as zero, and the sum is clamped from 0 to
        // Integer.MAX_VALUE, so current 3 with delta -5 gives 0.
        return (int) Math.max(0L, Math.min(
            Integer.MAX_VALUE, (long) Math.max(0, current) + delta));
    }

    private ProgressionConfig() {}
}
