/*
 * Draws two kinds of motion from quads sent through ElementalMesh into the given VertexConsumer
 * under the top of the given PoseStack, full-bright: charge makes a twisting spiral of three arms
 * (plus flame rings for element 0), and impact makes an expanding, fading ring (plus lances for
 * elements 0, 1 and 3). Every shape comes from sines of age, radius and progress, so equal inputs
 * give equal geometry. Non-finite inputs return before anything is drawn. Each pushPose has a
 * matching popPose, so the caller's pose is the same afterwards.
 */
package com.pribefen.tensuraevolution.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.phys.Vec3;

/** View-local continuous motion for element charges and impacts. */
public final class ElementalMotion {
    private static final int LIGHT = LightTexture.FULL_BRIGHT;

    /**
     * Any element outside 0 to 2, negative values included, takes the default colour.
     */
    private static int color(int element) {
        return switch (element) {
            case 0 -> 0xFFB64A; // orange fire
            case 1 -> 0xC9F5FF;
            case 2 -> 0xD1FFF0;
            default -> 0xC5A680;
        };
    }

    public static void charge(VertexConsumer v, PoseStack p, int element, double age) {
        // NaN or infinite age would put NaN into every vertex, so nothing is drawn.
        if (!Double.isFinite(age)) return;
        // Three arms of 32 segments each give 96 quads.
        for (int arm = 0; arm < 3; arm++) {
            for (int i = 0; i < 32; i++) {
                double t0 = i / 32.0;
                double t1 = (i + 1) / 32.0;
                // The 2π/3 term spaces the arms 120° apart; element 2 turns at 0.11 radians per
                // age unit instead of 0.045.
                double swirl = age * (element == 2 ? 0.11 : 0.045) + arm * Math.PI * 2.0 / 3.0;
                // Each arm winds through 1.5π (270°) on its way from bottom to top.
                double a0 = t0 * Math.PI * 1.5 + swirl;
                double a1 = t1 * Math.PI * 1.5 + swirl;
                // The arm radius breathes between 1.08 and 1.24; the end vertex uses a phase 0.1
                // ahead.
                double inward = 1.16 + 0.08 * Math.sin(age * 0.17 + arm);
                double inward1 = 1.16 + 0.08 * Math.sin(age * 0.17 + arm + 0.1);
                // Height runs from -0.85 at t0 = 0 to +0.85 at t1 = 1.
                Vec3 x0 = new Vec3(Math.cos(a0) * inward, (t0 - .5) * 1.7, Math.sin(a0) * inward);
                Vec3 x1 = new Vec3(Math.cos(a1) * inward1, (t1 - .5) * 1.7, Math.sin(a1) * inward1);
                // sin(t0·π) is 0 at the first segment and peaks at t0 = 0.5, so element 0's ribbon
                // is at most 0.09 wide.
                double width = (element == 0 ? .09 : .045) * Math.sin(t0 * Math.PI);
                Vec3 side = new Vec3(Math.cos(a0) * width, width * .4, Math.sin(a0) * width);
                // The value after the colour follows the same taper: 0 at i = 0 and 170 at i = 16.
                ElementalMesh.quad(v, p.last(), x0.subtract(side), x1.subtract(side),
                        x1.add(side), x0.add(side), color(element), (int) (170 * Math.sin(t0 * Math.PI)), LIGHT);
            }
        }
        if (element == 0) {
            for (int ring = 0; ring < 8; ring++) {
                p.pushPose();
                // Eight flame slices sit 45° apart and together turn 1.7° per age unit.
                p.mulPose(Axis.YP.rotationDegrees(ring * 45 + (float) age * 1.7F));
                p.mulPose(Axis.ZP.rotationDegrees((float) (20 * Math.sin(age * .08 + ring))));
                // The outer end sways between 1.0 and 1.5, while the inner end stays at 0.7.
                double r = 1.25 + 0.25 * Math.sin(age * .22 + ring * 2.4);
                ElementalMesh.quad(v, p.last(), new Vec3(.7,-.06,0), new Vec3(r,-.04,0),
                        new Vec3(r + .16,.04,0), new Vec3(.7,.06,0), 0xFF7B22, 140, LIGHT);
                p.popPose();
            }
        }
    }

