/*
 * Unit tests for the pure arithmetic in StatusRules, StatScaling, StatusResetRules and
 * StatusBuildPlans. They cover health and healing formulas, checks on status-point allocation,
 * saturating sums, stat curves, per-level reset limits kept in a CompoundTag, and suggested point
 * splits for build models. Stat arrays hold StatusRules.COUNT entries, six in the literals used
 * here, with long current values and int deltas. Most cases test boundaries such as negative,
 * zero, wrong-length, null and overflowing input, where the expected values show rejection (-1 or
 * false), clamping to zero, or saturation at Long.MAX_VALUE or Integer.MAX_VALUE.
 */
package com.pribefen.tensuraevolution.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** Status allocation, health and healing, resets and build plans. */
class StatusRulesTest {
    /**
     * All-zero current stats, for tests that need no earlier allocation.
     */
    private static final long[] NONE = new long[StatusRules.COUNT];

    @Test
    void healthAndHealingFormulas() {
        assertEquals(1.0, StatusRules.multiplier(-5, 0.1), 1e-9, "negative points add nothing");
        // 20 × (1 + 10 × 0.05) × (1 + 5 × 0.1) = 20 × 1.5 × 1.5 = 45.
        assertEquals(45.0, StatusRules.healthWithStatus(20, 10, 0.05, 5, 0.1), 1e-9, "level and constitution compound");
        // On death, the health fraction 10 / 20 = 0.5 carries over to the new max: 0.5 × 40 = 20.
        assertEquals(20f, StatusRules.cloneHealth(10, 20, 40, 99, true), 1e-6f, "death keeps the health fraction");
        // An old max of 0 divides as 1, so 0.5 / 1 × 40 = 20.
        assertEquals(20f, StatusRules.cloneHealth(0.5f, 0, 40, 99, true), 1e-6f, "divisor is at least 1");
        // Without death, the fourth argument is kept but clamped to the range 0 to the new max, so
        // 99 becomes 40 and -3 becomes 0.
        assertEquals(40f, StatusRules.cloneHealth(10, 20, 40, 99, false), 1e-6f, "original health capped at the new max");
        assertEquals(0f, StatusRules.cloneHealth(10, 20, 40, -3, false), 1e-6f);
        // passiveHealInput pre-scales the amount so that, after receivedHealing, the heal equals
        // points × hp per second: 10 × 0.5 = 5.
        double input = StatusRules.passiveHealInput(10, 0.5, 0.1);
        assertEquals(5.0, StatusRules.receivedHealing((float) input, 10, 0.1, 0, 100, 0), 1e-6, "passive heal lands at points * hp/s");
        assertEquals(0.0, StatusRules.passiveHealInput(-4, 0.5, 0.1), 1e-9);
        // The cap is max 20 minus severance 3, which is 17. From 15 only 2 more can be healed, and
        // from 18 the result is 0, not negative.
        assertEquals(2f, StatusRules.receivedHealing(10, 0, 0.1, 15, 20, 3), 1e-6f, "capped below max - severance");
        assertEquals(0f, StatusRules.receivedHealing(10, 0, 0.1, 18, 20, 3), 1e-6f, "never negative above the cap");
    }

