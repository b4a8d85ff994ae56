package com.pribefen.tensuraevolution.core;

public final class ElementalMovement {
    private static final float FRICTION = 0.6F;
    /**
     * 0.91 × 0.6 = 0.546, so each tick keeps 54.6% of the speed.
     */
    private static final float DRAG = 0.91F * FRICTION;
    private ElementalMovement() {}

    /** Velocidade terminal em solo: aceleração dividida pela fração perdida a cada tick. */
    public static double landSpeed(double tensuraSpeed) {
        float aiSpeed = (float) Math.max(0, tensuraSpeed) * 1.0F;
        // With speed 0.1, the result is 0.1 / 0.454 ≈ 0.22 blocks per tick. A negative speed
        // counts as 0.
        return aiSpeed / (double) (1.0F - DRAG);
    }
}
