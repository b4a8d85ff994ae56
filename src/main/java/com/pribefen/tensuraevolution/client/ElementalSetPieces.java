/*
 * Builds composite elemental effects on an ElementalScene. scene and emission create a scene over
 * the buffer for ElementalMaterial.TYPE or GLOW respectively. The other methods draw into a scene
 * passed to them by calling its primitives and ElementalVolumes. Every placement is a sine or
 * cosine of the scene's age, the index and the inputs, so the same inputs give the same frame. The
 * element number chooses the variant.
 */
package com.pribefen.tensuraevolution.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Composed elemental effects built from scene primitives. */
final class ElementalSetPieces {
    private static final double TAU = Math.PI * 2.0;
    private static final Vec3 X = new Vec3(1, 0, 0), Z = new Vec3(0, 0, 1);
    private static final Vec3 Y = new Vec3(0, 1, 0);

    static ElementalScene scene(PoseStack p, MultiBufferSource b,
                                Quaternionf camera, double age, int seed) {
        return new ElementalScene(b.getBuffer(ElementalMaterial.TYPE),
            p, camera, age, seed);
    }

    static void projectile(ElementalScene s, int element, double radius,
                           Vec3 velocity, boolean moving) {
        // The radius has a floor of 0.07, and clock drives every rotation in the projectile.
        double r = Math.max(.07, radius), clock = s.age * .043;
        if (element == 0) {
            ElementalVolumes.globe(s, Vec3.ZERO, r, true, false, 0);
            ElementalVolumes.prominences(s, r, false);
        } else if (element == 3) {
            // Core globe surrounded by orbiting fragments.
            ElementalVolumes.globe(s, Vec3.ZERO, r, false, false, 0);
            // Distances run from 1.10r to 1.52r; the y term tilts the orbit and z is squashed to
            // 0.82.
            for (int i = 0; i < 13; i++) {
                // Evenly spaced angles on a tilted, uneven orbit.
                double angle = TAU * i / 13.0 + clock * .63;
                double distance = r * (1.31 + .21 * Math.sin(i * 13.8));
                Vec3 center = new Vec3(distance * Math.cos(angle),
                    distance * (.33 * Math.sin(angle) + .14 * Math.cos(angle * 2 + i)),
                    distance * Math.sin(angle) * .82);
                // Sizes range from 0.038r to 0.143r.
                double size = r * (.038 + .105 * Math.pow(.5 + .5 * Math.sin(i * 6.8), 2));
                // Indices 0, 3, 6, 9 and 12 become small globes seeded i + 1; the other eight
                // become chips.
                if (i % 3 == 0) ElementalVolumes.globe(s, center, size, false, true, i + 1);
                else s.chip(center, size, angle * 1.2);
            }
        } else {
            for (int i = 0; i < 13; i++) {
                // Shards lie on a golden-angle sphere, with upAmount stepping from 12/13 down to
                // -12/13.
                double angle = i * 2.39996 + clock * .18, upAmount = 1 - 2 * (i + .5) / 13.0;
                // ring keeps the direction at unit length: for i = 0, up ≈ 0.923 and ring ≈ 0.385.
                double ring = Math.sqrt(1 - upAmount * upAmount);
                Vec3 direction = new Vec3(ring * Math.cos(angle), upAmount, ring * Math.sin(angle));
                // Each shard starts 0.16r inside the centre and points outward.
                s.shard(direction.scale(-r * .16), direction, r * (1.07 + .24 * Math.sin(i * 7)), r * .38, i, 1.0);
            }
            for (int i = 0; i < 3; i++) {
                double tilt = clock + i * 2.1;
                // The axis always has a horizontal part, so crossing it with Y never gives a zero
                // vector.
                Vec3 axis = new Vec3(Math.cos(tilt), .23, Math.sin(tilt)).normalize();
                s.ring(Vec3.ZERO, axis, axis.cross(Y).normalize(), r * (1 + i * .13), r * .066,
                    tilt, 3.5, 1, .84);
            }
        }
        // The trail is drawn only above a speed of 0.1 (squared 0.01).
        if (moving && velocity.lengthSqr() > .01) {
            Vec3 tail = velocity.normalize().scale(-1);
            for (int i = 1; i <= 6; i++) {
                Vec3 position = tail.scale(r * i * .34);
                // Trail sizes shrink from about 0.71r at i = 1 to 0.12r at i = 6.
                double size = r * (1 - i / 7.0) * .83;
                if (element == 0) s.cloud(position, size, size, 5, i * 19, (1 - i / 7.0) * .9);
                else s.ring(position, s.right, s.up, size, size * .22, i, 4.4, element, (1 - i / 7.0) * .72);
            }
        }
    }

