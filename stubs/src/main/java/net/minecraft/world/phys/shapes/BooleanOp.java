// Stand-in for the host: how two shapes are combined.
package net.minecraft.world.phys.shapes;

public enum BooleanOp {
    AND, OR, ONLY_FIRST, ONLY_SECOND
}
