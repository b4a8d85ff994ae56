/*
 * Builds animated elemental shapes and pushes them into an ElementalScene: shaded parametric
 * shells (globes, a twisting funnel, cloud puffs), polyline strokes, mist sprites and chips. Every
 * shell goes through grid, which samples a (u,v) surface callback and a per-point shade callback
 * and emits one quad per cell through relief; the rest are point arrays sent to stroke. Time
 * enters only through s.age, so each frame is rebuilt from scratch. thunderhead and stormVapour
 * both lay out the puffs through cloudRadius and cloudCenter with the same spin, and both finish
 * with stormBolts, so the solid and glow passes stay aligned.
 */
package com.pribefen.tensuraevolution.client;

import net.minecraft.world.phys.Vec3;

final class ElementalVolumes {
    static final double TURN = 2.0 * Math.PI;
    private static final Vec3 Y = new Vec3(0.0, 1.0, 0.0);

    private interface Surface {
        Vec3 point(double u, double v);
    }

    private interface Lighting {
        double shade(Vec3 point);
    }

    /**
     * Samples shape on a lattice of slices by (stacks+1) points and emits each cell as four relief
     * vertices, passing the cell's (u,v) and the caller's row and rows through unchanged; for
     * example, globe's 36 by 16 setting makes 36 shape calls per ring and 576 quads.
     */
    private static void grid(ElementalScene scene, int slices, int stacks, int row,
                             int rows, Lighting light, Surface shape) {
        // Two rows of points and shades are swapped after each stack, so each sample is computed
        // once and shared by the cells above and below it.
        Vec3[] last = new Vec3[slices + 1];
        Vec3[] next = new Vec3[slices + 1];
        double[] previousLight = new double[slices + 1];
        double[] nextLight = new double[slices + 1];
        for (int j = 0; j <= stacks; j++) {
            double v = j / (double) stacks;
            for (int i = 0; i < slices; i++) {
                next[i] = shape.point(i / (double) slices, v);
                nextLight[i] = light.shade(next[i]);
            }
            // Column slices copies column 0, so the ring closes on identical vertices and shades
            // with no crack at the wrap; u = 1 is never passed to shape.
            nextLight[slices] = nextLight[0];
            next[slices] = next[0];
            // Row 0 only fills the buffers; quads start once a previous row exists.
            if (j > 0) {
                for (int i = 0; i < slices; i++) {
                    double u = i / (double) slices;
                    double w = (i + 1.0) / slices;
                    double prev = (j - 1.0) / stacks;
                    // Vertices go previous i, previous i+1, current i+1, current i, giving every
                    // quad the same winding, each with the shade of that exact point.
                    scene.relief(last[i], u, prev, row, rows, previousLight[i]);
                    scene.relief(last[i + 1], w, prev, row, rows, previousLight[i + 1]);
                    scene.relief(next[i + 1], w, v, row, rows, nextLight[i + 1]);
                    scene.relief(next[i], u, v, row, rows, nextLight[i]);
                }
            }
            Vec3[] swap = last;
            last = next;
            next = swap;
            double[] lightSwap = previousLight;
            previousLight = nextLight;
            nextLight = lightSwap;
        }
    }

    /**
     * variant shifts the starting longitude by 1.9 rad per step, so copies of the same globe do
     * not line up.
     */
    static void globe(ElementalScene s, Vec3 center, double r, boolean sun, boolean fragment, int variant) {
        double spin = s.age * (sun ? 0.022 : 0.009) + variant * 1.9;
        Vec3 light = new Vec3(-0.64, 0.54, 0.55).normalize();
        grid(s, fragment ? 8 : 36, fragment ? 4 : 16, sun ? 19 : 22, 3,
            point -> {
                Vec3 n = point.subtract(center).normalize();
                // The sun is lit by how far it faces s.normal (0.78 to 1.0); other globes use a
                // fixed light with a wrap term, so n·light = -0.15 gives 0.26 and n·light = 1
                // gives 1.0.
                return sun ? 0.78 + 0.22 * Math.sqrt(Math.max(0.0, n.dot(s.normal)))
                    : 0.26 + 0.74 * Math.sqrt(Math.clamp((n.dot(light) + 0.15) / 1.15, 0.0, 1.0));
            },
            (u, v) -> {
                // Latitude runs from -π/2 to π/2; cos(lat) is 0 at both ends, which zeroes the
                // ridges and the ring radius so each pole closes to a point.
                double lat = (v - 0.5) * Math.PI;
                double lon = u * TURN;
                double cl = Math.cos(lat);
                double sl = Math.sin(lat);
                double ridges = cl * (0.65 * Math.cos(lon * 3.0 + 0.4) * Math.cos(lat * 4.0)
                    + 0.35 * Math.sin(5.0 * lon - 2.0 * lat));
                // Ridge depth is 1.3% of r for the sun, 24% for a fragment and 6% otherwise.
                double radius = r * (1.0 + (sun ? 0.013 : fragment ? 0.24 : 0.06) * ridges);
                double a = lon + spin + (sun ? 0.09 * Math.sin(3.0 * lat + s.age * 0.062) : 0.0);
                // A fragment is also stretched 1.18 in x and z and flattened to 0.69 in y.
                return center.add(radius * cl * Math.cos(a) * (fragment ? 1.18 : 1.0),
                    radius * sl * (fragment ? 0.69 : 0.97),
                    radius * cl * Math.sin(a));
            });
    }

