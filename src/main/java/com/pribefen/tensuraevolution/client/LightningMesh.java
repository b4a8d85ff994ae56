/*
 * Builds a lightning bolt as flat full-bright quads running from the local origin to a delta
 * vector. arc samples points along the line, pushes each one sideways and upwards by a sine jitter
 * that fades out at both ends, and passes each pair of neighbouring points to segment. segment
 * widens that pair into a quad through ElementalMesh.quad.
 */
package com.pribefen.tensuraevolution.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.phys.Vec3;

/** Jagged lightning arcs with a glow layer, a bright core and small side branches. */
public final class LightningMesh {
    public static void arc(VertexConsumer vertices, PoseStack pose, Vec3 delta, double age, boolean hands) {
        double length = delta.length();
        // Arcs shorter than 0.01 are skipped, which also avoids normalizing a near-zero vector.
        if (length < 0.01) return;
        var direction = delta.normalize();
        var side = direction.cross(new Vec3(0, 1, 0)).normalize();
        // A vertical delta makes the cross product with world up near zero, so a fixed x axis is
        // used as the side instead.
        if (side.lengthSqr() < 0.01) side = new Vec3(1, 0, 0);
        var up = side.cross(direction).normalize();
        // One point per two units of length, kept between 8 and 64: a 30-long arc gets 15 points
        // and a 5-long arc gets 8.
        int count = Math.min(64, Math.max(8, (int) Math.ceil(length / 2.0)));
        int lanes = hands ? 2 : 1;
        for (int lane = 0; lane < lanes; lane++) {
            // The second hand lane starts 0.6 sides over, and the -0.6*lane*(1-t) term pulls it
            // back so both lanes meet at the end point.
            Vec3 previous = hands ? side.scale(-0.6 * lane) : Vec3.ZERO;
            for (int n = 1; n <= count; n++) {
                double t = (double) n / count;
                // floor(age*1.5) changes the pattern in discrete jumps, and the 37 per lane keeps
                // the two lanes from matching.
                double phase = Math.floor(age * 1.5) + lane * 37;
                // sin(t*pi) is 0 at t=0 and t=1, so the start and end points stay pinned.
                double envelope = Math.sin(t * Math.PI);
                double spread = hands ? 0.65 : 1.65;
                Vec3 next = direction.scale(length * t)
                    .add(side.scale(Math.sin(n * 14.7 + phase * 3.1) * envelope * spread - 0.6 * lane * (1.0 - t)))
                    .add(up.scale(Math.sin(n * 9.3 + phase * 5.7) * envelope * spread));
                // A wide translucent blue glow is drawn first, then a narrow near-white core along
                // the same segment.
                segment(vertices, pose, previous, next, up, 0.22, 0x65aaff, 110);
                segment(vertices, pose, previous, next, side, 0.07, 0xe8f8ff, 245);
                if (n % 4 == 0) {
                    Vec3 branch = next.add(side.scale(Math.sin(phase + n) * 1.1)).add(up.scale(0.5));
                    segment(vertices, pose, next, branch, up, 0.025, 0x9bdcff, 150);
                }
                previous = next;
            }
        }
    }

    private static void segment(VertexConsumer v, PoseStack pose, Vec3 start, Vec3 end, Vec3 normal, double width, int color, int alpha) {
        Vec3 edge = normal.scale(width);
        // Full-bright packed light, so arcs ignore world lighting.
        ElementalMesh.quad(v, pose.last(), start.subtract(edge), end.subtract(edge), end.add(edge), start.add(edge), color, alpha, LightTexture.FULL_BRIGHT);
    }

    private LightningMesh() {
    }
}
