// Stand-in for the host: the view frustum; everything counts as visible.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    public boolean isVisible(AABB bounds) {
        return true;
    }

    public void prepare(double x, double y, double z) {
    }
}
