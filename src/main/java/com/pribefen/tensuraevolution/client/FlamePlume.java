/*
 * Draws an animated flame jet as camera-facing textured quads, running from a cast's origin along
 * a delta vector. render and the public draw both lead into the private draw, which works out the
 * plume's progress from the cast's start and stop times. front gives how far the flame head has
 * travelled as a fraction of length, and cutoff gives how much of the tail has burned away since
 * release. Two scrolling lanes of tiles, drifting wisps, a surface splash, gathering motes and an
 * origin glow all go through tile, which picks a 16-pixel atlas frame and writes one quad.
 */
package com.pribefen.tensuraevolution.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** Animated two-lane flame plume with wisps, a surface splash and a glow at the origin. */
final class FlamePlume {
    /**
     * The texture is laid out as 4 columns by 3 rows of 16-pixel frames, which matches the 64 and
     * 48 divisors in tile.
     */
    private static final ResourceLocation ATLAS = ResourceLocation.parse("tensurarpg:textures/effect/flame_plume.png");
    /**
     * Full-bright light, so the flame ignores world lighting.
     */
    private static final int LIGHT = LightTexture.FULL_BRIGHT;

    private FlamePlume() {
    }

    /**
     * Head fraction starts with a lead of 0.12 time units and advances 12 length units per time
     * unit. For example, with length 12, age 0 gives 0.12, age 0.38 gives 0.6, and the head is
     * full from age 0.88. The 0.015 floor matches draw's minimum length and keeps the divisor
     * above zero.
     */
    static double front(double age, double length) {
        return Math.clamp((age + 0.12D) * 12.0D / Math.max(0.015D, length), 0.0D, 1.0D);
    }

    /**
     * Tail fraction after release is 0 while burning, 0.5 at release 4.5, and fully burned at 9; a
     * negative release clamps to 0.
     */
    static double cutoff(double release) {
        return Math.clamp(release / 9.0D, 0.0D, 1.0D);
    }

    /**
     * Draws into the translucent buffer for ATLAS with accentsOnly set, so both lanes are skipped
     * and only wisps, splash, motes and glow are emitted.
     */
    static void render(FlameCast cast, Vec3 delta, double now, Vec3 right, Vec3 up, PoseStack pose,
            MultiBufferSource buffers) {
        draw(cast, delta, now, right, up, pose,
                buffers.getBuffer(RenderType.entityTranslucent(ATLAS, false)), true);
    }

    /**
     * Draws the full plume, including both lanes, into a vertex consumer supplied by the caller.
     */
    static void draw(FlameCast cast, Vec3 delta, double now, Vec3 right, Vec3 up, PoseStack pose,
            VertexConsumer vertices) {
        draw(cast, delta, now, right, up, pose, vertices, false);
    }

