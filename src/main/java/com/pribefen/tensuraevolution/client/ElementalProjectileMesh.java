/*
 * Builds projectile bodies from quads. Spears are made of shards: tapered prisms along Z with 6
 * regular sides (ice) or 5 uneven sides (stone). Rocks start from an icosahedron whose 20 faces
 * are split recursively on the unit sphere, then pushed out or in by a sine-based radius. Nothing
 * is random: the seed only shifts sine phases, so the same seed always gives the same shape.
 * Spears draw their extra shards inside push/pop pairs, so the caller's pose is restored; the ice
 * spear is always full-bright, while stone and rock use the light passed in.
 */
package com.pribefen.tensuraevolution.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.phys.Vec3;

/** Meshes for elemental projectile bodies. */
public final class ElementalProjectileMesh {
    private static final int LIGHT = LightTexture.FULL_BRIGHT;

    /**
     * Four z stations bound three bands; the last radius is 0, so the far +z end closes to a
     * point. Ice peaks at 0.35 at z = -0.7, and stone peaks at 0.55 at z = 0.45.
     */
    private static void shard(VertexConsumer v, PoseStack p, boolean frost,
                              int light, double seed) {
        int sides = frost ? 6 : 5;
        double[] z = frost ? new double[]{-1.8,-.7,1.1,3.6} :
            new double[]{-1.8,-.5,.45,2.7};
        double[] r = frost ? new double[]{.045,.35,.24,0} : new double[]{.17,.47,.55,0};
        // This gives 3 × sides quads: 18 for ice and 15 for stone.
        for (int band = 0; band < 3; band++) for (int side = 0; side < sides; side++) {
            Vec3 a = point(z[band], r[band], side, sides, frost, seed);
            Vec3 b = point(z[band+1], r[band+1], side, sides, frost, seed);
            // The side + 1 index wraps back to the first vertex inside point.
            Vec3 c = point(z[band+1], r[band+1], side+1, sides, frost, seed);
            Vec3 d = point(z[band], r[band], side+1, sides, frost, seed);
            int color = frost ? (side%3==0?0xF1FFFF:side%3==1?0x82CDEB:0xC4EAFF) :
                (side%3==0?0xA99F91:side%3==1?0xE8DDC5:0xC4BAA5);
            ElementalMesh.quad(v, p.last(), d, a, b, c, color, 255, light);
        }
        // The base cap is a fan of quads with the tip repeated, so each one collapses to a
        // triangle; it lists rim points in the reverse of the band order.
        Vec3 tip = new Vec3(0,0,z[0]);
        for (int side = 0; side < sides; side++) ElementalMesh.quad(v, p.last(), tip,
            point(z[0], r[0], side+1, sides, frost, seed),
            point(z[0], r[0], side, sides, frost, seed), tip,
            frost ? 0xD9F7FF : 0xA79B87, 255, light);
    }

    private static Vec3 point(double z, double radius, int side, int sides,
                              boolean frost, double seed) {
        // The wrap turns side == sides back into 0, which closes the ring for the side + 1
        // lookups.
        side %= sides;
        double a = side * Math.PI * 2 / sides;
        // Stone radius varies within ±15% by side, z and seed; ice stays a regular polygon.
        double variance = frost ? 1 : 1 + .15 * Math.sin(side * 3.7 + z * 2 + seed);
        return new Vec3(Math.cos(a) * radius * variance, Math.sin(a) * radius * variance, z);
    }

    /** Ice spear: one main shard with two smaller flanking shards. */
    public static void iceSpear(VertexConsumer v, PoseStack p) {
        shard(v, p, true, LIGHT, 0);
        // The two flanking shards are angled outward on either side.
        for (int side : new int[]{-1, 1}) {
            p.pushPose();
            // The flanking shards sit 0.23 to each side, slightly lower and further back, with a
            // yaw of ±13°.
            p.translate(side * .23, -.03, -.10);
            p.mulPose(Axis.YP.rotationDegrees(side * 13));
            // The flanking shards are 44% as wide and 55% as long as the main shard.
            p.scale(.44F, .44F, .55F);
            shard(v, p, true, LIGHT, 0);
            p.popPose();
        }
    }

