/*
 * Vortex math: distance and damage-tick tests, tie-broken ordering, and a per-tick velocity blend
 * that pulls entities inward, spins them and lifts them above the center.
 */
package com.pribefen.tensuraevolution.core;

import net.minecraft.world.phys.Vec3;

public final class AirVortex {
    private AirVortex() { }

    public static double horizontalDistance(Vec3 position, Vec3 center) {
        return Math.hypot(position.x - center.x, position.z - center.z);
    }

    /**
     * A range below 1 counts as 1, so visual radius 8 with range 0.5 still gives 8.
     */
    public static double pullRadius(double visualRadius, double range) {
        return visualRadius * Math.max(1, range);
    }

    /**
     * Damage lands only inside the visual radius, and only on ticks divisible by 10.
     */
    public static boolean damagePulse(double distance, double visualRadius, long time) {
        return distance <= visualRadius && time % 10 == 0;
    }

    /**
     * Distances within 0.000001 of each other tie, and the lower id then wins, so the order stays
     * stable.
     */
    public static boolean nearer(double first, int firstId, double second, int secondId) {
        return first < second - 0.000001
                || Math.abs(first - second) <= 0.000001 && firstId < secondId;
    }

    public static Vec3 motion(Vec3 position, Vec3 current, Vec3 center, double damageRadius,
                              double pullRadius, double capacity, double strength) {
        double distance = horizontalDistance(position, center);
        if (distance > pullRadius) {
            return current;
        }
        // The blend peaks at 0.5: capacity 1 with strength 0.6 gives 0.2, and strength 1 returns
        // the current velocity unchanged.
        double blend = 0.5 * Math.clamp(capacity, 0, 1) * (1 - Math.clamp(strength, 0, 1));
        if (blend <= 0) {
            return current;
        }
        Vec3 toCenter = new Vec3(center.x - position.x, 0, center.z - position.z).normalize();
        Vec3 tangent = new Vec3(-toCenter.z, 0, toCenter.x);
        double centered = AirRules.centerFactor(Math.min(distance, damageRadius), damageRadius);
        // Inward speed is capped at 1.8 and at 35% of the distance, so it fades near the axis.
        double inward = Math.min(Math.min(1.8, 0.35 + 0.014 * pullRadius + 0.65 * centered), distance * 0.35);
        double spin = (0.12 + 0.18 * centered) * distance / (distance + Math.max(1, damageRadius * 0.12));
        double targetY = center.y + Math.min(24, Math.max(4, damageRadius * 0.65));
        double rise = Math.clamp((targetY - position.y) * 0.08, -0.5, 0.8);
        Vec3 desired = toCenter.scale(inward).add(tangent.scale(spin)).add(0, rise, 0);
        Vec3 adjusted = current.lerp(desired, blend);
        double horizontalSpeed = Math.hypot(adjusted.x, adjusted.z);
        // Horizontal speed is scaled down to 1.8 while keeping its direction, and vertical speed
        // is clamped separately.
        double limit = horizontalSpeed > 1.8 ? 1.8 / horizontalSpeed : 1;
        return new Vec3(adjusted.x * limit, Math.clamp(adjusted.y, -0.7, 1), adjusted.z * limit);
    }
}