    private static void draw(FlameCast cast, Vec3 delta, double now, Vec3 right, Vec3 up, PoseStack pose,
            VertexConsumer vertices, boolean accentsOnly) {
        double length = delta.length();
        // A too-short or non-finite delta draws nothing, which also keeps normalize away from a
        // near-zero length.
        if (length < 0.015D || !Double.isFinite(length)) return;
        Vec3 axis = delta.normalize();
        // Builds a frame perpendicular to axis. A near-vertical axis is crossed with x instead of
        // y, because crossing near-parallel vectors gives an almost zero vector.
        Vec3 side = axis.cross(Math.abs(axis.y) > 0.94D ? new Vec3(1,0,0) : new Vec3(0,1,0)).normalize();
        Vec3 lift = side.cross(axis).normalize();
        double age = now - cast.started;
        // Release stays 0 while stopped is negative, meaning the cast is still burning.
        double release = cast.stopped < 0L ? 0.0D : now - cast.stopped;
        double trailing = cutoff(release);
        double head = front(age, length);
        double phase = age + cast.seed;
        PoseStack.Pose matrix = pose.last();
        // Projects axis onto the camera's right/up plane. longAxis is the jet's on-screen
        // direction and crossAxis is its on-screen perpendicular, so tiles stretch along the plume
        // as seen; a jet pointing at the camera (projected under 1e-3) falls back to up and right.
        double px = axis.dot(right), py = axis.dot(up), projected = Math.hypot(px, py);
        Vec3 longAxis = projected < 1.0E-3D ? up : right.scale(px / projected).add(up.scale(py / projected));
        Vec3 crossAxis = projected < 1.0E-3D ? right : up.scale(px / projected)
                .subtract(right.scale(py / projected));
        // Roughly one slice per 0.8 length units, kept between 7 and 62; length 20 gives ceil(25)
        // = 25.
        int slices = Math.clamp((int) Math.ceil(length * 1.25D), 7, 62);

        for (int lane = 0; !accentsOnly && lane < 2; lane++) {
            for (int n = 0; n < slices; n++) {
                // Each slice scrolls with phase and wraps into [0,1), with lane 0 moving at 0.43
                // and lane 1 at 0.31. Offsets of 0.25 and 0.75 of a slice keep the two lanes
                // staggered.
                double moving = (n + (lane + 0.5D) / 2.0D + phase * (lane == 0 ? 0.43D : 0.31D)) / slices;
                double t = moving - Math.floor(moving);
                // Only the part between the burned tail and the advancing head is drawn.
                if (t >= head || t < trailing) continue;
                double d = t * length;
                // Width grows with distance and caps at 1.85; d = 10 gives 0.09 + 0.48 = 0.57.
                double spread = Math.min(0.090D + d * 0.048D, 1.85D);
                double wave = d * 0.61D - phase * 0.24D + lane * 3.4D;
                double pulse = 0.83D + 0.17D * Math.sin(wave * 1.7D);
                Vec3 center = axis.scale(d).add(side.scale(spread * (0.52D * Math.sin(wave)
                        + 0.21D * Math.sin(wave * 2.1D))));
                center = center.add(lift.scale(spread * 0.53D * Math.cos(wave * 0.94D + lane)))
                        .add(0.0D, spread * (0.13D + 0.55D * trailing), 0.0D);
                double radius = spread * (lane == 0 ? 0.73D : 1.03D) * pulse;
                // Shorten tiles near the head and the origin so they stay inside the plume;
                // the width shrinks with the square root of that cut.
                double intended = radius + projected * (0.48D + Math.min(0.83D, d * 0.050D));
                double longitudinal = Math.min(intended, Math.min(d, head * length - d) / Math.max(projected, 0.01D));
                if (longitudinal < 0.012D) continue;
                radius *= Math.sqrt(longitudinal / intended);
                // Without a surface hit, the free tip frays: alpha falls to zero over the last
                // 0.035 to 0.145 of the length, and that band breathes with phase.
                double fray = cast.normal == null ? Math.clamp((1.0D - t)
                        / (0.090D + 0.055D * Math.sin(phase * 0.19D + lane)), 0.0D, 1.0D) : 1.0D;
                int row = lane == 0 ? 0 : 1;
                // Frame cycles through atlas columns 0 to 3 over time and differs per slice and
                // lane.
                int frame = ((int) Math.floor(phase * 0.43D) + n + lane) & 3;
                // Lane 0 near the origin (t below 0.28) is tinted warmer. Release fades blue
                // faster than green, so a dying flame reddens; at trailing 1, green is 137 and
                // blue is 53.
                int green = (int) ((lane == 0 && t < 0.28D ? 0xF2 : 0xFF) * (1.0D - 0.46D * trailing));
                int blue = (int) ((lane == 0 && t < 0.28D ? 0xBF : 0xFF) * (1.0D - 0.79D * trailing));
                int color = (0xFF << 16) | (green << 8) | blue;
                // The last factor fades tiles within about one slice of the head; with 25 slices
                // and head minus t of 0.02, it gives 0.64.
                int alpha = (int) ((lane == 0 ? 248 : 214) * (1.0D - trailing) * fray
                        * Math.min(1.0D, (head - t) * slices + 0.14D));
                tile(vertices, matrix, center, longAxis.scale(longitudinal), crossAxis.scale(radius),
                        row, frame, color, alpha);
            }
        }

        // One wisp per three slices, between 3 and 16.
        int wisps = Math.min(16, Math.max(3, slices / 3));
        for (int i = 0; i < wisps; i++) {
            // A golden-ratio offset staggers wisp lifetimes. Each wisp owns the band from i/wisps
            // to (i+0.92)/wisps and rises through it as life goes from 0 to 1.
            double cycle = phase * 0.053D + i * 0.61803398875D;
            double life = cycle - Math.floor(cycle);
            double t = (i + 0.12D + 0.80D * life) / wisps;
            if (t >= head || t < trailing) continue;
            double d = t * length;
            double liftAmount = (0.060D + 0.056D * d) * life;
            // spin jumps whenever floor(cycle) increments, so a reborn wisp appears at a new
            // angle.
            double spin = i * 2.39996D + Math.floor(cycle) * 1.73D;
            Vec3 center = axis.scale(d).add(side.scale(Math.sin(spin) * liftAmount))
                    .add(lift.scale(Math.cos(spin) * liftAmount)).add(0.0D, liftAmount * 0.64D, 0.0D);
            // Reach is limited by the distance to the nearer end, and the wisp is skipped when
            // that is not positive.
            double reach = Math.min(0.17D + 0.52D * t, Math.min(d, head * length - d));
            if (reach <= 0.0D) continue;
            // Flicker is zero at birth and death and peaks mid-life, scaling both width and alpha.
            double flicker = Math.sin(Math.PI * life);
            Vec3 along = longAxis.scale(reach * (0.46D + projected)).add(up.scale(liftAmount * 0.18D));
            Vec3 narrow = crossAxis.scale((0.045D + 0.17D * t) * flicker);
            tile(vertices, matrix, center, along, narrow, 0,
                    (i + (int) (phase * 0.53D)) & 3,
                    life < 0.55D ? 0xFFDD88 : 0xFF9C51,
                    (int) (215.0D * flicker * (1.0D - trailing)));
        }

        // The splash needs a hit surface, a head that has fully arrived, and less than 60 percent
        // of the tail burned away.
        if (cast.normal != null && head == 1.0D && trailing < 0.6D && cast.surfacePoint != null) {
            // After stopping, the frame origin is used; otherwise the last drawn origin is used
            // when present.
            Vec3 origin = cast.stopped >= 0L ? cast.frame.origin() : cast.lastDrawn != null
                    ? cast.lastDrawn.origin() : cast.frame.origin();
            Vec3 hit = cast.surfacePoint.subtract(origin);
            // The splash is drawn only when the hit point lies within 0.6 of the plume end, so a
            // point far from the current tip is ignored.
            if (hit.distanceToSqr(delta) < 0.36D) {
                Vec3 normal = cast.normal;
                Vec3 tangent = normal.cross(Math.abs(normal.y) > 0.90D
                        ? new Vec3(1,0,0) : new Vec3(0,1,0)).normalize();
                Vec3 other = normal.cross(tangent);
                double radius = Math.min(0.72D, 0.16D + length * 0.035D);
                for (int i = 0; i < 7; i++) {
                    double angle = i * Math.PI * 2.0D / 7.0D + 0.21D * Math.sin(phase * 0.30D + i);
                    Vec3 out = tangent.scale(Math.cos(angle)).add(other.scale(Math.sin(angle)));
                    double roll = 0.68D + 0.22D * Math.sin(phase * 0.53D + i * 2.3D);
                    // Lifts each tile 0.035 off the surface plus 0.001 per tile, so the seven
                    // overlapping tiles never share one plane.
                    Vec3 center = hit.add(normal.scale(0.035D + i * 0.001D)).add(out.scale(radius * roll));
                    tile(vertices, matrix, center, out.scale(radius * roll),
                            normal.cross(out).scale(radius * 0.34D), 0,
                            ((int) (phase * 0.45D) + i) & 3, 0xFFCF8C,
                            (int) (201.0D * (1.0D - trailing)));
                }
            }
        }
        // During the first 4 time units of burning, five motes circle the origin and spiral inward
        // as gather falls from 1 to 0.
        if (release <= 0.0D && age < 4.0D) {
            double gather = 1.0D - Math.clamp(age / 4.0D, 0.0D, 1.0D);
            for (int i = 0; i < 5; i++) {
                double theta = phase * 0.32D + i * 2.0D * Math.PI / 5.0D;
                Vec3 p = axis.scale(0.06D).add(side.scale(Math.cos(theta) * 0.29D * gather))
                        .add(lift.scale(Math.sin(theta) * 0.29D * gather));
                tile(vertices, matrix, p, right.scale(0.045D + 0.025D * gather),
                        up.scale(0.045D + 0.025D * gather), 2, i & 3, 0xFFECC0, (int) (235.0D * gather));
            }
        }
        if (release <= 0.0D) {
            // Glow radius pulses between 0.075 and 0.145, capped at 0.26 of the length for short
            // jets.
            double r = Math.min(length * 0.26D, 0.110D + 0.035D * Math.sin(phase * 0.70D));
            tile(vertices, matrix, axis.scale(Math.min(0.12D, length * 0.40D)), right.scale(r),
                    up.scale(r), 2, (int) phase & 3, 0xFFEDB0, 240);
        }
    }

