/*
 * Weights five level bands, clipped to the requested range, then draws uniformly inside the chosen
 * band.
 */
package com.pribefen.tensuraevolution.core;

import net.minecraft.util.RandomSource;

/** Rolls a spawn level from weighted level bands. */
public final class MobSpawnRules {
    private static final int[] LOWER = {1, 21, 41, 61, 81};
    private static final int[] UPPER = {20, 40, 60, 80, Integer.MAX_VALUE};
    private static final int[] WEIGHTS = {39, 30, 20, 10, 1};

    private MobSpawnRules() {
    }

    /**
     * Bounds are reordered and raised to at least 1. Example: range 15..30 keeps bands 1-20 and
     * 21-40, total 69; ticket 50 passes the 39 of the first band, leaving 11, and draws 21..30
     * uniformly.
     */
    public static int roll(RandomSource random, int minimum, int maximum) {
        int min = Math.max(1, Math.min(minimum, maximum));
        int max = Math.max(min, Math.max(minimum, maximum));
        int total = 0;
        for (int i = 0; i < WEIGHTS.length; i++) {
            if (Math.max(min, LOWER[i]) <= Math.min(max, UPPER[i])) {
                total += WEIGHTS[i];
            }
        }
        int ticket = random.nextInt(total);
        for (int i = 0; i < WEIGHTS.length; i++) {
            int low = Math.max(min, LOWER[i]);
            int high = Math.min(max, UPPER[i]);
            if (low <= high) {
                if (ticket < WEIGHTS[i]) {
                    return low + random.nextInt(high - low + 1);
                }
                ticket -= WEIGHTS[i];
            }
        }
        throw new IllegalStateException("No eligible mob spawn level band");
    }
}
