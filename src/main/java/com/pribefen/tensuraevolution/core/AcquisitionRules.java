/*
 * Pure boolean checks over skill ids, mastery values and grant flags that decide ownership,
 * whether an update may proceed, and which skills are cleaned.
 */
package com.pribefen.tensuraevolution.core;

import net.minecraft.resources.ResourceLocation;

/** Small pure rules deciding skill ownership, updates and cleanup. */
public final class AcquisitionRules {
    private AcquisitionRules() {}

    /**
     * NaN, infinite or negative mastery, or any temporary instance, is not owned; mastery 0.0 on a
     * non-temporary instance is owned.
     */
    public static boolean owned(double mastery, boolean temporary) {
        return Double.isFinite(mastery) && mastery >= 0 && !temporary;
    }

    public static boolean updateAllowed(boolean player, boolean authorized,
                                        boolean existingOwned, double newMastery, boolean temporary) {
        // Non-players always pass; a player passes if authorized, or if the skill is already owned
        // and the new state still counts as owned.
        return !player || authorized || existingOwned && owned(newMastery, temporary);
    }

    public static boolean shouldClean(String id, boolean adminGranted) {
        return !adminGranted && forbiddenStarter(id);
    }

    public static boolean shouldClean(String id, boolean adminGranted, boolean purchased) {
        // Admin grants and purchases exempt a skill; otherwise copy-source skills and forbidden
        // starters are cleaned.
        return !adminGranted && !purchased
                && (CopyRules.source(ResourceLocation.tryParse(id)) || forbiddenStarter(id));
    }

    public static boolean forbiddenStarter(String id) {
        return "tensura:predator".equals(id) || "tensura:pride".equals(id);
    }
}
