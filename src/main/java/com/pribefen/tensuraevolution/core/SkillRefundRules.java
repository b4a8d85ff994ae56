package com.pribefen.tensuraevolution.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Receipt store, dependency cascade, and consumption
 * contract for point-by-point Shop refunds.
 */
public final class SkillRefundRules {
    /** Persistent-data key of the Shop purchase receipts. */
    public static final String RECEIPTS = "TEA_SkillPurchases_v1";
    /** Refund window: one in-game day, in ticks. */
    public static final long WINDOW = 24_000L;

    private SkillRefundRules() {}

    /**
     * Creates the receipt compound if absent, overwrites any earlier receipt for the Skill, and
     * stores negative prices as 0.
     */
    public static void record(CompoundTag root, String skillId, int cost) {
        if (!root.contains(RECEIPTS, Tag.TAG_COMPOUND)) root.put(RECEIPTS, new CompoundTag());
        root.getCompound(RECEIPTS).putInt(skillId, Math.max(0, cost));
    }

    /** Records a successful Shop purchase and marks it as newest. */
    public static void purchase(CompoundTag root, String skillId, int cost, long tick) {
        record(root, skillId, cost);
        // "latest" is a string and "purchasedAt" a long, so price() never reads them as a receipt,
        // which must be an int.
        markLatest(root.getCompound(RECEIPTS), skillId, tick);
    }

    private static void markLatest(CompoundTag receipts, String skillId, long tick) {
        receipts.putString("latest", skillId);
        receipts.putLong("purchasedAt", tick);
    }

    /** Only the newest purchase, inside its refund window. */
    public static boolean eligible(CompoundTag root, String skillId, long currentTick) {
        CompoundTag receipts = root.getCompound(RECEIPTS);
        // Receipts without a latest marker recover it from the newest journal purchase.
        if (!receipts.contains("latest") && root.contains(RECEIPTS, Tag.TAG_COMPOUND)) {
            // The -1 tick fails the purchasedAt check below unless a journal purchase replaces it,
            // and the written marker stops this scan from repeating.
            markLatest(receipts, "", -1L);
            ListTag journal = root.getList(
                    "TEA_ProgressionJournal", Tag.TAG_COMPOUND);
            // Scans newest first and stops at the first purchase; one without a tick keeps the -1
            // marker.
            for (int i = journal.size() - 1; i >= 0; i--) {
                CompoundTag entry = journal.getCompound(i);
                if ("PURCHASE".equals(entry.getString("kind"))) {
                    if (entry.contains("tick", Tag.TAG_LONG))
                        markLatest(receipts, entry.getString("skill"), entry.getLong("tick"));
                    break;
                }
            }
        }
        long purchasedAt = receipts.getLong("purchasedAt");
        // The price must be positive, which excludes missing (-1) and starter (0) receipts.
        // Purchased at tick 1000, refunds pass through tick 24999 and fail at 25000; a tick before
        // the purchase also fails.
        return skillId.equals(receipts.getString("latest"))
                && price(root, skillId) > 0
                && purchasedAt >= 0L && currentTick >= purchasedAt
                && currentTick - purchasedAt < WINDOW;
    }

    /** Recorded price, or -1 when no receipt exists. */
    public static int price(CompoundTag root, String skillId) {
        CompoundTag receipts = root.getCompound(RECEIPTS);
        // Missing receipt gives -1; a stored negative reads as 0.
        return receipts.contains(skillId, Tag.TAG_INT)
                ? Math.max(0, receipts.getInt(skillId)) : -1;
    }

    /**
     * Returns 0 when no receipt exists. The latest marker stays, but eligible() then fails because
     * price() gives -1.
     */
    public static int consume(CompoundTag root, String skillId) {
        int cost = price(root, skillId);
        root.getCompound(RECEIPTS).remove(skillId);
        return Math.max(0, cost);
    }

    /**
     * Returns the selected Skill plus every owned Skill that loses a requirement
     * once the already collected Skills are removed, dependents first.
     */
    public static List<String> cascade(String selectedId, Collection<String> ownedIds,
            BiPredicate<String, Set<String>> unresolvedParent) {
        // Returns an empty list if the selected Skill is not owned.
        if (!ownedIds.contains(selectedId)) return List.of();
        LinkedHashSet<String> result = new LinkedHashSet<>();
        result.add(selectedId);
        boolean changed;
        // Repeats full passes until none adds a Skill, because each removal can strip requirements
        // from others.
        do {
            changed = false;
            for (String candidate : ownedIds) {
                if (result.contains(candidate)) continue;
                // The predicate gets a read-only view of the set collected so far.
                if (unresolvedParent.test(candidate, Collections.unmodifiableSet(result))) {
                    result.add(candidate);
                    changed = true;
                }
            }
        } while (changed);
        ArrayList<String> ordered = new ArrayList<>(result);
        // Reversed so Skills found later, the dependents, come first and the selected Skill comes
        // last.
        Collections.reverse(ordered);
        return List.copyOf(ordered);
    }
}