    @Test
    void allocationCostRejectsBadRequests() {
        // The cost is the sum of the deltas, 1 + 2 = 3, and it may equal the available points.
        assertEquals(3, StatusRules.allocationCost(NONE, new int[] {1, 0, 2, 0, 0, 0}, 3), "cost equal to available passes");
        assertEquals(-1, StatusRules.allocationCost(NONE, new int[] {1, 0, 2, 0, 0, 0}, 2), "above available");
        // Each request below is invalid and returns -1 instead of a partial cost.
        assertEquals(-1, StatusRules.allocationCost(NONE, new int[StatusRules.COUNT], 10), "zero total");
        assertEquals(-1, StatusRules.allocationCost(NONE, new int[] {1, 0, 0, 0, 0}, 10), "wrong length");
        assertEquals(-1, StatusRules.allocationCost(NONE, new int[] {2, -1, 0, 0, 0, 0}, 10), "negative delta");
        assertEquals(-1, StatusRules.allocationCost(new long[] {-1, 0, 0, 0, 0, 0}, new int[] {1, 0, 0, 0, 0, 0}, 10), "negative current");
        assertEquals(-1, StatusRules.allocationCost(NONE, new int[] {1, 0, 0, 0, 0, 0}, -1), "negative available");
        // Adding 1 to a stat already at Long.MAX_VALUE would overflow, so the request is rejected.
        assertEquals(-1, StatusRules.allocationCost(new long[] {Long.MAX_VALUE, 0, 0, 0, 0, 0}, new int[] {1, 0, 0, 0, 0, 0}, 10), "overflowing stat");
        // saturatingAdd clamps to the range 0 to Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, StatusRules.saturatingAdd(Long.MAX_VALUE, 1));
        assertEquals(0, StatusRules.saturatingAdd(5, -10));
        assertEquals(15, StatusRules.rewardPoints(3, 5));
        assertEquals(0, StatusRules.rewardPoints(3, 0));
        assertEquals(0, StatusRules.rewardPoints(-3, 5));
        // (Long.MAX_VALUE / 5 + 1) × 5 exceeds Long.MAX_VALUE, so the result saturates.
        assertEquals(Long.MAX_VALUE, StatusRules.rewardPoints(Long.MAX_VALUE / 5 + 1, 5), "saturates instead of wrapping");
    }

    @Test
    void statScalingCurves() {
        // Both curves give half of rate × stat: 100 × 0.01 / 2 = 0.5 and 70 × 0.01 / 2 = 0.35.
        assertEquals(0.5, StatScaling.attackSpeed(100, 0.01), 1e-9, "half of rate*100 at dexterity 100");
        assertEquals(0.35, StatScaling.travel(70, 0.01), 1e-9, "half of rate*70 at dexterity 70");
        assertEquals(0.225, StatScaling.criticalChance(100), 1e-9);
        assertEquals(0, StatScaling.criticalChance(-5), 1e-9);
        assertEquals(0.12, StatScaling.dodgeChance(100), 1e-9);
        assertEquals(0, StatScaling.dodgeChance(0), 1e-9);
        assertEquals(0.875, StatScaling.costMultiplier(200D / 3D), 1e-9);
        // armorBonus(14) is 2.8, and armor truncates that to 2.
        assertEquals(2, StatScaling.armor(14), "truncated");
        assertEquals(2.8, StatScaling.armorBonus(14), 1e-9);
    }

