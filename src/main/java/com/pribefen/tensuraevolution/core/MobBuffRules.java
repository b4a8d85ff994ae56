/*
 * Pure decision rules that say whether an automatic attack buff should act and how, and whether a
 * contact skill gets a virtual slot.
 */
package com.pribefen.tensuraevolution.core;

public final class MobBuffRules {
    public enum Action { NONE, PRESS, TOGGLE }
    private MobBuffRules() {}

    public static Action action(boolean automatic, boolean combat, boolean interact, boolean activate,
                                boolean cooldown, boolean toggled, boolean effectPresent, boolean canToggle) {
        // Any single failing condition yields NONE, including an active cooldown, an existing
        // toggle or any Strengthen already present.
        if (!automatic || !combat || !interact || !activate || cooldown || toggled || effectPresent) {
            return Action.NONE;
        }
        return canToggle ? Action.TOGGLE : Action.PRESS;
    }

    /**
     * Every flag must hold, and the id must be a contact skill that is audited for the given
     * implementation class name.
     */
    public static boolean virtualContactSlot(boolean mob, boolean purchased, boolean automatic, boolean usable,
                                             String id, String implementation) {
        return mob && purchased && automatic && usable && MobSkillRules.contact(id)
                && MobSkillRules.audited(id, implementation);
    }
}