    /**
     * Draws 10 arcs on a sphere of radius r; each rises and falls over its own life cycle, and
     * glow makes a wider, fainter second pass.
     */
    static void prominences(ElementalScene s, double r, boolean glow) {
        for (int i = 0; i < 10; i++) {
            double phase = s.age * 0.024 + i * 0.618;
            double life = phase - Math.floor(phase);
            // arch is 0 at the start and end of each cycle and 1 halfway, driving arc height,
            // spread and width together.
            double arch = Math.sin(Math.PI * life);
            double a = i * 2.39996 + s.age * 0.016;
            Vec3 out = new Vec3(Math.cos(a), 0.61 * Math.sin(i * 2.16),
                Math.sin(a)).normalize();
            // out's horizontal part has length 1 before normalising, so out is never parallel to Y
            // and across never degenerates.
            Vec3 across = out.cross(Y).normalize();
            Vec3 lift = out.cross(across);
            Vec3[] path = new Vec3[16];
            for (int j = 0; j < path.length; j++) {
                double t = j / (double) (path.length - 1);
                double wave = Math.sin(Math.PI * t);
                Vec3 shell = out.add(across.scale((t - 0.5) * (0.62 + 0.34 * arch))).normalize();
                double height = wave * (0.16 + 0.37 * arch)
                    + 0.05 * wave * Math.sin(t * 12.0 + phase * 5.0 + i);
                // wave is 0 at both ends, so each arc's feet sit at 0.98 r, just inside the
                // surface.
                path[j] = shell.scale(r * (0.98 + height))
                    .add(lift.scale(r * wave * 0.11 * Math.sin(6.0 * t + i)));
            }
            s.stroke(path, r * (glow ? 0.060 : 0.031) * (0.5 + 0.5 * arch), 1,
                glow ? 0.36 : 1.0);
        }
    }

    /**
     * Builds a twisting funnel of height h from the origin, then adds 15 spiralling streaks and 13
     * rising chips.
     */
    static void hurricane(ElementalScene s, double r, double h) {
        double spin = s.age * 0.105;
        // Shade rises from 0.80 at y = 0 to 1.0 at y = h; since v >= 0 and the height factor stays
        // positive, y never goes below 0.
        grid(s, 32, 17, 27, 2,
            point -> 0.80 + 0.20 * Math.min(1.0, point.y / h),
            (u, v) -> {
                double angle = u * TURN;
                double twist = angle + spin + v * 4.9;
                // The radius grows from 0.054 r at the base to 0.954 r at the top, and the twist
                // adds 4.9 rad from bottom to top.
                double radius = r * (0.054 + 0.90 * Math.pow(v, 1.63))
                    * (1.0 + 0.067 * Math.sin(3.0 * angle + 9.0 * v)
                    + 0.035 * Math.cos(7.0 * angle - 8.0 * v));
                Vec3 wobble = bend(v, r, spin);
                return wobble.add(Math.cos(twist) * radius,
                    h * (v + 0.021 * v * Math.cos(3.0 * angle + v * 8.0)),
                    Math.sin(twist) * radius);
            });
        for (int k = 0; k < 15; k++) {
            double phase = (k * 0.618 + s.age * 0.009);
            double lo = phase - Math.floor(phase);
            // Each streak spans v from lo - 0.29 to lo + 0.16, clamped to [0, 1], so streaks near
            // either end come out shorter.
            double start = Math.max(0.0, lo - 0.29);
            double end = Math.min(1.0, lo + 0.16);
            Vec3[] line = new Vec3[21];
            for (int j = 0; j < line.length; j++) {
                double v = start + (end - start) * j / (line.length - 1);
                double a = spin * 0.91 + k * 2.4 + v * 12.0;
                double radius = r * (0.062 + 0.98 * Math.pow(v, 1.6))
                    * (1.0 + 0.06 * Math.sin(a * 2.1 + 4.0 * v));
                line[j] = bend(v, r, spin)
                    .add(radius * Math.cos(a), v * h, radius * Math.sin(a));
            }
            s.stroke(line, r * (0.005 + 0.020 * lo), 3, 1.0);
        }
        for (int k = 0; k < 13; k++) {
            // Each chip climbs as t goes from 0 to 1 and shrinks to size 0 at t = 1 before
            // wrapping back to the base.
            double t = ((k / 13.0) + s.age * 0.014) % 1.0;
            double a = k * 2.4 + s.age * 0.14;
            double radius = r * (0.22 + 0.41 * t);
            Vec3 center = new Vec3(Math.cos(a) * radius, t * t * h * 0.47 + 0.08,
                Math.sin(a) * radius);
            s.chip(center, r * (0.009 + 0.013 * (k % 3)) * (1.0 - t), a);
        }
    }

