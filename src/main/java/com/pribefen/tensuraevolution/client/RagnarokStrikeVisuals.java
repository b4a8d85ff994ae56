/*
 * Keeps a short-lived client-side queue of lightning strike points received from the network, and
 * draws each one as a falling bolt plus an impact effect. receive accepts points only for the
 * dimension the client is currently in, and resets the queue when the level object changes. render
 * removes expired strikes and draws the rest relative to the camera. Both share the static strikes
 * deque and world.
 */
package com.pribefen.tensuraevolution.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class RagnarokStrikeVisuals {
    private record Strike(Vec3 point, long born) {
    }

    private static final ArrayDeque<Strike> strikes = new ArrayDeque<>();
    private static ClientLevel world;

    private RagnarokStrikeVisuals() {
    }

    public static void clear() {
        strikes.clear();
        world = null;
    }

    public static void receive(ResourceLocation dimension, List<Vec3> points) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !level.dimension().location().equals(dimension)) return;
        if (level != world) {
            clear();
            world = level;
        }
        ElementalWorldEffects.wake(level);
        for (Vec3 point : points) {
            while (strikes.size() >= 1536) strikes.removeFirst();
            strikes.addLast(new Strike(point, level.getGameTime()));
        }
    }

    static void render(PoseStack pose, MultiBufferSource buffer, Camera view, Frustum frustum, float partial) {
        if (world == null || world != Minecraft.getInstance().level || strikes.isEmpty()) return;
        long now = world.getGameTime();
        // Strikes live for 12 game ticks after they were received.
        strikes.removeIf(s -> now - s.born >= 12L);
        Vec3 eye = view.getPosition();
        int impacts = 0;
        for (Strike strike : strikes) {
            // 65,536 is 256 squared, so strikes farther than 256 blocks are skipped.
            if (strike.point.distanceToSqr(eye) > 65_536.0) continue;
            // The culling box spans the 24-block bolt column, widened by 4 on every side.
            if (!ElementalWorldEffects.visible(frustum, new AABB(strike.point, strike.point.add(0.0, 24.0, 0.0)).inflate(4.0)))
                continue;
            Vec3 offset = strike.point.subtract(eye);
            pose.pushPose();
            // try/finally keeps the pose stack balanced even if drawing throws.
            try {
                pose.translate(offset.x, offset.y, offset.z);
                double age = now + partial - strike.born;
                // The bolt is drawn only during the first 6 ticks. The impact effect runs for the
                // full 12, with age / 12 as its progress from 0 to 1.
                if (age < 6.0) {
                    pose.pushPose();
                    pose.translate(0.0F, 24.0F, 0.0F);
                    StreamMesh.lightning(
                            buffer.getBuffer(RenderType.entityCutoutNoCull(ConductionVisuals.TEXTURE, false)),
                            pose,
                            new Vec3(0.0, -24.0, 0.0),
                            now + partial,
                            false,
                            true);
                    pose.popPose();
                }
                // At most 40 impacts are drawn per frame, and only within 128 blocks (16,384 is
                // 128 squared).
                if (impacts < 40 && strike.point.distanceToSqr(eye) < 16_384.0) {
                    impacts++;
                    ElementalSetPieces.scene(pose, buffer, view.rotation(), age, strike.point.hashCode())
                            .impact(4, 3.2, age / 12.0);
                }
            } finally {
                pose.popPose();
            }
        }
    }
}
