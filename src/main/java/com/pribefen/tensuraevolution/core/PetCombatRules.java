/*
 * Pure predicates, fed plain values, that decide whether a pet hunts and whether an entity
 * qualifies as its target.
 */
package com.pribefen.tensuraevolution.core;

public final class PetCombatRules {
    public static final double HUNT_RANGE = 16.0;

    public static boolean hunts(int behavior, int order, boolean sitting, boolean inert) {
        // True only for behavior 2 while following or wandering, and never when sitting or inert.
        return behavior == 2 && (order == 0 || order == 1) && !sitting && !inert;
    }

    public static boolean candidate(boolean alive, boolean spectator, boolean player,
                                    boolean owned, boolean ally, boolean inScanTag, boolean line,
                                    double distanceSquared) {
        // Distance is squared, so the limit is 256: 200 passes, while 300, a negative value or NaN
        // fails.
        return alive && !spectator && !player && !owned && !ally && inScanTag && line
            && Double.isFinite(distanceSquared) && distanceSquared >= 0D
            && distanceSquared <= HUNT_RANGE * HUNT_RANGE;
    }

    private PetCombatRules() {}
}