    @Test
    void resetLimitsPerLevel() {
        assertTrue(StatusResetRules.levelAllowed(10, 10), "max level is inclusive");
        assertFalse(StatusResetRules.levelAllowed(11, 10));
        assertFalse(StatusResetRules.levelAllowed(-1, 10));
        // A max level of -1 lets any level reset.
        assertTrue(StatusResetRules.levelAllowed(5_000, -1), "-1 lifts the cap");
        CompoundTag tag = new CompoundTag();
        // Level 11 falls outside the allowed levels inside remaining, so no resets remain even
        // with a limit of 3.
        assertEquals(0, StatusResetRules.remaining(tag, 11, 3), "above the level cap");
        assertEquals(0, StatusResetRules.remaining(tag, 5, 0), "0 disables resets");
        assertEquals(0, StatusResetRules.remaining(tag, 5, -2), "below -1 disables resets");
        // A limit of -1 returns -1, meaning unlimited.
        assertEquals(-1, StatusResetRules.remaining(tag, 5, -1), "unlimited");
        tag.putLong("resetLevel", 5);
        tag.putInt("resetUses", 2);
        assertEquals(1, StatusResetRules.remaining(tag, 5, 3));
        // Stored uses count only when resetLevel matches the level asked about.
        assertEquals(3, StatusResetRules.remaining(tag, 6, 3), "uses at another level do not count");
        tag.putInt("resetUses", -4);
        assertEquals(3, StatusResetRules.remaining(tag, 5, 3), "negative stored uses read as zero");

        CompoundTag fresh = new CompoundTag();
        // The first consume records the level in resetLevel.
        assertTrue(StatusResetRules.consume(fresh, 4, 1));
        assertEquals(4, fresh.getLong("resetLevel"));
        assertFalse(StatusResetRules.consume(fresh, 4, 1), "limit spent");
        // Moving to a new level starts the use count from zero.
        assertTrue(StatusResetRules.consume(fresh, 5, 1), "a new level starts from zero");
        fresh.putInt("resetUses", Integer.MAX_VALUE);
        assertTrue(StatusResetRules.consume(fresh, 5, -1));
        // Unlimited consumes still count uses, but the counter stops at Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, fresh.getInt("resetUses"), "counter does not wrap");

        // Negative entries are skipped (3 + 5 = 8) and the sum saturates at Long.MAX_VALUE.
        assertEquals(8, StatusResetRules.refund(new long[] {3, -2, 5}));
        assertEquals(Long.MAX_VALUE, StatusResetRules.refund(new long[] {Long.MAX_VALUE, 1}));
    }

    @Test
    void buildPlansValidateAndSplitByWeight() {
        assertTrue(StatusBuildPlans.valid(NONE, new int[] {1, 1, 1, 0, 0, 0}, 3), "spending the whole budget");
        assertFalse(StatusBuildPlans.valid(NONE, new int[] {2, 1, 1, 0, 0, 0}, 3), "over budget");
        assertFalse(StatusBuildPlans.valid(NONE, new int[] {-1, 0, 0, 0, 0, 0}, 3));
        assertFalse(StatusBuildPlans.valid(NONE, new int[6], -1));
        assertFalse(StatusBuildPlans.valid(new long[5], new int[6], 3));
        assertFalse(StatusBuildPlans.valid(null, new int[6], 3));
        // A plan that would push a stat past Long.MAX_VALUE is invalid.
        assertFalse(StatusBuildPlans.valid(new long[] {Long.MAX_VALUE, 0, 0, 0, 0, 0}, new int[] {1, 0, 0, 0, 0, 0}, 3));

        // The MELEE result at 10 points implies weights 4:2:3:1. At 5 points the exact shares are
        // 2, 1, 1.5 and 0.5, the floors sum to 4, and the leftover point goes to index 2 over
        // index 3.
        assertArrayEquals(new int[] {2, 1, 2, 0, 0, 0}, StatusBuildPlans.suggest(StatusBuildPlans.Model.MELEE, NONE, 5),
                "floors 2,1,1,0; the leftover goes to the lower index of the tied remainders");
        assertArrayEquals(new int[] {4, 2, 3, 1, 0, 0}, StatusBuildPlans.suggest(StatusBuildPlans.Model.MELEE, NONE, 10));
        assertArrayEquals(new int[] {0, 1, 5, 4, 0, 0}, StatusBuildPlans.suggest(StatusBuildPlans.Model.SURVIVAL, NONE, 10));
        // A null model or a negative current stat yields an all-zero plan.
        assertArrayEquals(new int[6], StatusBuildPlans.suggest(null, NONE, 10));
        assertArrayEquals(new int[6], StatusBuildPlans.suggest(StatusBuildPlans.Model.MAGIC, new long[] {-1, 0, 0, 0, 0, 0}, 10));
        // BALANCED spends every one of a million points, so rounding leaves nothing unspent.
        assertEquals(1_000_000, StatusBuildPlans.spent(StatusBuildPlans.suggest(StatusBuildPlans.Model.BALANCED, NONE, 1_000_000)));
    }
}
