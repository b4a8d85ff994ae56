// Stand-in for the host: a chunk's coordinates.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/**
 * The record's toString differs from vanilla's "[x, z]" form.
 */
public record ChunkPos(int x, int z) {
    public ChunkPos(BlockPos pos) {
        this(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public static long asLong(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }

    public long toLong() { return asLong(x, z); }
}
