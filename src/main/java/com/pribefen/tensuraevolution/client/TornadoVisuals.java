/*
 * Builds a tornado mesh. render stacks 24 ribbons of 20 quads each up a funnel, and point maps a
 * height fraction and angle to a 3D position. Age drives both the spin and a sideways sway.
 */
package com.pribefen.tensuraevolution.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

/** Twenty-four spiralling ribbons that form a visible vortex. */
public final class TornadoVisuals {
    private TornadoVisuals() {
    }

    public static void render(VertexConsumer vertices, PoseStack pose, double radius, double age, int light) {
        PoseStack.Pose matrix = pose.last();
        // For example, radius 10 gives height 21, while radius 60 hits the 112 cap.
        double height = Math.min(112, radius * 2.1);
        for (int lane = 0; lane < 24; lane++) {
            for (int n = 0; n < 20; n++) {
                // The 0.37 lane offset staggers the ribbons. For lane 1 and n 19, (19.37 % 20) /
                // 20 gives about 0.9685.
                double t1 = ((n + lane * 0.37) % 20) / 20.0;
                double t2 = Math.min(1.0, t1 + 0.026);
                double angle = lane * 2.39996 + age * 0.14 + t1 * 12.0;
                Vec3 first = point(radius, height, t1, angle, age);
                Vec3 second = point(radius, height, t2, angle + 0.3, age);
                double width = 0.10 + radius * 0.01 + t1 * 0.16;
                Vec3 side = new Vec3(0, width, 0);
                ElementalMesh.quad(vertices, matrix,
                        first.subtract(side), second.subtract(side), second.add(side), first.add(side),
                        lane % 3 == 0 ? 0xE4EEEC : 0xB4C1C0, 165, light);
            }
        }
    }

    public static Vec3 point(double radius, double height, double t, double angle, double age) {
        // The width is 10% of the radius at the base and the full radius at t = 1. The 0.72
        // exponent widens the funnel quickly low down.
        double local = radius * (0.10 + 0.90 * Math.pow(t, 0.72));
        return new Vec3(Math.cos(angle) * local + Math.sin(age * 0.025) * t * t * radius * 0.12,
                height * t,
                Math.sin(angle) * local);
    }
}
