/*
 * Pays skill points into an NBT root for status levels reached since the last payout. The paid
 * level is kept as a long under LEVEL and mirrored into an older int counter; award reads them,
 * credits the balance, then writes both back.
 */
package com.pribefen.tensuraevolution.core;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class UnifiedSpRewards {
    public static final String LEVEL = "TEA_SP_StatusCurve_v1";

    private UnifiedSpRewards() {}

    public static boolean migrated(CompoundTag root) {
        return root.contains(LEVEL, Tag.TAG_LONG);
    }

    public static long paid(CompoundTag root) {
        return Math.max(0L, root.getLong(LEVEL));
    }

    /**
     * Grants skill points for levels reached since the last payout. Saves without the canonical
     * counter fall back to the older reward counter; both counters are written back afterwards.
     */
    public static int award(CompoundTag root, long currentStatusLevel, int pointsPerNormalLevel) {
        long current = Math.max(0L, currentStatusLevel);
        long alreadyPaid = migrated(root)
                ? paid(root)
                : Math.max(0, root.getInt("TEA_EpRewardCount"));
        // Once migrated, the paid mark never drops; before migration it is set to the current
        // level even if that is lower.
        long nextPaid = migrated(root) ? Math.max(alreadyPaid, current) : current;
        // With 5 paid and current 8, 3 levels are new; a current below paid gives 0.
        long newlyReached = Math.max(0L, current - alreadyPaid);
        long requested = StatusRules.rewardPoints(newlyReached, pointsPerNormalLevel);
        // Clamping before the cast keeps a huge request from wrapping negative.
        int delta = (int) Math.min(Integer.MAX_VALUE, requested);

        int before = Math.max(0, root.getInt("TEA_SkillPoints"));
        int after = ProgressionConfig.skillPointBalance(before, delta);
        root.putInt("TEA_SkillPoints", after);

        root.putLong(LEVEL, nextPaid);
        root.putInt("TEA_EpRewardCount", (int) Math.min(Integer.MAX_VALUE, nextPaid));
        // Returns the balance change actually stored rather than delta.
        return after - before;
    }
}
