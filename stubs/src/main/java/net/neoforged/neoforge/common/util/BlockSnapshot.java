// Stand-in for the host: a block state remembered at a position, which can be put back.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final ResourceKey<Level> dimension;
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;

    private BlockSnapshot(ResourceKey<Level> dimension, Level level, BlockPos pos, BlockState state) {
        this.dimension = dimension;
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public static BlockSnapshot create(ResourceKey<Level> dimension, Level level, BlockPos pos) {
        return new BlockSnapshot(dimension, level, pos.immutable(), level.getBlockState(pos));
    }

    public ResourceKey<Level> getDimension() {
        return dimension;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    public BlockState getCurrentState() {
        return level.getBlockState(pos);
    }

    /**
     * Puts back only the block state with flag 3; NeoForge's snapshot also restores the saved
     * block entity data.
     */
    public boolean restore() {
        return level.setBlock(pos, state, 3);
    }
}
