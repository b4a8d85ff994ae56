// Stand-in for the host: shape factories and tests.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape empty() { return EMPTY; }

    public static VoxelShape block() { return BLOCK; }

    public static VoxelShape create(AABB box) { return new VoxelShape(List.of(box)); }

    public static VoxelShape create(double x1, double y1, double z1, double x2, double y2, double z2) {
        return create(new AABB(x1, y1, z1, x2, y2, z2));
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return create(x1, y1, z1, x2, y2, z2);
    }

    public static VoxelShape or(VoxelShape a, VoxelShape b) {
        List<AABB> boxes = new ArrayList<>(a.toAabbs());
        boxes.addAll(b.toAabbs());
        return new VoxelShape(boxes);
    }

    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) {
        return switch (op) {
            case AND -> a.toAabbs().stream().anyMatch(x -> b.toAabbs().stream().anyMatch(x::intersects));
            case OR -> !a.isEmpty() || !b.isEmpty();
            // Any overlap at all gives false here; the game tests the volume that is left over, so
            // a full block against a lower slab is not empty there.
            case ONLY_FIRST -> !a.isEmpty() && !joinIsNotEmpty(a, b, BooleanOp.AND);
            case ONLY_SECOND -> !b.isEmpty() && !joinIsNotEmpty(a, b, BooleanOp.AND);
        };
    }
}