    static void wake(ElementalScene s, int element, Vec3 velocity, double scale) {
        // Very slow velocity is skipped so that normalize is not given a near-zero vector.
        if (velocity.lengthSqr() < 1.0E-3) return;
        Vec3 back = velocity.normalize().scale(-1);
        // X is used as the reference when the wake is nearly vertical, so the cross product does
        // not vanish.
        Vec3 side = back.cross(Math.abs(back.y) > .94 ? X : Y).normalize();
        Vec3 up = side.cross(back);
        for (int i = 0; i < 6; i++) {
            // % binds with *, so this is frac(age·0.13). phase stays within [0, 1) and each slot
            // drifts backward, then wraps.
            double phase = (i + s.age * .13 % 1.0) / 6.0;
            double angle = i * 2.4 + s.age * .11;
            Vec3 radial = side.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
            // Puffs travel from 0.3 to 3.8 times scale behind the body and spread out as they go.
            Vec3 center = back.scale(scale * (.3 + phase * 3.5)).add(radial.scale(scale * phase * .46));
            if (element == 1) {
                s.cloud(center, .18 * scale * (1 - phase), .20 * scale * (1 - phase), 15, i, 1 - phase);
            } else if (element == 3) {
                s.cloud(center, .33 * scale * (1 - phase), .22 * scale * (1 - phase), 13, i, .84 * (1 - phase));
            } else {
                s.ring(center, side, up, scale * (.35 + phase * .9),
                    scale * .16, angle, 3.4, 2, 1 - phase);
            }
        }
    }

    static void hurricane(ElementalScene s, double radius, double height) {
        // Radii below 0.1 draw nothing.
        if (radius >= .1) ElementalVolumes.hurricane(s, radius, height);
    }

    static void stormCharge(ElementalScene s, int element, double pressure) {
        // At pressure 0 the radius is 0.115 and at pressure 1 it is 0.165; below pressure -0.3 the
        // hurricane call draws nothing.
        if (element == 2) hurricane(s, .115 + .05 * pressure, .22 + .1 * pressure);
        else ElementalVolumes.thunderhead(s, pressure);
    }

    static ElementalScene emission(PoseStack p, MultiBufferSource b, Quaternionf camera,
                                   double age, int seed) {
        return new ElementalScene(b.getBuffer(ElementalMaterial.GLOW), p, camera, age, seed);
    }

    static void solarGlow(ElementalScene s, double radius) {
        double r = Math.max(.07, radius);
        // The halo pulses by ±0.026r around 1.58r.
        s.halo(Vec3.ZERO, r * (1.58 + .026 * Math.sin(s.age * .18)), .78);
        ElementalVolumes.prominences(s, r, true);
    }

    static void iceWave(ElementalScene s, double radius, double age) {
        // The wave completes over 80 age units; at age 40, eased is 0.5 and front is 0.75·radius.
        double eased = Math.clamp(age / 80.0, 0, 1);
        // Ease-out expansion: the front slows as it approaches the full radius.
        double front = radius * (1 - Math.pow(1 - eased, 2));
        s.ring(new Vec3(0, .12, 0), X, Z, front, Math.max(.18, radius * .036),
            0, TAU, 1, 1 - eased);
        // The inner ring appears once eased passes 0.08, which is age 6.4.
        if (eased > .08) {
            s.ring(new Vec3(0, .25, 0), X, Z, front * .86, Math.max(.15, radius * .019),
                -.4, TAU, 1, (1 - eased) * .8);
        }
    }

    private ElementalSetPieces() {}
}
