/*
 * Builds a fixed ladder of EP checkpoints from the legacy table by inserting a midpoint before
 * each old value. It then counts how many rewards an EP amount has reached, and maps a reward
 * number back to its EP. Past the last table entry, one more reward is earned for each fixed step
 * of EP. eligibleRewardCount cleans its inputs and passes them to milestoneCountAtOrBelow, and
 * milestoneForRewardNumber undoes that count on the same ladder.
 */
package com.pribefen.tensuraevolution.core;

/** Historical shop EP milestones. */
public final class LegacySpCurve {
    private LegacySpCurve() {}

    private static final long[] OLD_EP_MILESTONES = {
        10_000, 20_000, 30_000, 40_000, 50_000, 60_000, 70_000, 80_000, 90_000, 100_000,
        125_000, 150_000, 175_000, 200_000, 225_000, 250_000, 300_000, 350_000, 400_000,
        450_000, 500_000, 600_000, 700_000, 800_000, 900_000, 1_000_000, 1_250_000,
        1_500_000, 1_750_000, 2_000_000, 2_500_000, 3_000_000, 3_500_000, 4_000_000,
        4_500_000, 5_000_000, 6_000_000, 7_000_000, 8_000_000, 9_000_000, 10_000_000,
        11_000_000, 12_000_000, 13_000_000, 14_000_000, 15_000_000, 16_000_000, 17_000_000,
        18_000_000, 19_000_000, 20_000_000, 22_000_000, 24_000_000, 26_000_000, 28_000_000,
        30_000_000, 32_000_000, 34_000_000, 36_000_000, 38_000_000, 40_000_000, 42_000_000,
        44_000_000, 46_000_000, 48_000_000, 50_000_000
    };
    /**
     * Ascending, with twice as many entries as the old table. The first old value 10,000 with
     * previous 0 yields 5,000 then 10,000, and the next yields 15,000 then 20,000.
     */
    public static final long[] EP_MILESTONES = interleaved(OLD_EP_MILESTONES);
    public static final long POST_50M_STEP = 2_500_000L;

    /** Preserves old checkpoints and inserts a midpoint checkpoint before each one. */
    private static long[] interleaved(long[] old) {
        long[] result = new long[old.length * 2];
        long previous = 0L;
        for (int i = 0; i < old.length; i++) {
            // Midpoint uses integer division on the gap, so 100,000 to 125,000 yields 112,500.
            result[i * 2] = previous + (old[i] - previous) / 2L;
            result[i * 2 + 1] = old[i];
            previous = old[i];
        }
        return result;
    }

    /** Counts rewards up to the higher of the current EP and the highest paid EP. */
    public static int eligibleRewardCount(double currentEP, long highestPaidEP) {
        // NaN, infinite or negative current EP counts as 0, and a negative paid value is lifted to
        // 0 on the next line.
        double current = Double.isFinite(currentEP) && currentEP >= 0d ? currentEP : 0d;
        // Taking the larger value keeps rewards for EP already paid for, even after current EP
        // drops below it.
        return milestoneCountAtOrBelow(Math.max(current, Math.max(0L, highestPaidEP)));
    }

    /** Returns reached checkpoints plus the fixed-size repeatable rewards after 50M EP. */
    public static int milestoneCountAtOrBelow(double maxEp) {
        if (!Double.isFinite(maxEp) || maxEp < 0d) return 0;
        int count = 0;
        for (long milestone : EP_MILESTONES) {
            // The ladder ascends, so the first milestone above maxEp ends the scan. At 7,500 EP
            // only 5,000 is reached, so this returns 1.
            if (maxEp < milestone) return count;
            count++;
        }

        long last = EP_MILESTONES[EP_MILESTONES.length - 1];
        // Past the table, a reward needs a full step beyond 50,000,000. At 51,000,000 no extra is
        // counted, while 55,000,000 adds floor(5,000,000 / 2,500,000) = 2.
        if (maxEp < last + POST_50M_STEP) return count;
        // The sum is computed as a double and capped at Integer.MAX_VALUE before the cast.
        return (int) Math.min(Integer.MAX_VALUE, count + Math.floor((maxEp - last) / POST_50M_STEP));
    }

    /** Returns the legacy EP milestone at a one-based reward number. */
    public static long milestoneForRewardNumber(long rewardNumber) {
        // Reward numbers are one-based, so zero or negative yields 0.
        if (rewardNumber <= 0L) return 0L;
        if (rewardNumber <= EP_MILESTONES.length) return EP_MILESTONES[(int) rewardNumber - 1];

        long extra = rewardNumber - EP_MILESTONES.length;
        long last = EP_MILESTONES[EP_MILESTONES.length - 1];
        // If last + extra * step would pass Long.MAX_VALUE, the method returns Long.MAX_VALUE
        // instead of wrapping.
        if (extra > (Long.MAX_VALUE - last) / POST_50M_STEP) return Long.MAX_VALUE;
        return last + extra * POST_50M_STEP;
    }
}
