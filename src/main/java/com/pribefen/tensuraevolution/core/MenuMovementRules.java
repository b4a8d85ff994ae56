/*
 * Decides when menu input may turn the player, and clamps the pitch that results.
 */
package com.pribefen.tensuraevolution.core;

public final class MenuMovementRules {
    private MenuMovementRules() {}

    public static boolean allowed(boolean enabled, boolean gameplayScreen, boolean textFocused,
                                  boolean windowActive, boolean playerPresent) {
        return enabled && gameplayScreen && !textFocused && windowActive && playerPresent;
    }

    /** Limita a inclinação vertical a ±90 graus. */
    public static double turn(double currentPitch, double pitchDelta) {
        // For example, a pitch of 80 plus 15 gives 90.
        return Math.max(-90.0, Math.min(90.0, currentPitch + pitchDelta));
    }
}
