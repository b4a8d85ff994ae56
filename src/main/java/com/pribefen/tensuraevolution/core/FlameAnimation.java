/*
 * Builds an immutable list of flame tongue shapes spread along a vector, each placed, sized,
 * rotated and faded by its index and the given time.
 */
package com.pribefen.tensuraevolution.core;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Samples animated flame tongues along a direction vector.
 */
public final class FlameAnimation {
    private FlameAnimation() {}

    public record Tongue(Vec3 center, double width, double height, double rotation,
                         int alpha, int texture) {}

    public static List<Tongue> sample(Vec3 delta, double time) {
        double length = delta.length();
        // Non-finite input or a vector shorter than 0.01 yields an empty list.
        if (!Double.isFinite(length) || !Double.isFinite(time) || length < 0.01) return List.of();
        length = Math.min(48.0, length);
        Vec3 axis = delta.normalize();
        Vec3 right = axis.cross(new Vec3(0, 1, 0)).normalize();
        // A vertical axis makes the cross product with world up vanish, so the x axis is used
        // instead.
        if (right.lengthSqr() < 0.01) right = new Vec3(1, 0, 0);
        Vec3 upper = right.cross(axis).normalize();

        // Tongue count grows with length within 10 to 72, so length 4 gives ceil(6) raised to 10.
        int count = Math.min(72, Math.max(10, (int)Math.ceil(length * 1.5)));
        ArrayList<Tongue> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            double seed = i * 2.3999632297;
            // Progress drifts with time and wraps into 0 to 1, so tongues scroll along the axis
            // and restart.
            double progress = fract((i + .5) / count + time * .032);
            double spread = .12 + Math.min(2.4, length * .05) * Math.pow(progress, .8);
            double swirl = seed + time * .13 - progress * 4.0;
            Vec3 center = axis.scale(length * progress)
                    .add(right.scale(Math.sin(swirl) * spread * .52))
                    .add(upper.scale(Math.cos(swirl * 1.31) * spread * .45 + progress * .25));

            double beat = .85 + .15 * Math.sin(time * .47 + seed);
            double width = (.24 + Math.min(1.65, length * .04) * Math.sqrt(progress)) * beat;
            double height = width * (1.15 + .25 * Math.sin(seed + time * .2));
            // Alpha ramps up over the first twelfth of progress and down over the last seventh, so
            // progress 0.05 gives 0.6.
            double edgeFade = Math.min(1, progress * 12.0) * Math.min(1, (1 - progress) * 7.0);
            int alpha = (int)(220 * edgeFade);
            // Texture alternates between 0 and 1 by index parity.
            out.add(new Tongue(center, width, height, seed + time * .04, alpha, i & 1));
        }
        return List.copyOf(out);
    }

    private static double fract(double value) { return value - Math.floor(value); }
}