    private static void tile(VertexConsumer v, PoseStack.Pose pose, Vec3 center, Vec3 x, Vec3 y,
            int row, int column, int rgb, int alpha) {
        // Tiles with no alpha write no vertices.
        if (alpha <= 0) return;
        // A half-texel inset keeps sampling inside the chosen 16-pixel frame, so neighbouring
        // frames do not bleed in.
        float u0 = (column * 16 + 0.5F) / 64.0F;
        float u1 = (column * 16 + 15.5F) / 64.0F;
        float v0 = (row * 16 + 0.5F) / 48.0F;
        float v1 = (row * 16 + 15.5F) / 48.0F;
        // x and y are half-extents; corners a, b, c and d go around the center in order, with a
        // taking u0 and v1.
        Vec3 a = center.subtract(x).subtract(y);
        Vec3 b = center.add(x).subtract(y);
        Vec3 c = center.add(x).add(y);
        Vec3 d = center.subtract(x).add(y);
        Vec3 normal = x.cross(y).normalize();
        ElementalMesh.vertex(v, pose, a, u0, v1, rgb, alpha, LIGHT, normal);
        ElementalMesh.vertex(v, pose, b, u1, v1, rgb, alpha, LIGHT, normal);
        ElementalMesh.vertex(v, pose, c, u1, v0, rgb, alpha, LIGHT, normal);
        ElementalMesh.vertex(v, pose, d, u0, v0, rgb, alpha, LIGHT, normal);
    }
}
