/*
 * Builds lightning geometry as jagged polylines: body and hand arcs become crossed-quad ribbons in
 * the pose's space, and peripheral arcs go as 2D strokes to a callback. Motion is stepped: each
 * method seeds its noise with frame = floor(age / 3), so an arc holds still for 3 age units and
 * then jumps to a new shape. The core flag picks a thin, opaque, bright line or a wide,
 * translucent glow.
 */
package com.pribefen.tensuraevolution.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.phys.Vec3;

/**
 * Conduction field: body arcs, hand arcs, and peripheral branching.
 */
public final class ConductionAuraMesh {
    private ConductionAuraMesh() {
    }

    private static double noise(double seed) {
        // Deterministic in the seed and bounded to [-1, 1] as a product of sine and cosine.
        return Math.sin(seed * 127.1 + 311.7) * Math.cos(seed * 43.7 + 17.1);
    }

    private static void ribbon(VertexConsumer v, PoseStack p, Vec3 a, Vec3 b, double width, int color, int alpha) {
        Vec3 d = b.subtract(a).normalize();
        // The helper axis switches to X when the segment is nearly vertical, which keeps the cross
        // product from collapsing.
        Vec3 side = d.cross(Math.abs(d.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize().scale(width);
        Vec3 up = d.cross(side).normalize().scale(width);
        // Two perpendicular quads keep the ribbon visible from any angle.
        for (Vec3 edge : new Vec3[]{side, up}) {
            ElementalMesh.quad(v, p.last(), a.subtract(edge), b.subtract(edge), b.add(edge), a.add(edge), color, alpha, LightTexture.FULL_BRIGHT);
        }
    }

    private static void bolt(VertexConsumer v, PoseStack p, Vec3 a, Vec3 b, double scale, boolean core) {
        // Core: width 0.009 * scale, near-white, opaque; glow: width 0.035 * scale, blue, alpha
        // 85.
        ribbon(v, p, a, b, (core ? .009 : .035) * scale, core ? 0xecffff : 0x51cfff, core ? 255 : 85);
    }

    public static void body(VertexConsumer v, PoseStack p, double width, double height, double age) {
        body(v, p, width, height, age, true);
    }

    public static void body(VertexConsumer v, PoseStack p, double width, double height, double age, boolean core) {
        // Non-finite or non-positive sizes draw nothing.
        if (!Double.isFinite(age) || !Double.isFinite(width) || !Double.isFinite(height) || width <= 0 || height <= 0) return;
        double frame = Math.floor(age / 3.0);
        double radius = width * 0.55 + 0.1;
        // Nine lanes spaced about 2.4 radians apart drift 0.07 radians per frame and start at 0,
        // 0.33 and 0.66 of the height.
        for (int lane = 0; lane < 9; lane++) {
            double a = lane * 2.39996 + frame * .07;
            double start = lane % 3 * height * .33 + Math.sin(age * .9 + lane) * .008;
            Vec3 previous = new Vec3(Math.cos(a) * radius, start, Math.sin(a) * radius);
            for (int n = 1; n <= 5; n++) {
                double seed = frame * 17 + lane * 31 + n * 7;
                double t = n / 5.0;
                // Even steps swing out and odd steps swing in; width 0.6 gives scale 1, radius
                // 0.43, and steps at 0.57 and 0.39.
                double r = radius + (n % 2 == 0 ? .14 : -.04) * width / .6;
                Vec3 next = new Vec3(Math.cos(a) * r + noise(seed) * .08,
                        start + t * height * .35,
                        Math.sin(a) * r + noise(seed + 5) * .08);
                bolt(v, p, previous, next, width / .6, core);
                // The third step adds a short branch pointing outward and up.
                if (n == 3) {
                    Vec3 fork = next.add(Math.cos(a) * .16, height * .06, Math.sin(a) * .16);
                    bolt(v, p, next, fork, .65, core);
                }
                previous = next;
            }
        }
    }

    public static void hand(VertexConsumer v, PoseStack p, double age, int side) {
        hand(v, p, age, side, true);
    }

    public static void hand(VertexConsumer v, PoseStack p, double age, int side, boolean core) {
        // side must be -1 or 1, and it mirrors x between the two hands.
        if (!Double.isFinite(age) || (side != -1 && side != 1)) return;
        double frame = Math.floor(age / 3.0);
        for (int lane = 0; lane < 2; lane++) {
            Vec3 previous = new Vec3(side * (lane == 0 ? -.08 : .12), -.14 + lane * .1, -.06);
            for (int n = 1; n <= 5; n++) {
                Vec3 next = new Vec3(side * ((lane == 0 ? -.08 : .12) + (n % 2 == 0 ? .035 : -.035) + noise(frame + n + lane * 5) * .015), -.14 + lane * .1 + n * .06, -.06 + noise(frame + n * 7) * .03);
                bolt(v, p, previous, next, .32, core);
                previous = next;
            }
        }
    }

    @FunctionalInterface
    public interface Stroke {
        /**
         * Receives one segment's endpoints and width, with the alpha in the color's high byte.
         */
        void line(double x1, double y1, double x2, double y2, double width, int color);
    }

    public static void peripheral(Stroke sink, double age) {
        if (!Double.isFinite(age)) return;
        double frame = Math.floor(age / 3.0);
        for (int side = 0; side < 2; side++) {
            double x = .032, y = .64;
            for (int n = 1; n <= 5; n++) {
                double nx = .032 + (n % 2 == 0 ? .008 : -.008) + noise(frame + n * 7 + side * 5) * .004;
                double ny = .64 + n * .022;
                // Side 1 mirrors x across 0.5 with 1 - x, and each segment is drawn wide and
                // faint, then thin and bright.
                sink.line(side == 0 ? x : 1 - x, y, side == 0 ? nx : 1 - nx, ny, .0018, 0x4443cfff);
                sink.line(side == 0 ? x : 1 - x, y, side == 0 ? nx : 1 - nx, ny, .00045, 0xbbefffff);
                x = nx; y = ny;
            }
        }
    }
}
