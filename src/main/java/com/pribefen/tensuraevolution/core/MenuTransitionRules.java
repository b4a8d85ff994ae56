package com.pribefen.tensuraevolution.core;

public final class MenuTransitionRules {
    private MenuTransitionRules() {}

    /** Suavização de 0 a 1 ao longo de 300 ms. */
    public static float progress(long elapsedNanos) {
        double t = Math.max(0d, Math.min(1d, elapsedNanos / 300_000_000d));
        // Smoothstep curve: at 150 ms t=0.5, which gives 0.5, with zero slope at both ends.
        return (float) (t * t * (3d - 2d * t));
    }
}
