/*
 * Eases a loop volume toward a requested level, closing 22 percent of the gap when rising and 35
 * percent when falling; 0.05 toward 0.65 gives 0.182. Non-finite input returns 0.
 */
package com.pribefen.tensuraevolution.client;

public final class ElementalLoopEnvelope {
    private ElementalLoopEnvelope() {}

    public static float next(float current, float requested) {
        if (!Float.isFinite(current) || !Float.isFinite(requested)) return 0;
        float target = Math.max(0, requested);
        float response = requested > current ? 0.22F : 0.35F;
        return Math.max(0, current + (target - current) * response);
    }
}
