/*
 * Emits procedural effect geometry straight into a VertexConsumer as four-vertex faces:
 * camera-facing flame sprites, a rough sphere, a six-sided lance, wavy rings, a tornado funnel and
 * spiralling beam ribbons. Every shape builds corner positions, then sends them through quad or
 * vertex, which write them relative to the current PoseStack entry. Only flames pushes and pops
 * its own transforms, so callers set placement and scale before each call. The tornado builds on
 * funnel, funnelRadius and orbit.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.FlameAnimation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Procedural meshes for the elemental skill renderers.
 */
public final class ElementalMesh {
    /**
     * All members are static, so the private constructor stops instances being made.
     */
    private ElementalMesh() {}

    /** Camera-facing textured flame quads sampled along the delta. */
    public static void flames(VertexConsumer consumer, PoseStack pose, Vec3 delta, double age,
            Quaternionf camera, TextureAtlasSprite first,
            TextureAtlasSprite second) {
        for (FlameAnimation.Tongue tongue : FlameAnimation.sample(delta, age)) {
            // Texture index 0 selects the first sprite; any other index selects the second.
            var sprite = tongue.texture() == 0 ? first : second;
            Vec3 center = tongue.center();
            // Pushing keeps this tongue's translation and camera rotation from leaking into the
            // next tongue or into the caller's pose.
            pose.pushPose();
            pose.translate(center.x, center.y, center.z);
            pose.mulPose(camera);
            // Taking the sine of the rotation keeps the tilt swinging within plus or minus 14
            // degrees.
            pose.mulPose(Axis.ZP.rotationDegrees((float) (Math.sin(tongue.rotation()) * 14.0)));
            // Halving lets the quad extend equally either side of the tongue center.
            double w = tongue.width() / 2, h = tongue.height() / 2;
            float u0 = sprite.getU0(), u1 = sprite.getU1(), v0 = sprite.getV0(), v1 = sprite.getV1();
            Vec3 normal = new Vec3(0, 0, 1);
            // Bottom corners take V1 and top corners V0, so the sprite's top row lands on the
            // upper edge; all four corners are full bright and white, tinted only by alpha.
            vertex(consumer, pose.last(), new Vec3(-w, -h, 0), u0, v1, 0xFFFFFF, tongue.alpha(), LightTexture.FULL_BRIGHT, normal);
            vertex(consumer, pose.last(), new Vec3(w, -h, 0), u1, v1, 0xFFFFFF, tongue.alpha(), LightTexture.FULL_BRIGHT, normal);
            vertex(consumer, pose.last(), new Vec3(w, h, 0), u1, v0, 0xFFFFFF, tongue.alpha(), LightTexture.FULL_BRIGHT, normal);
            vertex(consumer, pose.last(), new Vec3(-w, h, 0), u0, v0, 0xFFFFFF, tongue.alpha(), LightTexture.FULL_BRIGHT, normal);
            // Popping restores the pose for the next tongue.
            pose.popPose();
        }
    }

    /**
     * Color is packed 0xRRGGBB and split into channels, with alpha passed on its own. For example,
     * 0xFF7B12 becomes 255, 123, 18. The pose transforms both the position and the normal.
     */
    public static void vertex(VertexConsumer consumer, PoseStack.Pose pose,
            Vec3 p, float u, float v, int color, int alpha, int light, Vec3 normal) {
        consumer.addVertex(pose, (float) p.x, (float) p.y, (float) p.z).setColor((color >> 16) & 255,
                (color >> 8) & 255, color & 255, alpha).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
    }

    /**
     * Treats a as the angle down from +Y and b as the angle around Y, scaling the radius by a
     * noise term times rough. Every term carries sin(a), so the poles stay at radius 1, and rough
     * 0 gives a plain unit sphere.
     */
    private static Vec3 point(double a, double b, double rough) {
        double r = 1 + rough * (Math.sin(b * 5 + Math.sin(a * 3)) * Math.sin(a) + 0.35 * Math.cos(a * 7) * Math.sin(a));
        return new Vec3(Math.sin(a) * Math.cos(b) * r, Math.cos(a) * r, Math.sin(a) * Math.sin(b) * r);
    }

    public static void quad(VertexConsumer consumer, PoseStack.Pose pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
            int color, int alpha, int light) {
        // The normal comes from the winding a, b, c, so reversing the corner order flips it. Each
        // quad maps the full 0 to 1 UV square.
        Vec3 n = b.subtract(a).cross(c.subtract(a)).normalize();
        vertex(consumer, pose, a, 0, 0, color, alpha, light, n);
        vertex(consumer, pose, b, 1, 0, color, alpha, light, n);
        vertex(consumer, pose, c, 1, 1, color, alpha, light, n);
        vertex(consumer, pose, d, 0, 1, color, alpha, light, n);
    }

