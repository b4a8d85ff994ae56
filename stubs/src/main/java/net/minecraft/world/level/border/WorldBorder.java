// Stand-in for the host: the world border, a square around a centre.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7;

    public boolean isWithinBounds(double x, double z) {
        return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ();
    }

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX() + 1, pos.getZ() + 1) && isWithinBounds(pos.getX(), pos.getZ());
    }

    public boolean isWithinBounds(AABB box) {
        return box.maxX > getMinX() && box.minX < getMaxX() && box.maxZ > getMinZ() && box.minZ < getMaxZ();
    }

    public double getMinX() { return centerX - size / 2; }

    public double getMaxX() { return centerX + size / 2; }

    public double getMinZ() { return centerZ - size / 2; }

    public double getMaxZ() { return centerZ + size / 2; }

    public double getSize() { return size; }

    /**
     * Takes effect at once and tells no listeners, whereas the game notifies its border listeners
     * of the new size.
     */
    public void setSize(double size) { this.size = size; }

    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }
}
