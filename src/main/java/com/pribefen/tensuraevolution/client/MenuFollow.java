package com.pribefen.tensuraevolution.client;

import net.minecraft.util.Mth;

/**
 * Critically damped follow-through for the whole menu.
 *
 * <p>Camera turn and tilt rates define the target; two second-order axes ease towards it without
 * overshooting, so the panel drifts against the motion direction and settles smoothly. The
 * resulting frame is clamped to the viewport.
 */
final class MenuFollow {
    private final Axis horizontal = new Axis();
    private final Axis vertical = new Axis();
    private long last;
    private float yaw, pitch;

    private static final class Axis {
        private double position, velocity;

        void advance(double target, double seconds) {
            // Critically damped spring: reacts quickly without overshoot.
            final double rate = 20.0;
            // Closed-form critically damped step with the target held for the step; exact for any
            // dt, so long frames cannot overshoot.
            double decay = Math.exp(-rate * seconds);
            double error = position - target;
            double slope = velocity + rate * error;
            position = target + (error + slope * seconds) * decay;
            velocity = (velocity - rate * slope * seconds) * decay;
        }

        void clear() {
            position = velocity = 0.0;
        }
    }

    void reset() {
        last = 0L;
        horizontal.clear();
        vertical.clear();
    }

    void update(float newYaw, float newPitch, long now, boolean steady) {
        double dt = (now - last) * 1e-9;
        // No earlier sample, a clock running backwards or a gap over 0.25 s restarts the follow
        // from rest.
        if (last == 0L || dt < 0.0 || dt > 0.25) reset();
        else if (steady) horizontal.velocity = vertical.velocity = 0.0;
        else if (dt > 0.0) {
            // Wrapping keeps a turn across ±180° from showing up as a huge rate.
            double turn = Mth.wrapDegrees(newYaw - yaw) / dt;
            double tilt = (newPitch - pitch) / dt;
            // tanh caps the target at 1.2% of the short side (0.8% vertically), pointing against
            // the turn; 110°/s gives −0.012·0.76 ≈ −0.0091.
            horizontal.advance(-0.012 * Math.tanh(turn / 110.0), dt);
            vertical.advance(-0.008 * Math.tanh(tilt / 100.0), dt);
        }
        last = now;
        yaw = newYaw;
        pitch = newPitch;
    }

    AirMenu.Frame apply(AirMenu.Frame base, int w, int h) {
        double shortSide = Math.min(w, h);
        double dx = horizontal.position * shortSide;
        double dy = vertical.position * shortSide;
        // An offset under 0.001 px returns the base frame unchanged.
        if (Math.abs(dx) + Math.abs(dy) < 1e-3) return base;
        // Keeps the scaled frame inside the viewport: x within 0..w·(1 − scale).
        return new AirMenu.Frame(Math.clamp(base.x() + dx, 0.0, w * (1.0 - base.scale())),
                Math.clamp(base.y() + dy, 0.0, h * (1.0 - base.scale())), base.scale());
    }
}
