package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.ElementalEffects;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Pure, deterministic particle layout so every delta has predictable count and orientation. */
public final class ElementalParticlePlan {
    public record Sample(Vec3 position, Vec3 velocity, int flavor) {}

    public static List<Sample> stream(int element, Vec3 delta, long age) {
        double length = delta.length();
        // A near-zero or non-finite delta yields an empty list, because normalizing it would not
        // give a usable direction.
        if (!Double.isFinite(length) || length < .01) return List.of();
        // Capping the length at the stream's range limits how far the samples spread along it.
        length = Math.min(ElementalEffects.STREAM_RANGE, length);
        Vec3 dir = delta.normalize();
        // The reference axis switches to X when the direction is nearly vertical, so the cross
        // product cannot collapse to zero.
        Vec3 ref = Math.abs(dir.y) > .95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 right = dir.cross(ref).normalize();
        Vec3 up = right.cross(dir).normalize();
        // Element 2 and all unlisted elements share the same count of 18.
        int n = element == 0 ? 36 : element == 1 ? 28 : element == 2 ? 18 : 18;
        ArrayList<Sample> result = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Evenly spaced positions scroll along the stream with age; angles follow a golden-angle spiral.
            double position = ((i + .5) / n + ((age % 997) * .071)) % 1.0;
            double angle = i * 2.39996 + age * .37;
            double radius = element == 0 ? .05 + position * position * 1.5 :
                element == 1 ? .03 + position * .55 : element == 2 ? .1 + position * .65 :
                .04 + position * .65;
            Vec3 radial = right.scale(Math.cos(angle) * radius).add(up.scale(Math.sin(angle) * radius * .6));
            Vec3 point = dir.scale(length * position).add(radial);
            Vec3 velocity = dir.scale(element == 0 ? .35 : element == 1 ? .65 : element == 2 ? .5 : .1);
            // Element-specific drift on top of the forward stream.
            if (element == 0) velocity = velocity.add(radial.scale(.07)).add(0, .025 + position * .035, 0);
            else if (element == 1) velocity = velocity.add(radial.scale(.12)).add(0, -.01 * position, 0);
            else if (element == 2) velocity = velocity.add(right.scale(-Math.sin(angle) * .12)).add(up.scale(Math.cos(angle) * .12));
            // Every eighth fire sample gets flavor 5, every third element-1 sample gets flavor 6,
            // and all others use the element id.
            int flavor = element == 0 && i % 8 == 0 ? 5 : element == 1 && i % 3 == 0 ? 6 : element;
            result.add(new Sample(point, velocity, flavor));
        }
        // The result is returned as an unmodifiable copy.
        return List.copyOf(result);
    }

    private ElementalParticlePlan() {}
}