    /**
     * Offsets the funnel axis sideways; sin(πv) is 0 at v = 0 and v = 1, so the base and the top
     * stay centred.
     */
    private static Vec3 bend(double v, double r, double spin) {
        double envelope = Math.sin(Math.PI * v);
        return new Vec3(r * 0.22 * envelope * Math.sin(v * 4.5 + spin * 0.32),
            0.0,
            r * 0.12 * envelope * Math.cos(v * 4.0 - spin * 0.23));
    }

    /**
     * power scales the cloud: 0 gives r = 2.6 and y = 4.7, 1 gives r = 4.15 and y = 7.0.
     */
    static void thunderhead(ElementalScene s, double power) {
        double r = 2.6 + 1.55 * power;
        double y = 4.7 + 2.3 * power;
        double spin = s.age * 0.018;
        double beat = (s.age % 24.0) / 24.0;
        // beat repeats every 24 age units, and flash is a Gaussian pulse peaking at beat 0.28, the
        // same phase as the first bolt burst in stormBolts.
        double flash = Math.exp(-Math.pow((beat - 0.28) / 0.13, 2.0));
        for (int i = 0; i < 11; i++) {
            Vec3 center = cloudCenter(i, r, y, spin);
            double size = cloudRadius(i, r);
            // i changes inside the loop, so the lambdas capture this copy of it.
            int index = i;
            grid(s, 15, 6, 25, 2,
                point -> {
                    Vec3 n = point.subtract(center).normalize();
                    double daylight = Math.clamp(0.49 + 0.38 * n.y - 0.33 * n.x
                        + 0.17 * n.z, 0.0, 1.0);
                    // Only downward-facing points near (0, y - 1.25, 0) brighten during a flash,
                    // lighting the underside.
                    double inside = Math.max(0.0, -n.y) * Math.max(0.0,
                        1.0 - point.subtract(new Vec3(0.0, y - 1.25, 0.0))
                            .length() / (r * 1.4));
                    return Math.clamp(0.37 + 0.63 * daylight + 0.68 * flash * inside, 0.0, 1.0);
                },
                (u, v) -> {
                    double a = TURN * u;
                    double lat = (v - 0.5) * Math.PI;
                    double c = Math.cos(lat);
                    double b = Math.sin(lat);
                    double lobes = 0.12 * Math.cos(3.0 * a + b * 3.0 + index) * c
                        + 0.067 * Math.sin(6.0 * a - b * 5.0) * c
                        + 0.036 * Math.cos(8.0 * a + 4.0 * b) * c;
                    double radial = size * 0.78 * (1.0 + lobes);
                    // Even puffs turn one way and odd puffs the other, at different rates.
                    double az = a + spin * (index % 2 == 0 ? 0.66 : -0.48) + index;
                    return center.add(radial * c * Math.cos(az) * 1.09,
                        radial * b * (index == 0 ? 0.79 : 0.73),
                        radial * c * Math.sin(az));
                });
        }
        stormBolts(s, r, y, false);
    }

    private static double cloudRadius(int i, double r) {
        // Puff 0 is the core (0.65 r, e.g. 1.69 at r = 2.6), puffs 1 to 5 are mid-sized and puffs
        // 6 to 10 are small.
        return r * ((i == 0 ? 0.65 : i < 6 ? 0.39 + 0.11 * Math.sin(3 * i)
            : 0.25 + 0.075 * Math.sin(i * 4)));
    }

