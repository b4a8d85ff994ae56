/*
 * Builds procedural stream effects along a delta vector from the current pose origin, chosen by an
 * integer element code. render draws animated water sheets for element 1, two lightning passes
 * through StreamMesh for 4 and textured camera-facing sprites for 0; other codes draw nothing.
 * nodes places points on a spiral cone that slides along the direction as age grows and wraps back
 * to the origin. waterSheets and windBlade emit quads directly through ElementalMesh. Stream
 * length is capped at 48 blocks and every vertex uses full brightness.
 */
package com.pribefen.tensuraevolution.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Procedural stream effects drawn along a direction vector from one origin.
 */
public final class NativeStreamVisuals {
    /**
     * center is relative to the stream origin, width and height size the quad, roll is in degrees
     * and frame picks the texture index.
     */
    public record Node(Vec3 center, double width, double height, double roll, int frame) {}

    /**
     * Returns an empty list for non-finite age or length, or a length under 0.01, and otherwise an
     * unmodifiable list.
     */
    public static List<Node> nodes(int element, Vec3 delta, double age) {
        double length = delta.length();
        if (!Double.isFinite(age) || !Double.isFinite(length) || length < 0.01) return List.of();
        length = Math.min(48.0, length);
        Vec3 f = delta.normalize();
        // right is perpendicular to the direction and world up, switching to the X axis when the
        // direction is within about 18 degrees of vertical, where the cross product with up would
        // shrink toward zero; side completes the frame.
        Vec3 right = f.cross(Math.abs(f.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        Vec3 side = right.cross(f).normalize();
        // Element 0 gets 80 nodes, 1 gets 48, 2 gets 32 and any other code 16.
        int count = element == 0 ? 80 : element == 1 ? 48 : element == 2 ? 32 : 16;
        ArrayList<Node> nodes = new ArrayList<>(count);
        for (int n = 0; n < count; n++) {
            // Evenly spaced fraction along the stream, shifted by age and wrapped, so nodes
            // leaving the far end reappear at the origin; element 0, n 0, age 10 gives 0.00625 +
            // 0.35 = 0.35625.
            double t = ((n + .5) / count + age * (element == 0 ? .035 : .045)) % 1.0;
            // Each node turns 2.39996 radians past the previous one, spreading consecutive nodes
            // around the axis, and the whole spiral turns slowly with age.
            double angle = n * 2.39996 + age * .03;
            // Radius grows linearly with t, so element 0 widens from 0.04 at the origin to 1.24 at
            // the far end.
            double spread = .04 + t * (element == 0 ? 1.2 : element == 2 ? .9 : .55);
            // The offset is elliptical: 0.65 of the spread along right and 0.5 along side.
            Vec3 point = f.scale(length * t).add(right.scale(Math.cos(angle) * spread * .65)).add(side.scale(Math.sin(angle) * spread * .5));
            double size = element == 0 ? .22 + t * .9 : element == 1 ? .08 + t * .32 : element == 2 ? .4 + t * 1.1 : .15 + t * .15;
            // Fire quads are 1.4 times taller than wide and element 2 quads 0.38; frame advances
            // every 2 age units over 8 frames for fire, every 3 otherwise, over 7 frames for
            // element 4 and 4 for the rest; floorMod keeps it non-negative. Fire at age 10, n 3
            // gives (5 + 3) mod 8 = 0.
            nodes.add(new Node(point, size, size * (element == 0 ? 1.4 : element == 2 ? .38 : 1.0),
                    n * 31 + (element == 0 ? age * 2.0 : 0), Math.floorMod((int) (age / (element == 0 ? 2 : 3)) + n, element == 0 ? 8 : element == 4 ? 7 : 4)));
        }
        return List.copyOf(nodes);
    }

    /**
     * Fire, lightning and splash are chosen for elements 0, 4 and 1, and any other code uses
     * shock_wave; frame comes from nodes.
     */
    private static ResourceLocation texture(int element, int frame) {
        return element == 0 ? ResourceLocation.parse("tensura:textures/particle/fire_particle_" + frame + ".png")
                : element == 4 ? ResourceLocation.parse("tensura:textures/particle/lightning_spark_" + frame + ".png")
                : element == 1 ? ResourceLocation.parse("minecraft:textures/particle/splash_" + frame + ".png")
                : ResourceLocation.parse("tensura:textures/particle/shock_wave_" + frame + ".png");
    }

    /**
     * Draws a camera-facing quad rolled by node.roll, at full brightness.
     */
    private static void sprite(VertexConsumer v, PoseStack p, Node node, Quaternionf camera, int color) {
        // The push and pop keep each sprite's transform from leaking into the next sprite or the
        // caller.
        p.pushPose();
        p.translate(node.center.x, node.center.y, node.center.z);
        // The camera rotation turns the quad to face the viewer, then the Z roll spins it within
        // that plane.
        p.mulPose(camera);
        p.mulPose(Axis.ZP.rotationDegrees((float) node.roll));
        double w = node.width / 2, h = node.height / 2;
        Vec3 normal = new Vec3(0, 0, 1);
        // Corners go counter-clockwise from bottom-left, with v = 1 at the bottom edge so the
        // texture appears upright.
        ElementalMesh.vertex(v, p.last(), new Vec3(-w, -h, 0), 0, 1, color, 255, LightTexture.FULL_BRIGHT, normal);
        ElementalMesh.vertex(v, p.last(), new Vec3(w, -h, 0), 1, 1, color, 255, LightTexture.FULL_BRIGHT, normal);
        ElementalMesh.vertex(v, p.last(), new Vec3(w, h, 0), 1, 0, color, 255, LightTexture.FULL_BRIGHT, normal);
        ElementalMesh.vertex(v, p.last(), new Vec3(-w, h, 0), 0, 0, color, 255, LightTexture.FULL_BRIGHT, normal);
        p.popPose();
    }

    /** Renders the stream effect of the given element along {@code delta}. */
    public static void render(int element, Vec3 delta, double age, Quaternionf camera, PoseStack pose, MultiBufferSource buffers) {
        // Rejects lengths under 0.01, the same threshold nodes uses, before anything normalizes
        // delta.
        if (delta.lengthSqr() < .0001) return;
        if (element == 1) waterSheets(buffers, pose, delta, age);
        if (element == 4) {
            ResourceLocation material = ResourceLocation.parse("minecraft:textures/block/white_concrete.png");
            VertexConsumer glow = buffers.getBuffer(RenderType.entityTranslucentEmissive(material));
            // Both passes share one emissive buffer with a plain white texture; they differ only
            // in the last flag.
            StreamMesh.lightning(glow, pose, delta, age, true, false);
            StreamMesh.lightning(glow, pose, delta, age, true, true);
        }
        if (element == 0) for (Node node : nodes(element, delta, age)) {
            // The buffer is fetched per node because each animation frame is a separate texture.
            VertexConsumer v = buffers.getBuffer(RenderType.entityTranslucentEmissive(texture(element, node.frame())));
            sprite(v, pose, node, camera, 0xffffff);
        }
    }

    private static void waterSheets(MultiBufferSource buffers, PoseStack pose, Vec3 delta, double age) {
        ResourceLocation atlas = TextureAtlas.LOCATION_BLOCKS;
        // The block-atlas water_flow sprite; wrap remaps 0 to 1 texture coordinates into that
        // sprite's region of the atlas.
        TextureAtlasSprite water = Minecraft.getInstance().getTextureAtlas(atlas)
                .apply(ResourceLocation.parse("minecraft:block/water_flow"));
        VertexConsumer v = water.wrap(buffers.getBuffer(RenderType.entityTranslucent(atlas)));
        double length = Math.min(48.0, delta.length());
        Vec3 f = delta.normalize();
        Vec3 a = f.cross(Math.abs(f.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        Vec3 b = a.cross(f).normalize();
        // Three lanes of 48 segments each, 144 quads in all.
        for (int lane = 0; lane < 3; lane++) for (int n = 0; n < 48; n++) {
            // Half-width r grows from 0.12 at the origin to about 0.76 on the last segment.
            double t0 = n / 48.0, t1 = (n + 1) / 48.0, r = .12 + t0 * .65;
            // Lanes are 2.1 radians out of phase, so the three sheets weave separately.
            double phase = age * .6 - lane * 2.1;
            Vec3 p0 = f.scale(length * t0).add(b.scale(Math.sin(t0 * 18.0 + phase) * r));
            Vec3 p1 = f.scale(length * t1).add(b.scale(Math.sin(t1 * 18.0 + phase) * r));
            // The sheet's half-width swings between 0.4 r and r along its length.
            Vec3 side = a.scale(r * (.7 + .3 * Math.sin(t0 * 25.0 - phase)));
            ElementalMesh.quad(v, pose.last(), p0.subtract(side), p1.subtract(side), p1.add(side), p0.add(side), 0x8BDFFF, 200, LightTexture.FULL_BRIGHT);
        }
    }

    /** Curved two-sided wind blade mesh. */
    public static void windBlade(VertexConsumer v, PoseStack pose, double age) {
        // Each plane is an arc of 32 segments from -1.35 to 1.35 radians on a radius-2 circle
        // centred at y = -1, so the blade's apex sits at y = 1; the planes lie 0.08 apart in z.
        for (int plane = 0; plane < 2; plane++) for (int n = 0; n < 32; n++) {
            double a0 = -1.35 + 2.7 * n / 32.0, a1 = -1.35 + 2.7 * (n + 1) / 32.0, r = 2.0;
            // The inner edge sits 0.04 in at the tips and about 0.32 in at the middle, giving a
            // crescent.
            double inner = r - (.04 + .28 * Math.sin((n + .5) / 32.0 * Math.PI));
            double z = plane == 0 ? -.04 : .04;
            Vec3 p0 = new Vec3(Math.sin(a0) * r, Math.cos(a0) * r - 1, z), p1 = new Vec3(Math.sin(a1) * r, Math.cos(a1) * r - 1, z);
            ElementalMesh.quad(v, pose.last(), p0, p1, new Vec3(Math.sin(a1) * inner, Math.cos(a1) * inner - 1, z),
                    new Vec3(Math.sin(a0) * inner, Math.cos(a0) * inner - 1, z), plane == 0 ? 0xe9fffc : 0xb3eee3, 255, LightTexture.FULL_BRIGHT);
        }
    }

    private NativeStreamVisuals() {}
}
