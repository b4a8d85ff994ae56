/*
 * Finds where a point rests on the terrain below it: it reads the motion-blocking heightmap for
 * the point's column, scans down for the first block with collision or fluid, and returns the
 * point raised onto that top, or null.
 */
package com.pribefen.tensuraevolution.client;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ChargeTerrainSampler {
    public static final Heightmap.Types CLIENT_HEIGHT = Heightmap.Types.MOTION_BLOCKING;

    public static Vec3 sample(Level level, Vec3 point) {
        BlockPos column = BlockPos.containing(point);
        if (!level.hasChunkAt(column)) return null;
        int surface = level.getHeight(CLIENT_HEIGHT, column.getX(), column.getZ());
        int min = level.getMinBuildHeight();
        if (surface <= min) return null;
        // Heightmap heights sit one above the top block, so the scan begins at surface - 1 and
        // covers at most 64 blocks.
        for (int y = Math.min(surface - 1, level.getMaxBuildHeight() - 1); y >= Math.max(min, surface - 64); y--) {
            BlockPos pos = new BlockPos(column.getX(), y, column.getZ());
            BlockState block = level.getBlockState(pos);
            VoxelShape shape = block.getCollisionShape(level, pos);
            double top = shape.isEmpty() ? 0.0 : shape.max(Direction.Axis.Y);
            if (!block.getFluidState().isEmpty()) top = Math.max(top, block.getFluidState().getHeight(level, pos));
            // A half slab at y 69 gives 69 + 0.5 + 0.12 = 69.62.
            if (top > 0.0 && Double.isFinite(top)) return new Vec3(point.x, pos.getY() + top + 0.12, point.z);
        }
        return null;
    }

    private ChargeTerrainSampler() {}
}
