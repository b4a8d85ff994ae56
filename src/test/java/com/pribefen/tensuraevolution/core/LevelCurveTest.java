/*
 * Pins down the numbers of the level curves. Level thresholds grow geometrically from a first
 * cost, and rewardCount counts how many thresholds a total reaches. LevelProgress turns a total
 * into a bar between two thresholds, and LegacySpCurve maps EP to a fixed milestone table with an
 * open-ended tail. UnifiedSpRewards pays skill points once for each newly reached level and
 * records what it has paid in the player tag.
 */
package com.pribefen.tensuraevolution.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** RPG level curve, progress bar, legacy SP milestones and SP level rewards. */
class LevelCurveTest {
    @Test
    void levelThresholdsAndCount() {
        // Thresholds 100, 300, 700 with first 100 and growth 2.
        assertEquals(0, StatusRules.threshold(0, 100, 2), 1e-9);
        // threshold(3) is 100 + 200 + 400, each step costing the previous one times 2, while
        // threshold(0) is 0.
        assertEquals(700, StatusRules.threshold(3, 100, 2), 1e-6);
        assertEquals(0, StatusRules.rewardCount(99.99, 100, 2));
        assertEquals(1, StatusRules.rewardCount(100, 100, 2), "first threshold is inclusive");
        assertEquals(1, StatusRules.rewardCount(299.99, 100, 2));
        assertEquals(2, StatusRules.rewardCount(300, 100, 2));
        // A NaN total, or a curve that does not grow (a first cost that is not positive, or growth
        // not above 1), gives 0 rewards.
        assertEquals(0, StatusRules.rewardCount(Double.NaN, 100, 2));
        assertEquals(0, StatusRules.rewardCount(500, 0, 2), "first must be positive");
        assertEquals(0, StatusRules.rewardCount(500, 100, 1), "growth must exceed 1");
        // Default curve: first level 2500 EP, each next level costs 8% more: 2500, 5200, 8116.
        assertEquals(1, StatusRules.rewardCount(2500, 2500, 1.08));
        assertEquals(0, StatusRules.rewardCount(2499.9, 2500, 1.08));
        assertEquals(2, StatusRules.rewardCount(5200, 2500, 1.08));
        // 2500 + 2700 + 2916 is 8116, the third threshold; it is written as a sum so the inclusive
        // boundary is hit exactly.
        assertEquals(3, StatusRules.rewardCount(2500 + 2700 + 2916, 2500, 1.08), "exactly the third threshold");
    }

    @Test
    void progressTowardNextLevel() {
        // fraction is (current - start) / (end - start), here (150 - 100) / (200 - 100) = 0.5.
        // Totals outside the range clamp to 0 or 1, and a zero-width range or a NaN total gives 0.
        assertEquals(0.5, new LevelProgress(1, 150, 100, 200).fraction(), 1e-9);
        assertEquals(1.0, new LevelProgress(1, 250, 100, 200).fraction(), 1e-9, "clamped to 1");
        assertEquals(0.0, new LevelProgress(1, 50, 100, 200).fraction(), 1e-9, "clamped to 0");
        assertEquals(0.0, new LevelProgress(1, 150, 200, 200).fraction(), 1e-9, "empty range");
        assertEquals(0.0, new LevelProgress(1, Double.NaN, 100, 200).fraction(), 1e-9);
        assertEquals(0.0, new LevelProgress(1, 250, 100, 200).remaining(), 1e-9, "never negative");
        assertEquals(Double.POSITIVE_INFINITY, new LevelProgress(1, 250, 100, Double.POSITIVE_INFINITY).remaining());
        // Level 2 is reached with 6658 EP toward the 8116 threshold. The reached level starts at
        // 5200, so fraction is (6658 - 5200) / (8116 - 5200) = 1458 / 2916 = 0.5.
        StatusState.Snapshot status = new StatusState.Snapshot(UUID.randomUUID(), 0, 2, 6658, 8116, 10,
                2500, 1.08, new long[StatusRules.COUNT], 0, 0, "");
        LevelProgress progress = LevelProgress.of(status);
        assertEquals(5200, progress.start(), 1e-6, "starts at the threshold of the reached level");
        assertEquals(0.5, progress.fraction(), 1e-9);
    }

