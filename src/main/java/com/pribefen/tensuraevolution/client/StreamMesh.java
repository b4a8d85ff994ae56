/*
 * Builds stream geometry for three elements from an origin-relative delta vector: water as a
 * rippling tube with drifting streaks, fire as a spray of widening flame tongues, and lightning as
 * jittering bolt segments with side branches. Each public method first builds a Frame from the
 * delta and draws nothing when it is null. All geometry is then placed in that frame's local
 * coordinates and emitted as quads through ElementalMesh.quad against the pose's top entry.
 */
package com.pribefen.tensuraevolution.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

public final class StreamMesh {
    private static final int LIGHT = 0xf000f0;
    /**
     * Orthonormal basis along the stream; at(distance, x, y) maps a local point to an offset from
     * the pose origin, with x along side and y along up, and length is the drawn length after
     * capping.
     */
    private record Frame(Vec3 forward, Vec3 side, Vec3 up, double length) {Vec3 at(double distance, double x, double y) { return forward.scale(distance).add(side.scale(x)).add(up.scale(y)); }}

    /**
     * Returns null for a non-finite age or delta length, or a delta shorter than .01, so callers
     * skip drawing. The helper axis switches to +X when the direction is within about 18 degrees
     * of vertical (|y| > .95), keeping the cross product away from zero; length is capped at 48,
     * so a 60-long delta draws only 48.
     */
    private static Frame frame(Vec3 delta, double age) {
        double length = delta.length();
        if (!Double.isFinite(length) || !Double.isFinite(age) || length < .01) return null;
        Vec3 forward = delta.normalize();
        Vec3 side = forward.cross(Math.abs(forward.y) > .95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        return new Frame(forward, side, side.cross(forward).normalize(), Math.min(48, length));
    }

    /**
     * Draws the segment a to b as two crossed quads, one widened along side and one along up, each
     * reaching width on both sides of the line, so a thin strand still shows when seen edge-on to
     * one of them.
     */
    private static void ribbon(VertexConsumer v, PoseStack pose, Vec3 a, Vec3 b, Vec3 side, Vec3 up, double width, int color, int alpha) {
        for (Vec3 axis : new Vec3[]{side, up}) {
            Vec3 edge = axis.scale(width);
            ElementalMesh.quad(v, pose.last(), a.subtract(edge), b.subtract(edge), b.add(edge), a.add(edge), color, alpha, LIGHT);
        }
    }

    /**
     * Radius grows from .11 by .018 per unit of distance until the growth caps at .48 (near
     * distance 26.7), then a travelling sine scales it by up to 12% either way; at distance 10 the
     * base is .29.
     */
    private static double waterRadius(double distance, double age) {
        return (.11 + Math.min(.48, distance * .018)) * (1 + .12 * Math.sin(distance * 2.2 - age * .7));
    }

    public static void water(VertexConsumer v, PoseStack pose, Vec3 delta, double age, boolean core) {
        Frame f = frame(delta, age); if (f == null) return;
        // One ring per half unit of length, clamped to 4..64: a 10-long stream gets 20 rings, a
        // 1-long stream still gets 4.
        int rings = Math.min(64, Math.max(4, (int) Math.ceil(f.length * 2)));
        int sides = 12;
        for (int n = 0; n < rings; n++) {
            double d = f.length * n / rings, e = f.length * (n + 1) / rings;
            // The non-core pass is a 22% wider translucent sheath around the same rings.
            double r = waterRadius(d, age) * (core ? 1 : 1.22), r2 = waterRadius(e, age) * (core ? 1 : 1.22);
            for (int face = 0; face < sides; face++) {
                double a = face * Math.PI * 2 / sides, b = (face + 1) * Math.PI * 2 / sides;
                // shade swings from -30 to 30, so the core colour runs from red 35, green 125 to
                // red 95, green 185, with blue fixed at 245.
                int shade = (int) (30 * Math.sin(a * 3 + d * .9 - age * .6));
                int color = (65 + shade) << 16 | (155 + shade) << 8 | 245;
                // Each corner's wobble factor depends only on its own angle and distance, so
                // neighbouring faces and rings compute identical shared corners and the wavy
                // surface stays closed.
                double wa = 1 + .07 * Math.sin(a * 3 + d * 2 - age * .5), wb = 1 + .07 * Math.sin(b * 3 + d * 2 - age * .5);
                double wc = 1 + .07 * Math.sin(a * 3 + e * 2 - age * .5), wd = 1 + .07 * Math.sin(b * 3 + e * 2 - age * .5);
                ElementalMesh.quad(v, pose.last(), f.at(d, Math.cos(a) * r * wa, Math.sin(a) * r * wa), f.at(e, Math.cos(a) * r2 * wc, Math.sin(a) * r2 * wc), f.at(e, Math.cos(b) * r2 * wd, Math.sin(b) * r2 * wd), f.at(d, Math.cos(b) * r * wb, Math.sin(b) * r * wb), core ? color : 0xa1edff, core ? 255 : 80, LIGHT);
            }
        }
        // End caps and streaks are drawn only on the core pass.
        if (!core) return;
        for (double d : new double[]{0, f.length}) for (int face = 0; face < sides; face++) {
            double a = face * Math.PI * 2 / sides, b = (face + 1) * Math.PI * 2 / sides, r = waterRadius(d, age);
            Vec3 center = f.at(d, 0, 0);
            // Repeating center as first and last vertex makes each quad a pie-slice triangle,
            // closing the tube at the origin and at the capped length.
            ElementalMesh.quad(v, pose.last(), center, f.at(d, Math.cos(a) * r, Math.sin(a) * r), f.at(d, Math.cos(b) * r, Math.sin(b) * r), center, 0xa7eaff, 255, LIGHT);
        }
        for (int n = 0; n < 32; n++) {
            // t is an evenly spaced slot shifted by age and wrapped into [0,1), so the 32 streaks
            // keep sliding toward the far end and reappear at the origin.
            double t = ((n + .5) / 32 + age * .038) % 1, d = f.length * t;
            // n % 3 places streaks in three shells at 1.08, 1.48 and 1.88 times the tube radius.
            double angle = n * 2.39996 + age * .07, radius = waterRadius(d, age) * (1.08 + .80 * (n % 3) / 2);
            Vec3 a = f.at(d, Math.cos(angle) * radius, Math.sin(angle) * radius);
            // Streak length is clipped to the remaining distance so no streak passes the tube's
            // end.
            Vec3 b = a.add(f.forward.scale(Math.min(.3 + (n % 3) * .12, f.length - d)));
            ribbon(v, pose, a, b, f.side, f.up, .012 + .014 * t, n % 3 == 0 ? 0xf3ffff : 0xb9f2ff, 255);
        }
    }

    public static void fire(VertexConsumer v, PoseStack pose, Vec3 delta, double age, boolean core) {
        Frame f = frame(delta, age); if (f == null) return;
        for (int n = 0; n < 64; n++) {
            // Same wrapped-slot scheme as the water streaks, with 64 tongues moving at a different
            // rate.
            double t = ((n + .5) / 64 + age * .032) % 1, d = f.length * t;
            // The cloud widens with t by up to 1.6 at the far end; the .65 and .50 factors and the
            // 1.3 angle multiplier below make it an uneven ellipse.
            double angle = n * 2.39996 + age * .1, spread = .08 + Math.min(1.6, f.length * .035) * t;
            Vec3 a = f.at(d, Math.cos(angle) * spread * .65, Math.sin(angle * 1.3) * spread * .50);
            // Tongues lengthen from .30 to 1.40 along the stream but are clipped to end at the
            // capped length.
            double length = Math.min(.30 + 1.1 * t, f.length - d);
            Vec3 tip = a.add(f.forward.scale(length)).add(f.up.scale(.10 * t));
            // Width grows from .045 at the origin to .275 at the end; the non-core pass is 2.2
            // times wider at alpha 45.
            double width = (.045 + .230 * t) * (core ? 1 : 2.2);
            ribbon(v, pose, a, tip, f.side, f.up, width, core ? (n % 3 == 0 ? 0xffed9c : 0xff8b21) : 0xff5c12, core ? 255 : 45);
        }
    }

    public static void lightning(VertexConsumer v, PoseStack pose, Vec3 delta, double age, boolean hands, boolean core) {
        Frame f = frame(delta, age); if (f == null) return;
        // One and a half segments per unit of length, clamped to 8..64.
        int segments = Math.min(64, Math.max(8, (int) Math.ceil(f.length * 1.5)));
        int lanes = hands ? 2 : 1;
        // phase changes only every 1.8 units of age, so the bolt shape holds still and then jumps
        // to a new one.
        double phase = Math.floor(age / 1.8);
        for (int lane = 0; lane < lanes; lane++) {
            Vec3 previous = f.at(0, -.6 * lane, 0);
            for (int n = 1; n <= segments; n++) {
                // The sine envelope is zero at t = 1, pinning the bolt's far end to the target.
                double t = (double) n / segments, envelope = Math.sin(t * Math.PI);
                double seed = n * 14.7 + phase * 3.1 + lane * 31;
                // The second lane starts .6 toward negative side and its offset shrinks with (1 -
                // t), so both lanes meet at the far end.
                Vec3 next = f.at(f.length * t, Math.sin(seed) * envelope * .75 - .6 * lane * (1 - t), Math.sin(seed * 1.71 + phase) * envelope * .75);
                ribbon(v, pose, previous, next, f.side, f.up, core ? .06 : .22, core ? 0xecffff : 0x68acff, core ? 255 : 90);
                // Every fourth segment grows a branch rising .7 along up and pushed sideways by up
                // to 1.5.
                if (n % 4 == 0) {
                    Vec3 tip = next.add(f.side.scale(Math.sin(seed) * 1.5)).add(f.up.scale(.7));
                    ribbon(v, pose, next, tip, f.side, f.up, core ? .025 : .10, core ? 0x99eaff : 0x3994ee, core ? 255 : 55);
                }
                previous = next;
            }
        }
    }

    private StreamMesh() {}
}
