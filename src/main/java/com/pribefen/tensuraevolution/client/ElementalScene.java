/*
 * Turns elemental effect parameters into textured geometry and writes it into one VertexConsumer.
 * The vertices are emitted in groups of four, one group per quad, so that groups stay aligned.
 * Texture coordinates address a single atlas 1024 texels wide and 4096 tall, split into 128-texel
 * cells: eight columns of animation frames or ink families, and 32 rows. The constructor fixes the
 * pose, the camera-facing axes, the age-based animation frame and a seed. Every other method reads
 * these. Higher-level effects (stream, lightning, impact, splash, drops) build point lists and
 * call the primitives stroke, card, ring, ink and surface. Those primitives all end in the same
 * vertex writer. All motion derives from age, so redrawing with a new age advances the animation.
 */
package com.pribefen.tensuraevolution.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class ElementalScene {
    private static final double TAU = Math.PI * 2.0;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    private static final Vec3 EAST = new Vec3(1.0, 0.0, 0.0);

    final VertexConsumer vertices;
    final PoseStack.Pose pose;
    /**
     * Camera right and up expressed in world space. Camera-facing sprites (card, halo, lightning
     * flashes) span these two vectors.
     */
    final Vec3 right;
    final Vec3 up;
    /**
     * Free-running time value. Every oscillation, scroll and cycle in this class is a function of
     * it.
     */
    final double age;
    /**
     * Frame counter derived from age that selects the atlas column in vertex().
     */
    final int animationFrame;
    /**
     * Reduced to 0..250 so that phase offsets built from it stay small.
     */
    final int seed;
    /**
     * One normal, perpendicular to the camera plane, shared by every vertex of the scene.
     */
    final Vec3 normal;

    ElementalScene(VertexConsumer vertices, PoseStack poseStack, Quaternionf cameraRotation, double age,
                   int seed) {
        this.vertices = vertices;
        // The transform is taken from the stack's top entry at construction. All vertices written
        // later use that entry.
        this.pose = poseStack.last();
        this.age = age;
        // Advances about one frame per two age units. For example, age 10 gives floor(5.2) = 5.
        this.animationFrame = (int) Math.floor(age * 0.52);
        Vec3 cameraRight = rotate(cameraRotation, 1.0f, 0.0f);
        Vec3 cameraUp = rotate(cameraRotation, 0.0f, 1.0f);
        // The cross product of the rotated x and y unit vectors points along the rotated z axis.
        // Each vertex reports that axis as its normal.
        this.normal = cameraRight.cross(cameraUp).normalize();
        // floorMod keeps the result non-negative even for a negative seed. For example, -1 becomes
        // 250.
        this.seed = Math.floorMod(seed, 251);
        this.right = rotate(cameraRotation, 1.0f, 0.0f);
        this.up = rotate(cameraRotation, 0.0f, 1.0f);
    }

    /**
     * Rotates a vector lying in the view plane (z = 0) by the camera rotation, giving its
     * world-space direction.
     */
    private static Vec3 rotate(Quaternionf rotation, float x, float y) {
        Vector3f rotated = new Vector3f(x, y, 0.0f).rotate(rotation);
        return new Vec3(rotated.x, rotated.y, rotated.z);
    }

    /**
     * Maps a local (u, v) in 0..1 into one 128-texel cell. The column is (animationFrame + seed +
     * animationOffset) mod 8 and the row is row. The 0.5 and 127 keep samples half a texel inside
     * the cell edges. For example, frame 5, seed 3, offset 0 gives column 0. With u = 1 that
     * yields U = 127.5/1024.
     */
    private void vertex(Vec3 position, double u, double v, int row, int animationOffset, double alpha) {
        int effectFrame = Math.floorMod(animationFrame + seed + animationOffset, 8);
        float textureU = (float) ((effectFrame * 128 + 0.5
                + 127.0 * Math.clamp(u, 0.0, 1.0)) / 1024.0);
        // v is flipped (1 - v) so that v = 1 lands at the top texel of the cell. The divisor 4096
        // reflects the atlas height of 32 rows.
        float textureV = (float) ((row * 128 + 0.5
                + 127.0 * (1.0 - Math.clamp(v, 0.0, 1.0))) / 4096.0);
        mapped(position, textureU, textureV, alpha);
    }

    private void mapped(Vec3 position, float u, float v, double alpha) {
        mapped(position, u, v, 1.0, 1.0, 1.0, alpha);
    }

    /**
     * Colour components are scaled to 0..255 by a truncating cast. Only alpha is clamped. Light is
     * fixed at full brightness and the normal comes from the shared camera normal, so output
     * ignores world lighting.
     */
    private void mapped(
            Vec3 position, float u, float v, double red, double green, double blue, double alpha
    ) {
        vertices.addVertex(pose, (float) position.x, (float) position.y, (float) position.z)
                .setColor((int) (255.0 * red), (int) (255.0 * green), (int) (255.0 * blue),
                        (int) (255.0 * Math.clamp(alpha, 0.0, 1.0)))
                .setUv(u, v).setUv1(0, 10).setLight(LightTexture.FULL_BRIGHT)
                .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
    }

    /**
     * Unlike vertex(), x spans the full atlas width (all eight columns) and y spans height
     * consecutive rows starting at row. The texture is therefore not frame-selected. It is
     * scrolled by the caller through x.
     */
    void surface(Vec3 target, double x, double y, int row, int height) {
        mapped(target,
                (float) ((0.5 + 1023.0 * x) / 1024.0),
                (float) ((row * 128 + 0.5 + (height * 128 - 1) * y) / 4096.0),
                1.0);
    }

    /**
     * Writes the colour, not the vertex alpha, from alpha: red equals alpha, and rows 19 and 22
     * keep a green or blue floor. For example, alpha 0.5 on row 19 gives rgb (0.5, 0.53, 0.5) at
     * opacity 1.
     */
    void relief(Vec3 target, double x, double y, int row, int height, double alpha) {
        double green = (row == 19 ? 0.06 + 0.94 * alpha : alpha);
        double blue = row == 22 ? 0.24 + 0.76 * alpha : alpha;
        mapped(target,
                (float) ((0.5 + 1023.0 * x) / 1024.0),
                (float) ((row * 128 + 0.5 + (height * 128 - 1) * y) / 4096.0),
                alpha, green, blue, 1.0);
    }

    /**
     * Addresses the bottom atlas row (4096 - 128) with one column per family. across maps to U and
     * along to V, without the vertical flip used by vertex().
     */
    private void ink(Vec3 position, int family, double across, double along, double alpha) {
        mapped(position, (float) ((family * 128 + 0.5 + 127.0 * across) / 1024.0),
                (float) ((4096.0 - 128.0 + 0.5 + 127.0 * along) / 4096.0), alpha);
    }

    /**
     * Builds a ribbon through points, one quad per consecutive pair. The ribbon is oriented across
     * the camera normal so that it faces the viewer. Widths below 0.0004 or alphas below 0.012
     * emit nothing.
     */
    void stroke(Vec3[] points, double width, int family, double alpha) {
        if (width < 0.0004 || alpha < 0.012) {
            return;
        }
        Vec3 previousDirection = null;
        Vec3 previousOuter = null;
        Vec3 previousInner = null;
        for (int index = 0; index < points.length; index++) {
            // Central difference clamped at the ends. The first point uses points[1] - points[0]
            // and the last uses the final segment.
            Vec3 travel = points[Math.min(index + 1, points.length - 1)]
                    .subtract(points[Math.max(0, index - 1)]);
            // Crossing the travel direction with the view normal gives the in-screen sideways
            // direction for the ribbon's edges.
            Vec3 direction = travel.cross(normal);
            // When travel is parallel to the view normal, or two points coincide, the cross
            // product vanishes. The previous direction (or camera up for the first point) stands
            // in, which keeps normalize() away from a zero vector.
            if (direction.lengthSqr() < 0.000001) {
                direction = previousDirection == null ? up : previousDirection;
            }
            direction = direction.normalize();
            // Flips any direction that reverses against the previous one. Without this the two
            // edges would swap sides and the quad between them would twist.
            if (previousDirection != null && previousDirection.dot(direction) < 0.0) {
                direction = direction.scale(-1.0);
            }
            double fraction = (double) index / (points.length - 1);
            // Width follows sin(pi * fraction)^0.42, which is 0 at both ends and 1 in the middle.
            // For three points the widths are 0, full and about 0.
            double taper = Math.pow(Math.max(0.0, Math.sin(Math.PI * fraction)), 0.42);
            Vec3 departure = direction.scale(width * taper);
            Vec3 departureA = points[index].subtract(departure);
            Vec3 departureB = points[index].add(departure);
            // The first point only seeds the previous edges. Each later point closes a quad with
            // across 0 on the previous pair and 1 on the current pair.
            if (index > 0) {
                ink(previousOuter, family, 0.0, 0.0, alpha);
                ink(departureA, family, 1.0, 0.0, alpha);
                ink(departureB, family, 1.0, 1.0, alpha);
                ink(previousInner, family, 0.0, 1.0, alpha);
            }
            previousOuter = departureA;
            previousInner = departureB;
            previousDirection = direction;
        }
    }

    /**
     * Emits one irregular quad from two skewed half-axes, textured with ink family 4. The uneven
     * along values (0.06 to 0.78) pick a ragged slice of the cell.
     */
    void chip(Vec3 center, double radius, double spin) {
        Vec3 e0 = new Vec3(radius * Math.cos(spin), radius * 0.37, radius * Math.sin(spin));
        Vec3 e1 = new Vec3(-e0.z * 0.62, radius * 0.86, e0.x * 0.62);
        ink(center.subtract(e0), 4, 0.0, 0.06, 1.0);
        ink(center.add(e1), 4, 1.0, 0.78, 1.0);
        ink(center.add(e0), 4, 1.0, 0.58, 1.0);
        ink(center.subtract(e1.scale(0.5)), 4, 0.0, 0.27, 1.0);
    }

    /**
     * Passes -animationFrame - seed as the offset, which cancels both terms in vertex(). The
     * column is then row mod 8 and stays still over time. For example, row 11 always uses column 3
     * of atlas row 14.
     */
    void mist(Vec3 center, double width, double height, int row, double alpha) {
        cloud(center, width, height, 14, row - animationFrame - seed, alpha);
    }

    /**
     * Emits a camera-facing square with half-side size, using ink family 5 across its whole cell.
     */
    void halo(Vec3 center, double size, double alpha) {
        Vec3 x = right.scale(size);
        Vec3 y = up.scale(size);
        ink(center.subtract(x).subtract(y), 5, 0.0, 0.0, alpha);
        ink(center.add(x).subtract(y), 5, 1.0, 0.0, alpha);
        ink(center.add(x).add(y), 5, 1.0, 1.0, alpha);
        ink(center.subtract(x).add(y), 5, 0.0, 1.0, alpha);
    }

    /**
     * Builds an orthonormal frame around travel and draws a two-bolt lightning of travel's length,
     * displaced by offset. glow selects the wider, fainter accretion style. Very short travel or
     * alpha at or below 0.005 draws nothing.
     */
    void discharge(Vec3 travel, Vec3 offset, double alpha, boolean glow) {
        if (travel.lengthSqr() < 0.0004 || alpha <= 0.005) return;
        Vec3 axis = travel.normalize();
        // Crossing with UP would vanish for a nearly vertical axis, so EAST is used past |y| 0.95.
        Vec3 side = axis.cross(Math.abs(axis.y) > 0.95 ? EAST : UP).normalize();
        Vec3 quarter = side.cross(axis).normalize();
        lightning(axis, side, quarter, travel.length(), alpha, glow, offset);
    }

    /**
     * Places 14 droplets along tip out to phaseRadius of its length. The droplets sink, shrink and
     * fade as effect goes from 0 to 1.
     */
    void drainingDrops(Vec3 tip, double effect, double phaseRadius) {
        Vec3 axis = tip.normalize();
        Vec3 side = axis.cross(Math.abs(axis.y) > 0.92 ? EAST : UP).normalize();
        for (int index = 0; index < 14; index++) {
            double life = (index + 0.55) / 14.0;
            // Each droplet's position along tip is capped at phaseRadius, so droplets pile up at
            // the front instead of passing it.
            double fraction = Math.min(phaseRadius, phaseRadius * (life + effect * 0.16));
            double orbit = 0.055 + 0.018 * fraction * tip.length();
            // 2.399 rad is close to the golden angle, which spreads successive droplets evenly
            // around the tip axis.
            double angle = index * 2.399 + seed;
            Vec3 origin = tip.scale(fraction).add(side.scale(orbit * Math.cos(angle)))
                    .add(0.0, orbit * Math.sin(angle) - 0.83 * effect * effect, 0.0);
            // The sizes repeat over index % 3 (0.025, 0.06, 0.095) and reach zero at effect 1,
            // where cloud() then skips them.
            double radius = (0.025 + 0.035 * (index % 3)) * (1.0 - effect);
            // Atlas row 15 with offset index, so neighbouring droplets show different frames.
            cloud(origin, radius, radius * (1.1 + effect), 15, index, 1.0 - effect);
        }
    }

    /**
     * Sprays 12 arcs back from terminal, against direction. Each arc loops through its life as age
     * grows.
     */
    void splash(Vec3 terminal, Vec3 direction, double severity) {
        // side and lift form a plane perpendicular to direction. The launch directions rotate
        // within that plane.
        Vec3 side = direction.cross(Math.abs(direction.y) > 0.92 ? EAST : UP).normalize();
        Vec3 lift = side.cross(direction);
        for (int droplet = 0; droplet < 12; droplet++) {
            // Staggering by 0.618 and advancing with age, each droplet's duration wraps in 0..1.
            // Age 0 gives droplet 1 a duration of 0.618.
            double duration = (droplet * 0.618 + age * 0.067) % 1.0;
            double spray = droplet * 2.4 + 0.18 * Math.sin(age * 0.15);
            Vec3 launch = side.scale(Math.cos(spray)).add(lift.scale(Math.sin(spray)));
            Vec3[] spline = new Vec3[9];
            for (int point = 0; point < spline.length; point++) {
                // The nine points sample life from duration/2 to (duration + 1)/2. The arc outward
                // is linear in life, the drift back along direction grows with life squared, and
                // the rise is a sine hump.
                double life = (duration + point / 8.0) * 0.5;
                spline[point] = terminal
                        .add(launch.scale(severity * (0.035 + 1.36 * life)))
                        .add(direction.scale(-severity * (0.035 + 0.53 * life * life)))
                        .add(0.0, severity * 0.15 * Math.sin(life * Math.PI), 0.0);
            }
            // Width thins to zero as duration nears 1, just before the droplet restarts.
            stroke(spline, 0.067 * severity * (1.0 - duration), 2, 0.93);
        }
    }

    /**
     * Draws one camera-facing card of half-size width by height on atlas row row. Sizes at or
     * below 0.002, or alpha at or below 0.01, are skipped.
     */
    void cloud(
            Vec3 center, double width, double height, int row, int animationOffset, double alpha
    ) {
        if (width <= 0.002 || height <= 0.002 || alpha <= 0.01) return;
        // Shrinks the card as it fades: alpha 0.25 scales both half-sizes by 0.5.
        double scale = Math.sqrt(Math.clamp(alpha, 0.0, 1.0));
        Vec3 horizontal = right.scale(width * scale);
        Vec3 vertical = up.scale(height * scale);
        card(center, horizontal, vertical, row, animationOffset, alpha);
    }

    /**
     * Writes the four corners counter-clockwise from bottom-left, with local uv running 0..1 over
     * the cell.
     */
    private void card(
            Vec3 center, Vec3 horizontal, Vec3 vertical, int row, int animationOffset, double alpha
    ) {
        vertex(center.subtract(horizontal).subtract(vertical), 0.0, 0.0, row, animationOffset, alpha);
        vertex(center.add(horizontal).subtract(vertical), 1.0, 0.0, row, animationOffset, alpha);
        vertex(center.add(horizontal).add(vertical), 1.0, 1.0, row, animationOffset, alpha);
        vertex(center.subtract(horizontal).add(vertical), 0.0, 1.0, row, animationOffset, alpha);
    }

    /**
     * Draws an annular arc in the plane spanned by baseSide and baseLift, textured on atlas row 8
     * + element. Its band runs from radius - width out to radius.
     */
    void ring(
            Vec3 center, Vec3 baseSide, Vec3 baseLift, double radius, double width,
            double startAngle, double sweep, int element, double alpha
    ) {
        if (radius <= 0.002 || alpha <= 0.01) return;
        // About 40 segments per full turn, with at least 6. A full TAU gives 40, a half turn 20,
        // and very small sweeps 6.
        int segments = Math.max(6, (int) Math.ceil(40.0 * sweep / TAU));
        for (int segment = 0; segment < segments; segment++) {
            double a0 = (double) segment / segments;
            double a1 = (segment + 1.0) / segments;
            double angle0 = startAngle + a0 * sweep;
            double angle1 = startAngle + a1 * sweep;
            Vec3 d0 = baseSide.scale(Math.cos(angle0)).add(baseLift.scale(Math.sin(angle0)));
            Vec3 d1 = baseSide.scale(Math.cos(angle1)).add(baseLift.scale(Math.sin(angle1)));
            // When width reaches radius, the inner edge collapses to the centre and the arc
            // becomes a filled sector.
            double inner = Math.max(0.0, radius - width);
            // U follows the fraction of the sweep and V goes from 0 on the inner edge to 1 on the
            // outer edge, so the texture wraps once around the arc.
            vertex(center.add(d0.scale(inner)), a0, 0.0, 8 + element, 0, alpha);
            vertex(center.add(d0.scale(radius)), a0, 1.0, 8 + element, 0, alpha);
            vertex(center.add(d1.scale(radius)), a1, 1.0, 8 + element, 0, alpha);
            vertex(center.add(d1.scale(inner)), a1, 0.0, 8 + element, 0, alpha);
        }
    }

    /**
     * Draws a jet from the origin toward tip, covering the fraction of its length between
     * phaseStart and phaseEnd. Element 4 becomes lightning. Element 2 gets only streamlines. Every
     * other element gets a body tube, then streamlines, then breakers, written in that order.
     */
    void stream(int element, Vec3 tip, double phaseStart, double phaseEnd, double fullAlpha) {
        double length = tip.length();
        // Also rejects a non-finite length, so that a NaN or infinite tip does not reach
        // normalize() or the slice counts.
        if (length < 0.02 || !Double.isFinite(length)
                || phaseEnd <= phaseStart || fullAlpha < 0.015) return;
        Vec3 axis = tip.normalize();
        Vec3 side = axis.cross(Math.abs(axis.y) > 0.95 ? EAST : UP).normalize();
        Vec3 lift = side.cross(axis).normalize();
        if (element == 4) {
            // The lightning case ignores the phase window and always spans the full length.
            lightning(axis, side, lift, length, fullAlpha, false, side.scale(-0.46));
            return;
        }
        if (element != 2) {
            jetBody(element, axis, side, lift, length, phaseStart, phaseEnd);
        }
        streamLines(element, axis, side, lift, length, phaseStart, phaseEnd, fullAlpha);
        if (element != 2) {
            breakers(element, axis, side, lift, length, phaseStart, phaseEnd);
        }
    }

    /**
     * Base jet radius at a given distance. Element 0 grows faster and caps at 1.58, other elements
     * cap at 0.73. At distance 10 the results are 0.608 and 0.371.
     */
    private double radius(int element, double distance) {
        return element == 0
                ? Math.min(1.58, 0.038 + 0.057 * distance)
                : Math.min(0.73, 0.031 + 0.034 * distance);
    }

    /**
     * Centre of the jet at a distance along axis, swaying sideways with a travelling wave in
     * distance and age. Element 0 is also lifted by 0.17 of its radius.
     */
    private Vec3 jetCenter(int element, Vec3 axis, Vec3 side, Vec3 lift, double distance) {
        double size = radius(element, distance);
        double waveAngle = distance * 0.63 - age * 0.30 + seed;
        return axis.scale(distance)
                .add(side.scale(size * 0.28 * Math.sin(waveAngle)))
                .add(lift.scale(size * 0.24 * Math.cos(waveAngle * 0.87)))
                .add(0.0, element == 0 ? size * 0.17 : 0.0, 0.0);
    }

    /**
     * Sweeps a closed tube of 12 bands around the wavy centreline, one ring per slice. Each pair
     * of rings is joined with quads textured by surface().
     */
    private void jetBody(
            int element, Vec3 axis, Vec3 side, Vec3 lift, double length, double phaseStart, double phaseEnd
    ) {
        int bands = 12;
        // About 0.85 slices per unit of length, clamped to 8..42. For example, length 20 gives 17
        // slices.
        int slices = Math.clamp((int) Math.ceil(length * 0.85), 8, 42);
        double startDistance = phaseStart * length;
        double endDistance = phaseEnd * length;
        double step = (endDistance - startDistance) / slices;
        boolean fire = element == 0;
        double frame = age * (fire ? 0.063 : 0.091);
        // frame decreases from 1 to 0 and wraps, so the texture U offset scrolls steadily with
        // age.
        frame = 1.0 - (frame - Math.floor(frame));
        Vec3[] previous = new Vec3[bands + 1];
        Vec3[] current = new Vec3[bands + 1];
        for (int slice = 0; slice <= slices; slice++) {
            double phase = (double) slice / slices;
            double distance = startDistance + slice * step;
            Vec3 centerline = jetCenter(element, axis, side, lift, distance);
            for (int band = 0; band < bands; band++) {
                double azimuth = TAU * band / bands;
                double twist = azimuth + distance * 0.32 - age * 0.18;
                double shell = radius(element, distance)
                        * (1.0 + 0.17 * Math.sin(distance * 1.3 - age * 0.36 + 2.0 * azimuth)
                                + 0.10 * Math.cos(twist * 5.0));
                // Tapers the shell near endDistance, down to 0.027 of its radius at the very end.
                // Element 0 tapers over max(1.7, 21% of the span), other elements over a fixed
                // 0.67.
                shell *= Math.min(1.0,
                        0.027 + (endDistance - distance)
                                / (fire ? Math.max(1.7, (endDistance - startDistance) * 0.21) : 0.67));
                current[band] = centerline
                        .add(side.scale(shell * Math.cos(twist)))
                        .add(lift.scale(shell * Math.sin(twist)));
            }
            // Repeats the first band vertex at index 12, so the last quad of each ring closes back
            // to the start.
            current[bands] = current[0];
            if (slice > 0) {
                for (int band = 0; band < bands; band++) {
                    // Only half the atlas width per pass (0.5 * (frame + phase)), so the scroll
                    // never leaves the row.
                    double first = 0.5 * (frame + (slice - 1.0) / slices);
                    double second = 0.5 * (frame + phase);
                    double bandFirst = (double) band / bands;
                    double bandSecond = (band + 1.0) / bands;
                    int row = fire ? 30 : 29;
                    surface(previous[band], first, bandFirst, row, 1);
                    surface(current[band], second, bandFirst, row, 1);
                    surface(current[band + 1], second, bandSecond, row, 1);
                    surface(previous[band + 1], first, bandSecond, row, 1);
                }
            }
            // Swaps the buffers, so the ring just built becomes previous. The other array is
            // overwritten on the next slice.
            Vec3[] swap = current;
            current = previous;
            previous = swap;
        }
    }

    /**
     * Scatters breaking features along the visible part of the jet. Element 0 gets curling ribbon
     * plumes and other elements get small droplet arcs.
     */
    private void breakers(
            int element, Vec3 axis, Vec3 side, Vec3 lift, double length, double phaseStart, double phaseEnd
    ) {
        boolean fire = element == 0;
        int count = fire ? 22 : 24;
        for (int index = 0; index < count; index++) {
            // The golden-ratio step spreads the items evenly along the jet, and age moves them
            // toward the tip before wrapping.
            double progress = index * 0.61803399 + age * (fire ? 0.021 : 0.036);
            double phase = progress - Math.floor(progress);
            double distance = phase * length;
            // Items outside the phase window, or within 0.65 of the origin, are skipped for this
            // frame.
            if (phase <= phaseStart || phase >= phaseEnd || distance < 0.65) continue;
            double turn = index * 2.39996 + Math.floor(progress) * 1.72 + age * 0.059;
            double size = radius(element, distance);
            Vec3 out = side.scale(Math.cos(turn)).add(lift.scale(Math.sin(turn)));
            Vec3 around = side.scale(-Math.sin(turn)).add(lift.scale(Math.cos(turn)));
            if (!fire) {
                double fate = 0.5 + 0.5 * Math.sin(age * 0.22 + index * 2);
                double reach = size * (1.15 + fate * 1.4);
                // Always uses the element-1 centreline for droplets, whatever element was passed.
                Vec3 drop = jetCenter(1, axis, side, lift, distance)
                        .add(out.scale(reach))
                        .add(0.0, -fate * fate * 0.32, 0.0);
                double radius = size * (0.064 + 0.068 * (index % 3));
                Vec3[] arc = {drop.subtract(axis.scale(radius * 2.4)), drop,
                        drop.add(axis.scale(radius * 1.8)).add(out.scale(radius * 0.6))};
                stroke(arc, radius, 2, 1.0);
                continue;
            }
            // Half-extent of the plume along the jet. It is kept inside the phase window and
            // capped at 0.52 + 1.93 times the radius.
            double windward = Math.min(distance - phaseStart * length,
                    Math.min(phaseEnd * length - distance, 0.52 + size * 1.93));
            Vec3 previousLow = null;
            Vec3 previousHigh = null;
            for (int slice = 0; slice <= 9; slice++) {
                double slicePhase = slice / 9.0;
                double at = distance + windward * (2.0 * slicePhase - 1.0);
                double plume = size * (0.16 + 1.29 * slicePhase * slicePhase);
                Vec3 origin = jetCenter(0, axis, side, lift, at).add(
                        out.scale(size * (0.70 + 0.75 * Math.sin(Math.PI * slicePhase) + 0.54 * slicePhase))
                                .add(around.scale(size * 0.73 * Math.sin(4.0 * slicePhase + turn)))
                                .add(0.0, plume * 0.68, 0.0));
                Vec3 reach = around.scale(size * (0.12 + 0.83 * Math.sin(Math.PI * slicePhase)));
                Vec3 darkEdge = origin.subtract(reach);
                Vec3 brightEdge = origin.add(reach);
                if (slice > 0) {
                    // The plumes alternate between ink families 6 and 7 by index parity. Each
                    // plume emits 9 quads from its 10 slices.
                    int family = 6 + index % 2;
                    ink(previousLow, family, (slice - 1.0) / 9.0, 0.0, 1.0);
                    ink(darkEdge, family, slicePhase, 0.0, 1.0);
                    ink(brightEdge, family, slicePhase, 1.0, 1.0);
                    ink(previousHigh, family, (slice - 1.0) / 9.0, 1.0, 1.0);
                }
                previousLow = darkEdge;
                previousHigh = brightEdge;
            }
        }
    }

    /**
     * Draws bright strands spiralling around the jet centreline. Each strand is a 17-point stroke
     * covering a moving sub-range of the phase window.
     */
    private void streamLines(
            int element, Vec3 axis, Vec3 side, Vec3 lift, double length, double phaseStart, double phaseEnd,
            double fullAlpha
    ) {
        boolean fire = element == 0;
        boolean wind = element == 2;
        int lines = fire ? 26 : (wind ? 19 : 17);
        for (int line = 0; line < lines; line++) {
            double progress = line * 0.61803399 + age * (fire ? 0.025 : (wind ? 0.035 : 0.042));
            double centre = progress - Math.floor(progress);
            // Half-length of a strand before its head, varying per line in 0.14..0.31.
            double half = 0.14 + 0.17 * (0.5 + 0.5 * Math.sin(line * 23));
            double startPhase = Math.max(phaseStart, centre - half);
            // Strands end just 0.045 past their moving centre and are clipped to the window. A
            // strand wholly outside the window is skipped.
            double endPhase = Math.min(phaseEnd, centre + 0.045);
            if (endPhase <= startPhase) continue;
            Vec3[] spline = new Vec3[17];
            for (int point = 0; point < spline.length; point++) {
                double traverse = point / 16.0;
                double phase = startPhase + (endPhase - startPhase) * traverse;
                double distance = phase * length;
                double rotation = line * 2.39996 - age * (wind ? 0.19 : 0.12)
                        + phase * (wind ? 14 : 8) + traverse * (fire ? 1.6 : 0.52);
                // For element 2 the strand radius grows linearly with distance and bulges
                // mid-strand. Other elements scale radius() and flare toward the strand's end.
                double strand = wind
                        ? (0.05 + 0.067 * distance) * (0.61 + 0.40 * Math.sin(Math.PI * traverse))
                        : radius(element, distance) * (0.88 + (fire ? 1.15 : 0.85) * traverse * traverse
                                + 0.15 * Math.sin(7.0 * traverse + line));
                Vec3 centerline = jetCenter(element, axis, side, lift, distance);
                spline[point] = centerline
                        .add(side.scale(strand * Math.cos(rotation)))
                        .add(lift.scale(strand * Math.sin(rotation)))
                        .add(0.0, fire ? strand * traverse * 0.39 : 0.0, 0.0);
            }
            // Base width per element, grown with how far the strand reaches (capped at 2.0) and
            // varied per line by a squared sine.
            double width = (fire ? 0.15 : (wind ? 0.108 : 0.054))
                    * (0.18 + Math.min(2.0, endPhase * length * 0.09))
                    * (0.65 + 0.49 * Math.sin(line * 11) * Math.sin(line * 11));
            // Ink family 1 for element 0, 3 for element 2, and 2 otherwise.
            stroke(spline, width, fire ? 1 : (wind ? 3 : 2), fullAlpha);
        }
    }

    /**
     * Winds a ribbon helically along axis from phase from to to, over 21 samples (20 quads). The
     * ribbon's width lies along axis and it is textured on atlas row 8 + element.
     */
    void spiral(
            Vec3 axis, Vec3 side, Vec3 lift, double length, double entrance, double taper, double from,
            double to, double offset, double turns, double ribbonWidth, int element, double alpha
    ) {
        Vec3 previousCenter = null;
        Vec3 previousWidth = null;
        for (int slice = 0; slice <= 20; slice++) {
            double traverse = slice / 20.0;
            double phase = from + (to - from) * traverse;
            double angle = offset + phase * turns;
            // The radius widens linearly from entrance with phase (scaled by taper) and wobbles by
            // ±9%.
            double radius = (entrance + length * phase * taper) * (1.0 + 0.09 * Math.sin(angle * 2.5 + phase * 4.0));
            Vec3 out = side.scale(Math.cos(angle)).add(lift.scale(Math.sin(angle)));
            Vec3 center = axis.scale(length * phase).add(out.scale(radius));
            // Ribbon half-width is thin at both ends (10% of the peak) and grows with phase.
            Vec3 reach = axis.scale(ribbonWidth * (0.10 + 0.90 * Math.sin(Math.PI * traverse))
                    * (0.42 + 0.90 * phase));
            // The first sample only stores its centre and width. Each later sample closes a quad
            // with the previous one.
            if (previousCenter != null) {
                double previousTraverse = (slice - 1) / 20.0;
                vertex(previousCenter.subtract(previousWidth), previousTraverse, 0.0, 8 + element, 0, alpha);
                vertex(center.subtract(reach), traverse, 0.0, 8 + element, 0, alpha);
                vertex(center.add(reach), traverse, 1.0, 8 + element, 0, alpha);
                vertex(previousCenter.add(previousWidth), previousTraverse, 1.0, 8 + element, 0, alpha);
            }
            previousCenter = center;
            previousWidth = reach;
        }
    }

    /**
     * Straight three-point stroke from a to b in ink family 0. The added midpoint makes the taper
     * peak between the ends instead of leaving the stroke zero-width.
     */
    void discharge(Vec3 a, Vec3 b, double width, double alpha) {
        stroke(new Vec3[]{a, a.lerp(b, 0.5), b}, width, 0, alpha);
    }

    /**
     * Draws the accretion (glow) style of lightning along tip, using effect as alpha.
     */
    void lightningGlow(Vec3 tip, double effect) {
        if (tip.length() < 0.02) return;
        Vec3 axis = tip.normalize();
        Vec3 side = axis.cross(Math.abs(axis.y) > 0.95 ? EAST : UP).normalize();
        Vec3 lift = side.cross(axis).normalize();
        lightning(axis, side, lift, tip.length(), effect, true, side.scale(-0.46));
    }

    /**
     * Draws two jittered bolts along axis, plus a travelling corona segment and side branches.
     * Accretion widens the strokes and lowers their alpha to give a glow pass.
     */
    private void lightning(
            Vec3 axis, Vec3 side, Vec3 lift, double length, double alpha, boolean accretion, Vec3 offset
    ) {
        // About 1.47 samples per unit length, clamped to 9..56.
        int steps = Math.clamp((int) Math.ceil(length * 1.47), 9, 56);
        // personality changes every 3.25 age units, re-rolling the jitter. strobe pulses with the
        // same period.
        double personality = Math.floor(age / 3.25);
        double strobe = 0.5 + 0.5 * Math.cos(TAU * age / 3.25);
        for (int bolt = 0; bolt < 2; bolt++) {
            Vec3[] spline = new Vec3[steps + 1];
            for (int step = 0; step <= steps; step++) {
                double traverse = (double) step / steps;
                double distance = traverse * length;
                double seed = personality * 0.83 + this.seed + bolt * 3;
                // Jitter amplitude is 0 at both ends. It grows with distance (full from about 4.35
                // units) under a sine envelope.
                double width = Math.min(1.0, distance * 0.23) * Math.sin(Math.PI * traverse);
                // Bolt 0 has no offset. Bolt 1 starts displaced by offset and converges on bolt 0
                // at the tip.
                Vec3 fork = offset.scale(bolt * (1.0 - traverse));
                spline[step] = axis.scale(distance).add(fork)
                                .add(side.scale(width * (0.60 * Math.sin(traverse * 11.0 + seed)
                                        + 0.31 * Math.sin(step * 19.2 + seed))))
                                .add(lift.scale(width * (0.49 * Math.cos(traverse * 16.0 + seed)
                                        + 0.26 * Math.sin(step * 36.1 - seed))));
            }
            double boltWidth = accretion ? 0.116 : 0.047;
            // Stroke width scales with sqrt(alpha), so fainter bolts also thin.
            stroke(spline, boltWidth * (1.0 + 0.42 * strobe) * Math.sqrt(alpha), 0,
                    alpha * (accretion ? 0.45 : 1.0));
            double surge = (age * 0.22 + bolt * 0.36) % 1.0;
            // Corona position. For example, with steps 9 and surge 0.5, front is round(8.5) = 9
            // and tail is 1. The slice therefore holds spline points 1..9.
            int front = Math.min(steps, (int) Math.round((steps + 8) * surge));
            int tail = Math.max(0, front - 8);
            // A corona needs at least three points. Very early in a surge cycle it is skipped.
            if (front - tail >= 2) {
                Vec3[] corona = Arrays.copyOfRange(spline, tail, front + 1);
                stroke(corona, (accretion ? 0.18 : 0.072) * (0.55 + 0.45 * strobe),
                        0, accretion ? 0.42 * alpha : alpha);
            }
            // Branches every sixth sample, starting at 4 for bolt 0 and 5 for bolt 1, and stop two
            // samples before the tip.
            for (int step = 4 + bolt; step < steps - 2; step += 6) {
                double traverse = (double) step / steps;
                // The sign of a sine picks the side a branch leans toward, changing with
                // personality.
                double sideSign = (Math.sin(step * 32 + personality + bolt) > 0.0) ? 1.0 : -1.0;
                Vec3 base = spline[step];
                Vec3 branchSide = side.scale(sideSign * (0.24 + 1.10 * traverse))
                        .add(lift.scale(0.65 * Math.sin(step * 2 + personality)));
                Vec3 terminal = base.add(axis.scale((0.40 + traverse) * 2.35))
                        .add(branchSide.scale(1.34));
                Vec3 knee = base.lerp(terminal, 0.42).add(lift.scale(0.25 * sideSign));
                Vec3 finalReach = knee.lerp(terminal, 0.48).add(side.scale(-0.22 * sideSign));
                stroke(new Vec3[]{base, knee, finalReach, terminal},
                        accretion ? 0.043 : 0.025, 0, alpha * (accretion ? 0.32 : 1.0));
                if (!accretion) {
                    Vec3 tertiary = knee.add(branchSide.scale(0.42));
                    Vec3 sparkReach = knee.add(branchSide.scale(0.58)).add(axis.scale(0.39));
                    stroke(new Vec3[]{knee, tertiary, sparkReach}, 0.019, 0, alpha);
                    // Flashes appear only on steps with step % 3 == 1 while strobe exceeds 0.43. A
                    // flash is a camera-aligned cross made of a horizontal and a vertical stroke.
                    if (step % 3 == 1 && strobe > 0.43) {
                        double flash = 0.055 + 0.095 * strobe;
                        stroke(new Vec3[]{knee.subtract(right.scale(flash * 2.0)), knee,
                                knee.add(right.scale(flash * 2.0))}, 0.021, 0, 1.0);
                        stroke(new Vec3[]{knee.subtract(up.scale(flash)), knee,
                                knee.add(up.scale(flash))}, 0.015, 0, 1.0);
                    }
                }
            }
        }
    }

    /**
     * Draws a five-sided crystal spike from origin toward outward. The spike has a ring of radius
     * width at 27% of its length and meets at the tip. Ink family 2 is used.
     */
    void shard(Vec3 origin, Vec3 outward, double size, double width, int row, double alpha) {
        Vec3 axis = outward.normalize();
        Vec3 side = axis.cross(Math.abs(axis.y) > 0.94 ? EAST : UP).normalize();
        Vec3 lift = side.cross(axis);
        Vec3 tip = origin.add(axis.scale(size));
        // neck is the widest point. Each face is a triangle to the tip and one back to origin.
        Vec3 neck = origin.add(axis.scale(size * 0.27));
        int faces = 5;
        for (int face = 0; face < faces; face++) {
            double startAngle = face * TAU / faces;
            double endAngle = (face + 1) * TAU / faces;
            Vec3 startDirection = side.scale(Math.cos(startAngle) * width)
                    .add(lift.scale(Math.sin(startAngle) * width));
            Vec3 endDirection = side.scale(Math.cos(endAngle) * width)
                    .add(lift.scale(Math.sin(endAngle) * width));
            // The V offset per face cycles through 0.18..0.74 with (face + row) % 5, so different
            // rows shuffle the shading of the faces.
            double face0 = 0.18 + 0.14 * ((face + row) % 5);
            // The tip vertex is repeated to close a four-vertex group as a triangle. The back
            // triangle to origin does the same below.
            ink(neck.add(startDirection), 2, 0.0, face0, alpha);
            ink(neck.add(endDirection), 2, 1.0, face0 + 0.12, alpha);
            ink(tip, 2, 0.5, 0.5, alpha);
            ink(tip, 2, 0.5, 0.5, alpha);
            ink(neck.add(endDirection), 2, 1.0, face0 + 0.12, alpha);
            ink(neck.add(startDirection), 2, 0.0, face0, alpha);
            ink(origin, 2, 0.5, 0.01, alpha);
            ink(origin, 2, 0.5, 0.01, alpha);
        }
    }

    /**
     * Draws a ground impact: an expanding ring at y 0.13, a trailing ring, and splinters. Each
     * part follows effect from 0 to 1, and nothing is drawn once effect reaches 1.
     */
    void impact(int element, double radius, double effect) {
        double progress = Math.clamp(effect, 0.0, 1.0);
        if (progress >= 1.0) return;
        // Ease-out curve. At progress 0.5 it gives 1 - 0.5^2.5 ≈ 0.82.
        double ease = 1.0 - Math.pow(1.0 - progress, 2.5);
        // Radii below 0.3 are raised to 0.3, so small impacts stay visible.
        double scale = Math.max(0.3, radius);
        // The main ring grows with ease while its band thins and alpha falls as 1 - progress
        // squared.
        ring(new Vec3(0.0, 0.13, 0.0), EAST, new Vec3(0.0, 0.0, 1.0),
                scale * ease, scale * (0.055 + 0.17 * (1.0 - progress)), 0.0, TAU,
                element, 1.0 - progress * progress);
        // The second ring starts after 16% progress, lags 0.16 behind in radius and turns slowly
        // with age.
        if (progress > 0.16) {
            ring(new Vec3(0.0, 0.2, 0.0), EAST, new Vec3(0.0, 0.0, 1.0),
                    scale * (ease - 0.16), scale * 0.072,
                    age * 0.025, TAU, element, (1.0 - progress) * 0.69);
        }

        // Element 4 uses 7 splinters and every other element 14.
        int splinters = element == 4 ? 7 : 14;
        for (int splinter = 0; splinter < splinters; splinter++) {
            double angle = splinter * 2.39996 + seed;
            // Splinters run ahead of progress by 0, 12, 24 or 36% by splinter % 4, so they finish
            // at different times.
            double phase = Math.clamp(progress * (1.0 + 0.12 * (splinter % 4)), 0.0, 1.0);
            Vec3 direction = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            // (splinter * 17 % 11) / 10 gives a spread in 0..1. Splinter 1 gives 6, so its reach
            // is scale * (0.23 + 0.36) = 0.59 * scale.
            double reach = scale * (0.23 + 0.60 * (splinter * 17 % 11) / 10.0);
            Vec3 tip = direction.scale(phase * reach)
                    .add(0.0, 0.08 + scale * (0.09 + (splinter % 3) * 0.06)
                            * Math.sin(phase * Math.PI), 0.0);
            // Element 3 replaces the stroke with a spinning chip that shrinks to nothing as phase
            // reaches 1.
            if (element == 3) {
                chip(tip, scale * (0.019 + 0.045 * (splinter % 4) / 3.0) * (1.0 - phase),
                        angle + age * 0.11);
                continue;
            }

            // Picks the ink family: element 0 → 1, element 1 → 2, element 2 → 3, and others → 0.
            int family = element == 0 ? 1
                    : element == 1 ? 2 : element == 2 ? 3 : 0;
            Vec3[] spline = new Vec3[9];
            for (int point = 0; point < spline.length; point++) {
                double traverse = point / 8.0;
                double radial = reach * ease * (0.24 + 0.81 * traverse);
                // Element 4 gets a small fixed zigzag. Other elements arc upward in proportion to
                // scale, peaking mid-spline and mid-life.
                double rise = element == 4
                        ? 0.020 * Math.sin(point * 16 + splinter)
                        : (element == 0 ? 0.47 : element == 1 ? 0.36 : 0.14)
                        * scale * Math.sin(traverse * Math.PI) * Math.sin(phase * Math.PI);
                spline[point] = direction.scale(radial)
                        .add(Math.sin(angle) * 0.10 * scale * Math.sin(traverse * 4.0 + splinter)
                                * phase, 0.08 + rise, 0.0);
            }
            // Width and alpha both fall to zero as the splinter's phase completes.
            double width = scale * (element == 4 ? 0.013 : 0.058) * (1.0 - phase);
            stroke(spline, width, family, 1.0 - phase);
        }
    }
}