    /** Unit sphere whose surface is displaced by the given roughness. */
    public static void sphere(VertexConsumer consumer, PoseStack pose, int color, int alpha, int light, double rough) {
        // Both angles step by pi/12 (15 degrees): 12 rows cover 0 to pi and 24 columns cover the
        // full circle, giving 288 quads.
        for (int lat = 0; lat < 12; lat++) for (int lon = 0; lon < 24; lon++) {
            double a = lat * Math.PI / 12, b = lon * Math.PI / 12;
            // The added constant is pi/12, one step, and the corners go in the order that quad
            // expects.
            Vec3[] p = {point(a, b, rough), point(a, b + 0.2617993877991494, rough),
                    point(a + 0.2617993877991494, b + 0.2617993877991494, rough),
                    point(a + 0.2617993877991494, b, rough)};
            for (int n = 0; n < 4; n++) {
                // U advances for corners 1 and 2, which sit at b plus one step, and V for corners
                // 2 and 3, at a plus one step.
                float u = (float)((lon + (n == 1 || n == 2 ? 1 : 0)) / 24.0);
                float v = (float)((lat + (n >= 2 ? 1 : 0)) / 12.0);
                // The normal is the undisplaced direction from the center, so lighting stays
                // smooth however rough the surface is.
                vertex(consumer, pose.last(), p[n], u, v, color, alpha, light, p[n].normalize());
            }
        }
    }

    /** Hexagonal lance with a long front tip and a shorter back point. */
    public static void lance(VertexConsumer consumer, PoseStack pose, int color, int light) {
        for (int n = 0; n < 6; n++) {
            double a = n * Math.PI / 3, b = (n + 1) * Math.PI / 3;
            // Six 60-degree edges form a hexagon of radius 0.34 at z = -0.6.
            Vec3 p = new Vec3(Math.cos(a) * 0.34, Math.sin(a) * 0.34, -0.6);
            Vec3 q = new Vec3(Math.cos(b) * 0.34, Math.sin(b) * 0.34, -0.6);
            Vec3 tip = new Vec3(0, 0, 2.8), back = new Vec3(0, 0, -1.2);
            // Repeating tip makes each front face a triangle reaching z = 2.8. The back face swaps
            // p and q so its normal points the opposite way, towards z = -1.2.
            quad(consumer, pose.last(), p, q, tip, tip, color, 255, light);
            quad(consumer, pose.last(), q, p, back, back, color, 255, light);
        }
    }

    /** Wavy ring band of the given radius and width, rotated by age. */
    public static void orbit(VertexConsumer consumer, PoseStack pose, double radius, double width,
            double age, int color, int alpha, int light) {
        for (int n = 0; n < 64; n++) {
            // There are 64 steps of pi/32 around the full circle, with age added so the band turns
            // over time.
            double a = n * Math.PI / 32 + age, b = (n + 1) * Math.PI / 32 + age;
            // The inner edge sits at radius and the outer at radius + width. Height ripples by
            // plus or minus 0.15 with three waves per turn, and the waves drift with age.
            quad(consumer, pose.last(), new Vec3(Math.cos(a) * radius, Math.sin(a * 3 + age) * 0.15, Math.sin(a) * radius),
                    new Vec3(Math.cos(b) * radius, Math.sin(b * 3 + age) * 0.15, Math.sin(b) * radius),
                    new Vec3(Math.cos(b) * (radius + width), Math.sin(b * 3 + age) * 0.15, Math.sin(b) * (radius + width)),
                    new Vec3(Math.cos(a) * (radius + width), Math.sin(a * 3 + age) * 0.15, Math.sin(a) * (radius + width)), color, alpha, light);
        }
    }

    /**
     * Radius profile for the tornado mesh. The base keeps 13% of the full radius and widens
     * towards the top along a 0.7 power curve.
     */
    public static double funnelRadius(double heightFraction, double radius) {
        // Fractions outside 0 to 1 are clamped. For example, h = 0.5 gives 0.5^0.7, about 0.616,
        // so the result is 0.13 + 0.87 * 0.616, about 0.666 of radius.
        double h = Math.max(0.0, Math.min(1.0, heightFraction));
        return radius * (0.13 + 0.87 * Math.pow(h, 0.70));
    }

