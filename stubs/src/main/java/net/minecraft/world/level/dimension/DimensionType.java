// Stand-in for the host: a dimension's few traits.
package net.minecraft.world.level.dimension;

/**
 * Three of the game's many dimension traits.
 */
public record DimensionType(boolean ultraWarm, boolean hasCeiling, boolean hasSkyLight) {
    public static final DimensionType OVERWORLD = new DimensionType(false, false, true);
    public static final DimensionType NETHER = new DimensionType(true, true, false);
    public static final DimensionType END = new DimensionType(false, false, false);
}
