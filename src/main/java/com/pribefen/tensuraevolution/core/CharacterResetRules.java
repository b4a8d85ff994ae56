/*
 * Wipes the mod's per-character keys from a player's persistent tag. It raises a character epoch
 * and a status revision so stale state can be told apart, and marks a reset as pending.
 */
package com.pribefen.tensuraevolution.core;

import java.util.ArrayList;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;

public final class CharacterResetRules {
    public static final String EPOCH = "TEA_CharacterEpoch", PENDING = "TEA_CharacterResetPending";
    private static final Set<String> KEYS = Set.of("TEA_SkillPurchases_v1", "TEA_SP_StatusCurve_v1", "TEA_SkillPoints", "TEA_StartingSkillPointsGranted", "TEA_HighestMilestone", "TEA_EpRewardCount", "TEA_Initialized",
            "TEA_StarterUniqueChosen", "TEA_StarterUniqueId", "TEA_MasteryGiftUsed", "TEA_MasteryGiftSkill");
    public static void clear(CompoundTag root) {
        // Both counters are read before the loop, because the loop and the replacement below would
        // lose them. A missing epoch reads as 0, and a negative one is clamped to 0.
        long epoch = Math.max(0, root.getLong(EPOCH)), status = root.getCompound("TEA_Status_v1").getLong("revision");
        // Iterates over a copy of the key set because keys are removed during the loop. Prefixed
        // keys such as TEA_Affinity|x are removed too.
        for (String key : new ArrayList<>(root.getAllKeys()))
            if (KEYS.contains(key) || key.startsWith("TEA_Affinity|") || key.startsWith("TEA_Adapt|")) root.remove(key);
        // The status compound is replaced with one holding only the raised revision, so all its
        // other data is dropped. For example, revision 7 becomes 8.
        CompoundTag store = new CompoundTag(); store.putLong("revision", status + 1); root.put("TEA_Status_v1", store);
        // The epoch wraps from Long.MAX_VALUE to 0 instead of overflowing, so 4 becomes 5.
        root.putLong(EPOCH, epoch == Long.MAX_VALUE ? 0 : epoch + 1); root.putBoolean(PENDING, true);
    }
    private CharacterResetRules() {}
}
