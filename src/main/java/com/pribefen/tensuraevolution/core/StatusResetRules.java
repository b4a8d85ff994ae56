package com.pribefen.tensuraevolution.core;

import net.minecraft.nbt.CompoundTag;

public final class StatusResetRules {
    private StatusResetRules() {
    }

    /**
     * Overload that applies a max level of 10.
     */
    public static int remaining(CompoundTag data, long level, int maximumResets) {
        return remaining(data, level, maximumResets, 10);
    }

    /**
     * The level must be non-negative; -1 as the max level removes the upper cap, otherwise the
     * level may not exceed it.
     */
    public static boolean levelAllowed(long level, int maxLevel) {
        return level >= 0 && (maxLevel == -1 || level <= maxLevel);
    }

    public static int remaining(CompoundTag data, long level, int maximumResets, int maxLevel) {
        // A limit of 0 or anything below -1 allows no resets; -1 means unlimited, so -1 is
        // returned as "no limit".
        if (!levelAllowed(level, maxLevel) || maximumResets == 0 || maximumResets < -1) {
            return 0;
        }
        if (maximumResets == -1) {
            return -1;
        }

        // Uses only count for the level they were recorded at, so a different level starts again
        // from zero. Negative stored counts read as zero.
        int used = data.getLong("resetLevel") == level
                ? Math.max(0, data.getInt("resetUses"))
                : 0;

        // Example: limit 3, two uses at this level, so 1 remains.
        return Math.max(0, maximumResets - used);
    }

    public static boolean consume(CompoundTag data, long level, int maximumResets) {
        return consume(data, level, maximumResets, 10);
    }

    /**
     * Also records unlimited resets, so the counter stays meaningful if a limit is set later.
     */
    public static boolean consume(CompoundTag data, long level, int maximumResets, int maxLevel) {
        if (remaining(data, level, maximumResets, maxLevel) == 0) {
            return false;
        }

        int used = data.getLong("resetLevel") == level
                ? Math.max(0, data.getInt("resetUses"))
                : 0;

        data.putLong("resetLevel", level);
        // The counter stops at Integer.MAX_VALUE instead of wrapping negative.
        data.putInt("resetUses", used == Integer.MAX_VALUE ? used : used + 1);

        return true;
    }

    /**
     * Negative allocations are ignored, and the total saturates at Long.MAX_VALUE.
     */
    public static long refund(long[] allocations) {
        long total = 0;

        for (long amount : allocations) {
            total = StatusRules.saturatingAdd(total, Math.max(0, amount));
        }

        return total;
    }

}
