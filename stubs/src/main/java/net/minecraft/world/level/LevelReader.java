// Stand-in for the host: a readable level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader extends BlockGetter {
    default boolean hasChunkAt(BlockPos pos) { return true; }

    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }
}