    public static void impact(VertexConsumer v, PoseStack p, int element,
                              double radius, double progress, double age) {
        // Progress must lie strictly between 0 and 1, and radius must be positive.
        if (!Double.isFinite(radius) || !Double.isFinite(progress) || !Double.isFinite(age) ||
            radius <= 0 || progress <= 0 || progress >= 1) return;
        // The square root makes the ring start fast: at progress 0.25 it already reaches half the
        // radius.
        double r = radius * Math.sqrt(progress);
        // Crown height peaks at progress 0.5; radius 10 gives at most 1.6, and small radii keep a
        // 0.1 floor.
        double crown = Math.max(0.1, radius * 0.16) * Math.sin(progress * Math.PI);
        // The value fades quadratically: at progress 0.5 it is 210·0.25 = 52.
        int outer = (int) (210 * (1 - progress) * (1 - progress));
        for (int i = 0; i < 64; i++) {
            // 64 steps of π/32 close the full circle.
            double a0 = i * Math.PI / 32.0, a1 = (i + 1) * Math.PI / 32.0;
            double shock = element == 3 ? 1.0 + 0.07 * Math.sin(i * 2.4) : 1;
            // Element 2 waves three times around the ring, element 1 is lifted flat, and the
            // others stay at 0.
            double lift = element == 2 ? crown * (.5 + .5 * Math.sin(a0 * 3 + age * .16)) :
                element == 1 ? crown * .22 : 0;
            // Width shrinks with progress but never drops below 0.06.
            double width = Math.max(.06, radius * (element == 0 ? .08 : .025) * (1 - progress));
            Vec3 b0 = new Vec3(Math.cos(a0)*r*shock, lift, Math.sin(a0)*r*shock);
            Vec3 b1 = new Vec3(Math.cos(a1)*r*shock, lift, Math.sin(a1)*r*shock);
            // Element 3 uses a vertical rupture; the others extend outward from the ring.
            Vec3 side = element == 3 ? new Vec3(0, crown*(.4+.4*Math.sin(i*2.2)), 0) :
                new Vec3(Math.cos(a0)*width,width*.3,Math.sin(a0)*width);
            ElementalMesh.quad(v, p.last(), b0, b1,
                new Vec3(b1.x+side.x,b1.y+side.y,b1.z+side.z),
                new Vec3(b0.x+side.x,b0.y+side.y,b0.z+side.z),
                color(element), outer, LIGHT);
        }
        if (element == 0 || element == 1 || element == 3) {
            for (int i = 0; i < 12; i++) {
                p.pushPose();
                // Twelve lances sit 30° apart and turn slowly with age, at 60% of the current ring
                // radius.
                double a = i * Math.PI / 6.0 + age * .025;
                p.translate(Math.cos(a)*r*.6, crown*(.3+.2*Math.sin(i)), Math.sin(a)*r*.6);
                p.mulPose(Axis.YP.rotationDegrees((float)(-a * 180 / Math.PI)));
                // Element 1 pitches its lances at -65°, the others at -25°.
                p.mulPose(Axis.XP.rotationDegrees(element == 1 ? -65 : -25));
                // Scale falls to 0 as progress nears 1; element 1 is stretched 1.8 times along z.
                float s = (float)(Math.max(.05, radius * .035) * (1 - progress));
                p.scale(s, s, s * (element == 1 ? 1.8F : 1F));
                ElementalMesh.lance(v, p, color(element), LIGHT);
                p.popPose();
            }
        }
    }

    private ElementalMotion() {}
}
