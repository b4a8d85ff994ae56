/*
 * Outlines the area of a charging ability on the terrain after the level is drawn. Each frame it
 * reads the current preview, picks an aim point for the element, and advances
 * `ChargePreviewMotion` to get animated centres and a radius. It then walks the
 * `ChargeTerrainMesh` paths, snapping each point to a cached ground height, and emits glow and
 * segment geometry. Global render state is saved before drawing and restored in a finally block.
 * The height cache and the motion are reset when the preview ends or the level changes.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.AirSystem;
import com.pribefen.tensuraevolution.core.ChargePreview;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class ChargeAreaProjection {
    /**
     * Stores a sampled ground height together with the game tick it was sampled on.
     */
    private record Ground(double height, long tick) {
    }

    /**
     * Keyed by the block column's x and z packed into a long, so there is one entry per column.
     * Insertion order lets the oldest entries be evicted beyond 8192.
     */
    private static final LinkedHashMap<Long, Ground> heights = new LinkedHashMap<>();
    private static final ChargePreviewMotion motion = new ChargePreviewMotion();
    private static ClientLevel world;

    public static void release() {
        heights.clear();
        motion.clear();
        world = null;
    }

    /**
     * Drawing happens only at the AFTER_LEVEL stage. With no preview, all state is released. An
     * open screen or hidden GUI skips the frame but keeps the cache.
     */
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc = Minecraft.getInstance();
        ChargePreview state = ChargePreviewDisplay.current();
        if (state == null) {
            release();
            return;
        }
        if (mc.screen != null || mc.options.hideGui) return;
        if (world != mc.level) {
            release();
            world = mc.level;
        }

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 look = mc.player.getViewVector(partial);
        Vec3 eye = mc.player.getEyePosition(partial);
        // Elements 1 and 4 centre on the player's own position. The others ray-aim through loaded
        // terrain, with a range of 384 for element 0, 256 for element 3 and 128 otherwise.
        Vec3 aim = state.element() == 1
                || state.element() == 4
                ? mc.player.getPosition(partial) : AirSystem.aimLoaded(mc.player,
                state.element() == 0 ? 384
                        : state.element() == 3 ? 256 : 128, eye, look)
                .getLocation();
        ChargePreviewMotion.Frame frame = motion.update(state,
                ChargePreviewMotion.targets(state, mc.player.getPosition(partial), aim, look),
                (mc.level.getGameTime() + partial) / 20.0);
        int color = ChargeTerrainMesh.color(state.element());
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // Flushes geometry already queued so it draws under the original matrices before they are
        // replaced.
        buffers.endBatch();

        Matrix4fStack viewStack = RenderSystem.getModelViewStack();
        // The model-view is set to identity because the camera pose from the event is applied
        // through `pose`, and vertices are made camera-relative.
        viewStack.pushMatrix().identity();
        RenderSystem.applyModelViewMatrix();
        Matrix4f previousProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting previousSorting = RenderSystem.getVertexSorting();
        // Sorts by distance to the origin because the vertices are camera-relative, which puts the
        // camera at the origin.
        RenderSystem.setProjectionMatrix(event.getProjectionMatrix(),
                VertexSorting.DISTANCE_TO_ORIGIN);
        PoseStack pose = ChargeWorldPose.camera(event.getModelViewMatrix());
        float[] previousColor = RenderSystem.getShaderColor().clone();
        // Sets a white shader colour so the per-vertex marker colours are not tinted by leftover
        // state.
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderType type = ChargeMarkerRenderType.TYPE;
        VertexConsumer v = buffers.getBuffer(type);
        try {
            for (Vec3 center : frame.centers()) for (List<Vec3> path : ChargeTerrainMesh.paths(center,
                    frame.radius())) {
                Vec3 previous = null;
                for (Vec3 point : path) {
                    Vec3 ground = ground(mc, point);
                    // Skip unloaded points and steep height jumps between neighbours.
                    if (ground == null || previous == null
                            || Math.abs(ground.y - previous.y) > 8.0) {
                        // Storing the current point, even when it is null, restarts the chain, so
                        // a gap or a jump breaks the line instead of bridging it.
                        previous = ground;
                        continue;
                    }
                    // Subtracts the camera position so the coordinates stay small enough for float
                    // vertices to keep their precision.
                    Vec3 a = previous.subtract(camera), b = ground.subtract(camera);
                    ChargeTerrainMesh.glow(v, pose, a, b, frame.radius(), color);
                    ChargeTerrainMesh.segment(v, pose, a, b, frame.radius(), color);
                    previous = ground;
                }
            }
            // Flushes the marker geometry while the temporary projection and colour are still set.
            buffers.endBatch(type);
        } finally {
            RenderSystem.setProjectionMatrix(previousProjection, previousSorting);
            viewStack.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setShaderColor(previousColor[0], previousColor[1],
                    previousColor[2], previousColor[3]);
        }
    }

    /**
     * Returns null for unloaded chunks and failed samples. A cached height is reused for up to 2
     * ticks: a column sampled at tick 100 is reused at tick 101 and resampled at tick 102. A tick
     * earlier than the cached one also forces a resample. Only y comes from the cache, while x and
     * z come from the point.
     */
    private static Vec3 ground(Minecraft mc, Vec3 point) {
        BlockPos column = BlockPos.containing(point);
        if (!mc.level.hasChunkAt(column)) return null;
        long now = mc.level.getGameTime(), key = ChunkPos.asLong(column.getX(),
                column.getZ());
        Ground cached = heights.get(key);
        if (cached == null || now < cached.tick || now - cached.tick >= 2) {
            Vec3 sample = ChargeTerrainSampler.sample(mc.level, point);
            if (sample == null) return null;
            cached = new Ground(sample.y, now);
            heights.put(key, cached);
            while (heights.size() > 8192) heights.remove(heights.keySet().iterator().next());
        }
        return new Vec3(point.x, cached.height, point.z);
    }

    private ChargeAreaProjection() {
    }
}
