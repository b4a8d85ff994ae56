/*
 * Builds full-bright aura geometry as quads through ElementalMesh into a caller's vertex consumer,
 * in the given pose: drifting embers, an ice charge ring with rising crystals, an expanding ice
 * wall, and a pass-through to the conduction aura body. The embers and ice wave draw nothing for
 * non-finite values or when their age is outside its lifetime.
 */
package com.pribefen.tensuraevolution.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.phys.Vec3;

public final class ElementalAuraMesh {
    private static final int LIGHT = LightTexture.FULL_BRIGHT;

    /**
     * Two crossed quads along the same segment, one offset sideways along (w, 0, 0.6w) and one
     * vertically, so the streak shows from more angles than a single quad.
     */
    private static void streak(VertexConsumer vb, PoseStack pose, Vec3 tail,
            Vec3 head, double width, int rgb, int alpha) {
        Vec3 side = new Vec3(width, 0, width * 0.6);
        Vec3 up = new Vec3(0, width, 0);
        ElementalMesh.quad(vb, pose.last(), tail.subtract(side), head.subtract(side),
                head.add(side), tail.add(side), rgb, alpha, LIGHT);
        ElementalMesh.quad(vb, pose.last(), tail.subtract(up), head.subtract(up),
                head.add(up), tail.add(up), rgb, alpha, LIGHT);
    }

    public static void conduction(VertexConsumer vb, PoseStack pose,
            double radius, double height, double time) {
        ConductionAuraMesh.body(vb, pose, radius, height, time);
    }

    public static void embers(VertexConsumer vb, PoseStack pose,
            double height, double elapsed) {
        // Embers live for 12 ticks; progress runs from 0 to 1 over that time.
        if (!Double.isFinite(height) || !Double.isFinite(elapsed)
                || height <= 0 || elapsed < 0 || elapsed >= 12) return;
        double progress = elapsed / 12.0;
        for (int i = 0; i < 24; i++) {
            // A fixed angle step per index spreads the 24 embers around the axis without lining
            // them up.
            double angle = i * 2.399963;
            double radius = 0.15 + progress * (0.6 + 0.3 * Math.sin(i * 3.7));
            Vec3 ash = new Vec3(Math.cos(angle) * radius,
                    height * ((i + 0.5) / 24.0) + progress * 0.3 - progress * progress * 0.6,
                    Math.sin(angle) * radius);
            Vec3 tail = ash.add(Math.cos(angle) * (0.05 + progress * 0.12), 0.025,
                    Math.sin(angle) * (0.05 + progress * 0.12));
            // Width shrinks from 0.022 to 0.004 and alpha from 235 to 0; every third ember takes
            // the paler colour.
            streak(vb, pose, ash, tail, 0.018 * (1 - progress) + 0.004,
                    i % 3 == 0 ? 0xFFE6A2 : 0xFF7624,
                    (int) (235 * (1 - progress)));
        }
    }

    public static void iceCharge(VertexConsumer vb, PoseStack pose, double age) {
        // The ring has radius 1 and turns backward with age while the crystals turn forward.
        ElementalMesh.orbit(vb, pose, 1.0, 0.035, -age * 0.035, 0xB9EAFF, 160, LIGHT);
        for (int i = 0; i < 12; i++) {
            double angle = i * Math.PI / 6 + age * 0.02;
            Vec3 crystal = new Vec3(Math.cos(angle),
                    0.10 + 0.16 * Math.sin(age * 0.12 + i), Math.sin(angle));
            streak(vb, pose, crystal, crystal.add(0, 0.16, 0), 0.025, 0xD5F7FF, 170);
        }
    }

    public static void iceWave(VertexConsumer vb, PoseStack pose, double radius,
            double age) {
        // Full radius is reached at 60 ticks through a square-root growth, and alpha fades to zero
        // at 80; with radius 10 at age 15, current is 5 and alpha is 138.
        if (!Double.isFinite(radius) || !Double.isFinite(age)
                || radius <= 0 || age < 0 || age >= 80) return;
        double freeze = Math.min(1, age / 60.0);
        double current = radius * Math.sqrt(freeze);
        int alpha = (int) (170 * (1 - age / 80.0));
        // 96 steps of pi/48 close a full circle, with the wall standing 0.35 high from 0.12 above
        // the origin.
        for (int i = 0; i < 96; i++) {
            double a = i * Math.PI / 48.0;
            double b = (i + 1) * Math.PI / 48.0;
            Vec3 c = new Vec3(Math.cos(a) * current, 0.12, Math.sin(a) * current);
            Vec3 d = new Vec3(Math.cos(b) * current, 0.12, Math.sin(b) * current);
            ElementalMesh.quad(vb, pose.last(), c, d, d.add(0, 0.35, 0),
                    c.add(0, 0.35, 0), 0xB5EAFF, alpha, LIGHT);
        }
    }

    private ElementalAuraMesh() {
    }
}