    private static Vec3 cloudCenter(int i, double r, double y, double spin) {
        double angle = i * 2.39996 + spin * 0.67;
        // Puffs 1 to 5 orbit at 0.60 r and sit higher, puffs 6 to 10 orbit at 0.91 r and sit
        // lower, and z is squashed by 0.82.
        double orbit = i == 0 ? 0.08 : i < 6 ? 0.60 : 0.91;
        return new Vec3(Math.cos(angle) * orbit * r,
            y + (i < 6 ? 0.22 : -0.15) + 0.3 * Math.sin(1.7 * i + spin * 0.37),
            Math.sin(angle) * orbit * r * 0.82);
    }

    /**
     * Recomputes thunderhead's r, y and puff spin so each mist lands on its puff, pushed toward
     * s.normal by almost one puff radius.
     */
    static void stormVapour(ElementalScene s, double power) {
        double r = 2.6 + 1.55 * power;
        double y = 4.7 + 2.3 * power;
        for (int i = 0; i < 11; i++) {
            Vec3 center = cloudCenter(i, r, y, s.age * 0.018);
            double size = cloudRadius(i, r);
            s.mist(center.add(s.normal.scale(size * 0.99)),
                size * 2.05, size * 1.77, i, 0.99);
        }
        // Nine more mists hang about 0.53 below the puff height to fill the base.
        for (int i = 0; i < 9; i++) {
            double a = i * 2.39996 + s.age * 0.012;
            double orbit = i == 0 ? 0.0 : r * (0.25 + 0.30 * (i % 3));
            Vec3 center = new Vec3(orbit * Math.cos(a), y - 0.53
            + 0.23 * Math.cos(3.0 * a), orbit * Math.sin(a) * 0.78);
            center = center.add(s.normal.scale(r * (0.19 + 0.05 * Math.cos(i))));
            double size = r * (i == 0 ? 0.73 : 0.50 + 0.12 * Math.cos(i));
            s.mist(center, size * 1.39, size * 0.97, i + 3, 0.92);
        }
        stormBolts(s, r, y, true);
    }

    /**
     * cycle advances every 24 age units; each cycle picks a new bolt direction from its
     * whole-number part plus s.seed.
     */
    static void stormBolts(ElementalScene s, double r, double y, boolean glow) {
        double cycle = s.age / 24.0;
        double beat = cycle - Math.floor(cycle);
        double burst = Math.exp(-Math.pow((beat - 0.28) / 0.16, 2.0))
            + 0.65 * Math.exp(-Math.pow((beat - 0.72) / 0.10, 2.0));
        // Two pulses, at beat 0.28 and at 0.72 with 0.65 strength, are capped at 1 and lifted to
        // 0.15..1.0, so the bolt stays faintly visible between strikes.
        burst = 0.15 + 0.85 * Math.min(1.0, burst);
        double angle = Math.floor(cycle) * 2.4 + s.seed;
        Vec3 start = new Vec3(Math.cos(angle) * r * 0.87,
            y - 0.70, Math.sin(angle) * r * 0.65);
        Vec3 end = new Vec3(-start.x * 0.76, y - 1.82,
            -start.z * 0.86);
        Vec3[] path = new Vec3[17];
        for (int i = 0; i < path.length; i++) {
            double t = i / 16.0;
            double w = Math.sin(Math.PI * t);
            double jitter = Math.sin(i * 31.8 + angle * 3.7);
            // w is 0 at both ends, so the kinks and the downward sag leave the start and end
            // points fixed.
            path[i] = start.lerp(end, t).add(0.18 * w * Math.sin(49 * t + angle),
                w * (-0.98 + jitter * 0.37),
                w * r * 0.19 * Math.sin(8 * t + angle));
        }
        s.stroke(path, r * (glow ? 0.075 : 0.029) * (0.24 + 0.76 * burst), 0,
            glow ? 0.32 : 1.0);
        for (int k = 0; k < 3; k++) {
            // Three branches leave path[4], path[8] and path[12]; the middle one reaches farthest
            // down.
            Vec3 from = path[4 + k * 4];
            Vec3 to = from.add(0.77 * Math.sin(k + angle), -(0.45 + 1.50 * burst)
                * (k == 1 ? 1.0 : 0.56), 0.64 * Math.cos(2 * k + angle));
            s.stroke(new Vec3[]{from, from.lerp(to, 0.39).add(0.18, 0.0, -0.13),
                    from.lerp(to, 0.69).add(-0.16, 0.10, 0.14), to},
                r * (glow ? 0.039 : 0.015) * (0.24 + 0.76 * burst), 0,
                glow ? 0.30 : 1.0);
        }
    }

    private ElementalVolumes() {
    }
}
