/*
 * Pure predicates for naming: EP dominance by a ratio, name validity, and whether a target can be
 * reached.
 */
package com.pribefen.tensuraevolution.core;

import java.util.UUID;

public final class NamingRules {
    private NamingRules() {}

    public static boolean dominates(double player, double target, double ratio) {
        // Targets under 1000 count as 1000, so with ratio 5 a player with 5000 passes against a
        // 200 target; non-finite input fails.
        return Double.isFinite(player) && Double.isFinite(target) && Double.isFinite(ratio)
                && player > 0 && target >= 0 && ratio >= 1 && player / Math.max(1000, target) >= ratio;
    }

    public static boolean validName(String name) {
        return name != null && !name.isBlank() && name.length() <= 64 && name.codePoints().noneMatch(Character::isISOControl);
    }

    public static boolean accessible(UUID player, UUID owner, boolean alive, boolean sameLevel,
                                      double distance, boolean sight) {
        return player != null && (owner == null || owner.equals(player)) && alive && sameLevel && sight
                && Double.isFinite(distance) && distance >= 0 && distance <= 64;
    }
}
