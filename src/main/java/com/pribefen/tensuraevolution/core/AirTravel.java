/*
 * Moves a point along a flattened look direction at a fixed speed with a sideways sine sway. It
 * also eases the point's height toward the ground within bounds.
 */
package com.pribefen.tensuraevolution.core;

import net.minecraft.world.phys.Vec3;

public final class AirTravel {
    public static final double SPEED = 0.16;

    private AirTravel() {}
    public static Vec3 heading(Vec3 look) {
        Vec3 h = new Vec3(look.x, 0, look.z).normalize();
        // A look straight up or down flattens to a near-zero vector. In that case the heading
        // falls back to +z.
        return h.lengthSqr() < 0.1 ? new Vec3(0, 0, 1) : h;
    }

    public static Vec3 step(Vec3 center, Vec3 heading, long tick) {
        Vec3 side = new Vec3(-heading.z, 0, heading.x);
        // The sway amplitude is 0.032 blocks per step, with a period of about 251 ticks. The tick
        // is reduced modulo 100000 to keep the sine argument small.
        double roll = Math.sin((tick % 100_000L) * 0.025) * SPEED * 0.2;
        return center.add(heading.scale(SPEED)).add(side.scale(roll));
    }

    public static Vec3 followGround(Vec3 current, Vec3 next, double ground,
                                     double min, double max) {
        // Height moves at most 0.4 toward the ground per call and is then clamped to [min, max].
        double y = Math.clamp(current.y + Math.clamp(ground - current.y, -0.4, 0.4), min, max);
        return new Vec3(next.x, y, next.z);
    }
}
