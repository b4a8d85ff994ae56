/*
 * Handles a one-time gift that raises a skill's mastery to its maximum and records the claim in a
 * character's NBT tag under USED and SKILL. redeem first checks eligibility, the reset and epoch
 * tags, and that mastery still equals the reviewed value. It then marks the tag, runs the supplied
 * mastery action and keeps the mark only if the current mastery reaches the maximum. Otherwise it
 * restores the earlier mastery and removes both markers.
 */
package com.pribefen.tensuraevolution.core;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import net.minecraft.nbt.CompoundTag;

/** Presente único de Mastery; desfaz a marcação se a Mastery não chegar ao máximo. */
public final class MasteryGiftRules {
    public static final String USED = "TEA_MasteryGiftUsed", SKILL = "TEA_MasteryGiftSkill";

    private MasteryGiftRules() {}

    public static boolean raceEligible(boolean human, boolean racialAffinity, boolean historicalAffinity) {
        // A non-human is eligible only when it has neither affinity.
        return human || !(racialAffinity || historicalAffinity);
    }

    public static boolean target(double mastery, int maximum, boolean temporary, boolean interactable) {
        return AcquisitionRules.owned(mastery, temporary) && maximum > 0 && mastery < maximum && interactable;
    }

    /** Chave de revisão formada pela época do personagem e pela Mastery exata. */
    public static String review(long epoch, double mastery) {
        // For example, epoch 7 and mastery 12.5 give "7|12.5".
        return epoch + "|" + Double.toString(mastery);
    }

    public static boolean redeem(CompoundTag root, long epoch, String id, double reviewed, int maximum, boolean temporary,
            boolean eligible, boolean interactable, DoubleSupplier current, DoubleConsumer restore, Runnable nativeMastery) {
        double before = current.getAsDouble();
        // Double.compare counts NaN as equal to NaN and tells 0.0 apart from -0.0, so the exact
        // value reviewed must still hold.
        if (root.getBoolean("TEA_CharacterResetPending") || root.getBoolean(USED)
                || root.getLong("TEA_CharacterEpoch") != epoch || !eligible
                || Double.compare(before, reviewed) != 0
                || !target(before, maximum, temporary, interactable)) {
            return false;
        }
        // The tag is marked before the action runs, so a nested redeem during it sees USED and
        // returns false.
        root.putBoolean(USED, true);
        root.putString(SKILL, id);
        try {
            nativeMastery.run();
        } catch (RuntimeException | LinkageError failure) {
            // A failure after mastery already reached the maximum still counts as success, and the
            // exception is dropped.
            if (current.getAsDouble() >= maximum) {
                return true;
            }
            restore.accept(before);
            root.remove(USED);
            root.remove(SKILL);
            throw failure;
        }
        if (current.getAsDouble() >= maximum) {
            return true;
        }
        restore.accept(before);
        root.remove(USED);
        root.remove(SKILL);
        return false;
    }
}
