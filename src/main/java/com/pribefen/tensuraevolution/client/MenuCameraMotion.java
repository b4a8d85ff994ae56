package com.pribefen.tensuraevolution.client;

/**
 * Converts raw per-frame deltas into smoothed on-screen menu movement.
 *
 * <p>The state is kept separate from rendering.
 */
public final class MenuCameraMotion {
    private static final double LAG_SECONDS = 0.06;

    private double speed;

    public void reset() {
        speed = 0.0;
    }

    /** Returns how far the menu should move during this frame. */
    public double step(double delta, double dt) {
        // Paused frames or hitches over 0.2 s drop all momentum instead of jumping.
        if (dt <= 0.0 || dt > 0.2) {
            reset();
            return 0.0;
        }
        double target = Math.clamp(delta / dt, -1500.0, 1500.0);
        double response = -Math.expm1(-dt / LAG_SECONDS);
        // Exact distance covered by a first-order lag over dt: target 100, speed 0, dt 0.06 moves
        // 6 − 6·0.632 ≈ 2.2.
        double movement = target * dt + (speed - target) * LAG_SECONDS * response;
        speed += (target - speed) * response;
        if (target == 0.0 && Math.abs(speed) < 0.04) reset();
        return movement;
    }
}