    /** Stone spear: a rough main shard with three smaller shards around it. */
    public static void stoneSpear(VertexConsumer v, PoseStack p, int light, double seed) {
        shard(v, p, false, light, seed);
        for (int i = 0; i < 3; i++) {
            // Three side shards are spread 120° around Z, each pushed 0.28 out and 0.40 back.
            p.pushPose(); p.mulPose(Axis.ZP.rotationDegrees(i * 120)); p.translate(.28,0,-.40);
            p.mulPose(Axis.YP.rotationDegrees(37)); p.scale(.55F,.55F,.43F);
            // seed + i gives each side shard its own bumps.
            shard(v, p, false, light, seed + i); p.popPose();
        }
    }

    private static final double PHI = (1 + Math.sqrt(5)) / 2;
    /**
     * These are the twelve vertices of a regular icosahedron, built from cyclic permutations of
     * (0, ±1, ±φ).
     */
    private static final Vec3[] V = {
        new Vec3(-1,PHI,0),new Vec3(1,PHI,0),new Vec3(-1,-PHI,0),new Vec3(1,-PHI,0),
        new Vec3(0,-1,PHI),new Vec3(0,1,PHI),new Vec3(0,-1,-PHI),new Vec3(0,1,-PHI),
        new Vec3(PHI,0,-1),new Vec3(PHI,0,1),new Vec3(-PHI,0,-1),new Vec3(-PHI,0,1)};
    /**
     * Twenty triangles index into V.
     */
    private static final int[][] F = {
        {0,11,5},{0,5,1},{0,1,7},{0,7,10},{0,10,11},{1,5,9},{5,11,4},{11,10,2},
        {10,7,6},{7,1,8},{3,9,4},{3,4,2},{3,2,6},{3,6,8},{3,8,9},{4,9,5},
        {2,4,11},{6,2,10},{8,6,7},{9,8,1}};

    /** Continuous deterministic landform; no random generator participates. */
    private static Vec3 rockPoint(Vec3 o, boolean moon, double seed) {
        Vec3 n = o.normalize();
        // The surface radius varies between 0.9 and 1.1.
        double r = 1 + .10 * Math.sin(n.x * 13 + seed) * Math.cos(n.y * 11 - n.z * 8);
        // Three fixed directions become craters wherever the dot product exceeds 0.87 (within
        // about 29.5°). The depth reaches 0.17 at the centre; at d = 0.935 it is 0.17·0.25 ≈
        // 0.043.
        if (moon) for (Vec3 crater : new Vec3[]{new Vec3(.4,.5,.7), new Vec3(-.6,.3,.5), new Vec3(.4,-.5,-.6)}) {
            double d = n.dot(crater.normalize());
            if (d > .87) r -= .17 * Math.pow((d - .87) / .13, 2);
        }
        return n.scale(r);
    }

    private static void face(VertexConsumer v, PoseStack p, Vec3 a,
                             Vec3 b, Vec3 c, int depth, boolean moon,
                             double seed, int light) {
        if (depth > 0) {
            // Edge midpoints are normalized back onto the unit sphere, and the bumps are applied
            // only at the leaves. Each level quadruples the triangles, giving 320 for moons, 80
            // for rocks and 20 for fragments.
            Vec3 ab = a.add(b).normalize(), bc = b.add(c).normalize(), ca = c.add(a).normalize();
            face(v,p,a,ab,ca,depth-1,moon,seed,light); face(v,p,b,bc,ab,depth-1,moon,seed,light);
            face(v,p,c,ca,bc,depth-1,moon,seed,light); face(v,p,ab,bc,ca,depth-1,moon,seed,light);
            return;
        }
        a = rockPoint(a,moon,seed); b = rockPoint(b,moon,seed); c = rockPoint(c,moon,seed);
        int shade = (int) (18 * Math.sin((a.x + b.x + c.x) * 12 + seed));
        // The channels are base, base−5 and base−15, shifted by ±18, so they stay within 125 to
        // 208 and never spill into a neighbouring byte.
        int base = moon ? 158 : 190; int color = ((base + shade) << 16) | ((base - 5 + shade) << 8) | (base - 15 + shade);
        // Repeating c lets a triangle go out as a quad.
        ElementalMesh.quad(v,p.last(),a,b,c,c,color,255,light);
    }

    /** Unit landform. Moons get the finest subdivision; fragments use coarse icosahedron faces. */
    public static void rock(VertexConsumer v, PoseStack p, boolean moon, boolean fragment,
                            double seed, int light) {
        for (int[] f : F) {
            face(v,p,V[f[0]].normalize(),V[f[1]].normalize(),V[f[2]].normalize(),
                fragment ? 0 : (moon ? 2 : 1),moon,seed,light);
        }
    }

    private ElementalProjectileMesh() {}
}
