/*
 * Keeps a pet's skill points in a CompoundTag. claim sets up the balance and grows it from earned
 * levels, and purchase spends it around an acquisition callback. Every state change bumps a
 * revision counter, which purchase uses to reject stale requests.
 */
package com.pribefen.tensuraevolution.core;

import java.util.function.BooleanSupplier;

import net.minecraft.nbt.CompoundTag;

/** Transactional tamed-pet point ledger. */
public final class MobShopRules {
    public static final String KEY = "TEA_MobShop_v1";
    private MobShopRules() {
    }

    public static long points(CompoundTag tag) {
        // Negative stored values read as 0.
        return Math.max(0L, tag.getLong("sp"));
    }

    public static void changed(CompoundTag tag) {
        // purchase compares this counter, so bumping it invalidates any quote built from the older
        // state.
        tag.putLong("revision", tag.getLong("revision") + 1L);
    }

    /** Initializes only while owned; levels earned past the checkpoint grant points only while owned. */
    public static void claim(CompoundTag tag, boolean owned, long earned,
                             int start, int perLevel) {
        earned = Math.max(0L, earned);
        if (!tag.getBoolean("claimed")) {
            if (!owned) return;
            tag.putBoolean("claimed", true);
            tag.putLong("earned_checkpoint", earned);
            tag.putLong("sp", Math.max(0, start));
            changed(tag);
            return;
        }
        // Example: checkpoint 5 and earned 8 moves the checkpoint to 8 and, if owned, adds
        // rewardPoints for the 3 new levels. When not owned the checkpoint still advances, so
        // those levels never pay out later.
        long before = Math.max(0L, tag.getLong("earned_checkpoint"));
        if (earned <= before) return;
        tag.putLong("earned_checkpoint", earned);
        if (owned) tag.putLong("sp", StatusRules.saturatingAdd(
                points(tag), StatusRules.rewardPoints(earned - before, Math.max(0, perLevel))));
        changed(tag);
    }

    public static boolean purchase(CompoundTag tag, long revision, int cost,
                                   BooleanSupplier acquisition) {
        if (!tag.getBoolean("claimed") || tag.getBoolean("busy")
                || tag.getLong("revision") != revision || cost <= 0
                || points(tag) < cost) return false;
        // Points are taken and busy is set before the callback runs, so a nested purchase on the
        // same tag is refused. The finally block refunds on false or on an exception (sp 10, cost
        // 4: 6 during the call, 10 after a failure) and bumps the revision either way.
        long before = points(tag);
        tag.putLong("sp", before - cost);
        tag.putBoolean("busy", true);
        boolean success = false;
        try {
            success = acquisition.getAsBoolean();
            return success;
        } finally {
            if (!success) tag.putLong("sp", before);
            tag.remove("busy");
            changed(tag);
        }
    }
}
