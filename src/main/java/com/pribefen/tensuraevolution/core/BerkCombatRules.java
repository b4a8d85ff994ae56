/*
 * Combat permission rules: which targets a behavior mode may attack, and whether a hurt tick
 * counts as recent.
 */
package com.pribefen.tensuraevolution.core;

public final class BerkCombatRules {
    private BerkCombatRules() { }

    public static boolean allowed(int behavior, int order, boolean ally, boolean player,
                                  boolean petOwned, boolean dueToOwner, boolean ownerAttacked,
                                  boolean attackedOwner) {
        // Allies, orders outside 0–1, and behaviors outside 0–3 or equal to 1 are always refused.
        if (ally || order < 0 || order > 1 || behavior < 0 || behavior > 3 || behavior == 1) {
            return false;
        }
        boolean defense = dueToOwner || attackedOwner;
        return switch (behavior) {
            case 0 -> defense || ownerAttacked;
            case 2 -> defense || ownerAttacked || !player && !petOwned;
            case 3 -> defense;
            default -> false;
        };
    }

    public static boolean recent(int currentTick, int hurtTick) {
        // Hurt ticks in the future fail, and the long subtraction keeps the 200-tick window from
        // overflowing.
        return currentTick >= hurtTick && (long) currentTick - hurtTick < 200;
    }
}