    @Test
    void legacyEpMilestones() {
        assertEquals(132, LegacySpCurve.EP_MILESTONES.length);
        assertEquals(5_000, LegacySpCurve.EP_MILESTONES[0], "midpoint before the first old checkpoint");
        assertEquals(112_500, LegacySpCurve.EP_MILESTONES[20]);
        assertEquals(0, LegacySpCurve.milestoneCountAtOrBelow(4_999));
        // 10_000 is reached by two table entries, which shows the comparison includes equality.
        assertEquals(2, LegacySpCurve.milestoneCountAtOrBelow(10_000), "inclusive");
        assertEquals(0, LegacySpCurve.milestoneCountAtOrBelow(-1));
        // Infinite EP is rejected and gives 0, while a huge finite value such as 1e30 saturates at
        // Integer.MAX_VALUE.
        assertEquals(0, LegacySpCurve.milestoneCountAtOrBelow(Double.POSITIVE_INFINITY));
        assertEquals(132, LegacySpCurve.milestoneCountAtOrBelow(52_499_999));
        // After the 132 table entries, which end at 50_000_000, one more reward comes with each
        // full 2_500_000. So 52_500_000 gives 133, and 55_000_000 is 50M + 2 × 2.5M, which gives
        // 134.
        assertEquals(133, LegacySpCurve.milestoneCountAtOrBelow(52_500_000), "one reward per full 2.5M past 50M");
        assertEquals(134, LegacySpCurve.milestoneCountAtOrBelow(55_000_000));
        assertEquals(Integer.MAX_VALUE, LegacySpCurve.milestoneCountAtOrBelow(1e30));
        assertEquals(2, LegacySpCurve.eligibleRewardCount(Double.NaN, 10_000), "paid EP counts when current is invalid");
        // The larger of current and paid EP is used: a current of 20_000 gives 4, and a NaN
        // current falls back to the paid 10_000, which gives 2.
        assertEquals(4, LegacySpCurve.eligibleRewardCount(20_000, 10_000), "the higher of current and paid");
        assertEquals(0, LegacySpCurve.eligibleRewardCount(-5, -5));
        assertEquals(0, LegacySpCurve.milestoneForRewardNumber(0));
        assertEquals(5_000, LegacySpCurve.milestoneForRewardNumber(1));
        assertEquals(50_000_000, LegacySpCurve.milestoneForRewardNumber(132));
        // milestoneForRewardNumber works the other way: reward 134 needs 50_000_000 + 2 ×
        // 2_500_000 = 55_000_000, reward 0 needs nothing, and Long.MAX_VALUE saturates instead of
        // overflowing.
        assertEquals(55_000_000, LegacySpCurve.milestoneForRewardNumber(134));
        assertEquals(Long.MAX_VALUE, LegacySpCurve.milestoneForRewardNumber(Long.MAX_VALUE));
    }

    @Test
    void skillPointsPerReachedLevel() {
        CompoundTag migrated = new CompoundTag();
        // A migrated tag stores the last paid level under UnifiedSpRewards.LEVEL, and each level
        // above it pays 5 points.
        migrated.putLong(UnifiedSpRewards.LEVEL, 10);
        migrated.putInt("TEA_SkillPoints", 4);
        assertEquals(0, UnifiedSpRewards.award(migrated, 7, 5), "lower level pays nothing");
        assertEquals(10, UnifiedSpRewards.paid(migrated), "paid counter never drops");
        // Level 12 over paid level 10 pays (12 - 10) × 5 = 10, so the balance becomes 4 + 10 = 14,
        // and the old EP reward counter is updated to 12.
        assertEquals(10, UnifiedSpRewards.award(migrated, 12, 5));
        assertEquals(14, migrated.getInt("TEA_SkillPoints"));
        assertEquals(12, migrated.getInt("TEA_EpRewardCount"), "legacy counter written back");

        CompoundTag legacy = new CompoundTag();
        legacy.putInt("TEA_EpRewardCount", 3);
        // Without the LEVEL key, the old counter of 3 is the starting point: (5 - 3) × 5 = 10, and
        // paid then reads 5.
        assertEquals(10, UnifiedSpRewards.award(legacy, 5, 5), "unmigrated save starts from the old counter");
        assertEquals(5, UnifiedSpRewards.paid(legacy));

        CompoundTag full = new CompoundTag();
        full.putLong(UnifiedSpRewards.LEVEL, 0);
        full.putInt("TEA_SkillPoints", Integer.MAX_VALUE - 1);
        // Three levels would pay 15, but the balance stops at Integer.MAX_VALUE, so only the 1
        // point actually added is returned.
        assertEquals(1, UnifiedSpRewards.award(full, 3, 5), "returns the real change after the balance cap");

        // skillPointBalance adds a change to a balance floored at 0 and saturates at
        // Integer.MAX_VALUE. skillPointReward gives 5 per level and 0 for a negative count.
        assertEquals(0, ProgressionConfig.skillPointBalance(10, -25));
        assertEquals(Integer.MAX_VALUE, ProgressionConfig.skillPointBalance(Integer.MAX_VALUE, 1));
        assertEquals(3, ProgressionConfig.skillPointBalance(-5, 3), "negative balance counts as 0");
        assertEquals(15, ProgressionConfig.skillPointReward(3));
        assertEquals(0, ProgressionConfig.skillPointReward(-1));
    }
}
