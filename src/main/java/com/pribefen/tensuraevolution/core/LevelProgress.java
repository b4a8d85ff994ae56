/*
 * Places a player between the EP threshold of their current level and the next-level target, built
 * from a status snapshot, and reports the EP still missing and a clamped progress fraction.
 */
package com.pribefen.tensuraevolution.core;

/** Runtime progress toward the next integer level. */
public record LevelProgress(long level, double ep, double start, double target) {
    public static LevelProgress of(StatusState.Snapshot status) {
        return new LevelProgress(status.milestones(), status.ep(),
                StatusRules.threshold(status.milestones(), status.firstLevelEp(), status.costGrowth()), status.nextEp());
    }

    public double remaining() {
        // An infinite target gives infinite remaining EP, and EP at or past the target gives 0.
        return Double.isFinite(target) ? Math.max(0d, target - ep) : Double.POSITIVE_INFINITY;
    }

    public double fraction() {
        // Non-finite values or an empty or inverted span give 0, which avoids dividing by zero.
        // Otherwise the result is clamped to 0..1, so start 100, target 300 and EP 150 give 0.25.
        if (!Double.isFinite(ep) || !Double.isFinite(start) || !Double.isFinite(target) || target <= start) return 0d;
        return Math.max(0d, Math.min(1d, (ep - start) / (target - start)));
    }
}
