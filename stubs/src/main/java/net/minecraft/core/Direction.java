// Stand-in for the host: the six block face directions.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

public enum Direction {
    DOWN(0, -1, 0, "down"),
    UP(0, 1, 0, "up"),
    NORTH(0, 0, -1, "north"),
    SOUTH(0, 0, 1, "south"),
    WEST(-1, 0, 0, "west"),
    EAST(1, 0, 0, "east");

    private final int x;
    private final int y;
    private final int z;
    private final String name;

    Direction(int x, int y, int z, String name) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.name = name;
    }

    public int getStepX() { return x; }

    public int getStepY() { return y; }

    public int getStepZ() { return z; }

    public Vec3i getNormal() { return new Vec3i(x, y, z); }

    public String getName() { return name; }

    public String getSerializedName() { return name; }

    public Axis getAxis() { return x != 0 ? Axis.X : y != 0 ? Axis.Y : Axis.Z; }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    public static Direction getNearest(double dx, double dy, double dz) {
        Direction best = NORTH;
        // Starting at negative infinity, a zero vector gives DOWN, the first of six equal zero
        // scores; the game starts just above zero and gives NORTH then.
        double max = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = dx * d.x + dy * d.y + dz * d.z;
            if (dot > max) {
                max = dot;
                best = d;
            }
        }
        return best;
    }

    public static Direction getNearest(Vec3 v) { return getNearest(v.x, v.y, v.z); }

    public enum Axis {
        X, Y, Z;

        public int choose(int x, int y, int z) { return this == X ? x : this == Y ? y : z; }

        public double choose(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }

        public boolean isVertical() { return this == Y; }

        public boolean isHorizontal() { return this != Y; }
    }
}