    /** Grey funnel with three rising coils and two ring bands. */
    public static void tornado(VertexConsumer consumer, PoseStack pose, double radius, double age, int light) {
        // Height is 2.1 times radius, capped at 112, and sway is 0.08 times radius, capped at 3.
        double height = Math.min(112.0, radius * 2.1), sway = Math.min(3.0, radius * 0.08);
        int bands = 24, sides = 36;
        for (int h = 0; h < bands; h++) for (int n = 0; n < sides; n++) {
            double y0 = h / (double) bands, y1 = (h + 1) / (double) bands;
            double a = n * Math.PI / 18, b = (n + 1) * Math.PI / 18;
            Vec3[] p = {funnel(y0, a, radius, height, age, sway), funnel(y0, b, radius, height, age, sway),
                    funnel(y1, b, radius, height, age, sway), funnel(y1, a, radius, height, age, sway)};
            // Shade ranges from 75 to 145, and blue adds at most 9, so each channel fits in a
            // byte; the extra green and blue give the grey a cool tint.
            int shade = (int)(110 + 35 * Math.sin(a * 3 + age * 0.035 - y0 * 22));
            int color = (shade << 16) | ((shade + 5) << 8) | (shade + 9);
            quad(consumer, pose.last(), p[0], p[1], p[2], p[3], color, 100, light);
        }
        // Three coils are spaced 120 degrees apart, and each makes six turns (12 pi) in 160 steps,
        // scrolling with age.
        for (int coil = 0; coil < 3; coil++) for (int n = 0; n < 160; n++) {
            double y = n / 160.0, y1 = (n + 1) / 160.0;
            double a = y * Math.PI * 12 - age * 0.16 + coil * Math.PI * 2 / 3;
            double b = y1 * Math.PI * 12 - age * 0.16 + coil * Math.PI * 2 / 3;
            // Scaling the radius by 1.02 places the coils just outside the funnel shell.
            Vec3 p = funnel(y, a, radius * 1.02, height, age, sway), q = funnel(y1, b, radius * 1.02, height, age, sway);
            // Each coil strip is raised vertically by at least 0.12.
            double width = Math.max(0.12, radius * 0.025);
            quad(consumer, pose.last(), p, q, q.add(0, width, 0), p.add(0, width, 0), 0xD4DCE2, 150, light);
        }
        // The two rings sit at 40% and 80% of the radius and spin in opposite directions.
        orbit(consumer, pose, radius * 0.40, radius * 0.08, age * 0.09, 0x9B8062, 100, light);
        orbit(consumer, pose, radius * 0.80, radius * 0.04, -age * 0.06, 0xB5A18A, 65, light);
    }

    private static Vec3 funnel(double y, double a, double r, double height, double age, double sway) {
        // The funnel profile is rippled by plus or minus 6%, varying with angle, height and age.
        double radius = funnelRadius(y, r) * (1 + 0.06 * Math.sin(a * 5 + y * 25 - age * 0.07));
        // Sway is multiplied by y, so the base at y = 0 stays fixed while the top drifts.
        return new Vec3(Math.cos(a) * radius + Math.sin(age * 0.025 + y * 4) * sway * y,
                y * height, Math.sin(a) * radius + Math.cos(age * 0.025 + y * 4) * sway * y);
    }

    /** Three spiralling ribbons along the given vector; the style selects color, speed and width. */
    public static void beam(VertexConsumer consumer, PoseStack pose, Vec3 total, int style, double age, int light) {
        // Near-zero vectors return early, so no direction is ever normalized from nothing.
        double length = total.length(); if (length < 0.01) return;
        Vec3 direction = total.normalize();
        Vec3 side = direction.cross(new Vec3(0, 1, 0)).normalize();
        // A vertical direction makes the cross product with world up vanish, so the X axis is used
        // to keep a usable side vector.
        if (side.lengthSqr() < 0.01) side = new Vec3(1, 0, 0);
        Vec3 up = side.cross(direction).normalize();
        // Style 0 is orange, style 1 light blue, and any other style pale green-white.
        int color = style == 0 ? 0xFF7B12 : style == 1 ? 0x56CCFF : 0xD0F6EE;
        int ribbons = 3, segments = 32;
        for (int ribbon = 0; ribbon < ribbons; ribbon++) for (int n = 0; n < segments; n++) {
            // Progress wraps modulo 1, so segments keep scrolling from start to end; style 1
            // scrolls more slowly.
            double progress = (n / (double) segments + age * (style == 1 ? 0.024 : 0.038)) % 1.0;
            // Each segment covers 0.76 (style 1) or 0.48 of its slot, leaving gaps, and is clipped
            // at the beam's end.
            double d0 = length * progress, d1 = Math.min(length, d0 + length / segments * (style == 1 ? 0.76 : 0.48));
            double a0 = d0 * 0.7 - age * 0.5 + ribbon * Math.PI * 2 / 3, a1 = d1 * 0.7 - age * 0.5 + ribbon * Math.PI * 2 / 3;
            // Spiral radius starts at 0.09 and grows with distance, adding at most 1.4.
            double r0 = 0.09 + Math.min(1.4, d0 * 0.027), r1 = 0.09 + Math.min(1.4, d1 * 0.027);
            Vec3 p = direction.scale(d0).add(side.scale(Math.cos(a0) * r0)).add(up.scale(Math.sin(a0) * r0));
            Vec3 q = direction.scale(d1).add(side.scale(Math.cos(a1) * r1)).add(up.scale(Math.sin(a1) * r1));
            // The conditional binds first: style 2 gets a fixed 0.10, while other styles get 0.18
            // plus up to 0.35 as distance grows.
            Vec3 width = up.scale(style == 2 ? 0.10 : 0.18 + Math.min(0.35, d0 * 0.007));
            // Alpha fades in over the first twelfth of progress and out over the last eighth; at
            // progress 0.5 it is the full 190, or 110 for style 2.
            int alpha = (int)((style == 2 ? 110 : 190) * Math.min(1.0, progress * 12.0) * Math.min(1.0, (1 - progress) * 8.0));
            quad(consumer, pose.last(), p.subtract(width), q.subtract(width), q.add(width), p.add(width),
                    color, alpha, light);
        }
    }
}
