package com.pribefen.tensuraevolution.core;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Config values for the water_unique section. SPEC must be registered before any value is read.
 */
public final class WaterConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.DoubleValue PISTOL_COST;
    public static final ModConfigSpec.DoubleValue JET_COST;
    public static final ModConfigSpec.DoubleValue BLOOD_COST;
    public static final ModConfigSpec.DoubleValue BLOOD_TARGET_COST;
    public static final ModConfigSpec.DoubleValue BLOOD_RADIUS;
    public static final ModConfigSpec.DoubleValue BLOOD_RANGE_SCALE;
    public static final ModConfigSpec.DoubleValue SPEAR_COST;
    public static final ModConfigSpec.DoubleValue DAMAGE_SCALE;
    public static final ModConfigSpec.DoubleValue AGE_COST_SCALE;
    public static final ModConfigSpec.DoubleValue AGE_RADIUS;
    public static final ModConfigSpec.BooleanValue TERRAIN;
    public static final ModConfigSpec.IntValue BLOCK_BUDGET;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.push("water_unique");
        PISTOL_COST = b.defineInRange("pistol_mp", 35D, 0, 1_000_000);
        JET_COST = b.defineInRange("jet_mp_per_second", 200D, 0, 1_000_000);
        BLOOD_COST = b.comment("Base MP/sec, paid even without targets.").defineInRange("blood_control_mp_per_second", 500D, 0, 1_000_000);
        // This cost is added on top of the base cost, so three targets at defaults cost 500 + 3 ×
        // 50 = 650 MP per second.
        BLOOD_TARGET_COST = b.comment("Additional MP/sec for every controlled target.").defineInRange("blood_control_mp_per_target_per_second", 50D, 0, 1_000_000);
        // This radius is multiplied by blood_control_range_multiplier before use, so it is not the
        // final reach.
        BLOOD_RADIUS = b.comment("Spherical radius; victims require at most 20% of the user's current total EP.").defineInRange("blood_control_radius", 16D, 2D, 48D);
        BLOOD_RANGE_SCALE = b.defineInRange("blood_control_range_multiplier", 2D, 0.25D, 4D);
        // Two volleys per second at the default of 80 MP per volley comes to 160 MP per second.
        SPEAR_COST = b.comment("MP per volley of four ice spears; two volleys/sec.").defineInRange("ice_spear_volley_mp", 80D, 0, 1_000_000);
        DAMAGE_SCALE = b.defineInRange("damage_scale", 1D, 0.01D, 100D);
        AGE_COST_SCALE = b.comment("Full eight-minute charge costs 5,863,680 MP at scale 1.")
                .defineInRange("ice_age_mp_scale", 1D, 0.01D, 100D);
        AGE_RADIUS = b.defineInRange("ice_age_max_radius", 192D, 4D, 320D);
        TERRAIN = b.comment("Freeze exposed water/lava and lay snow; loaded chunks and protection events only.")
                .define("ice_age_freezes_terrain", true);
        // Must stay between 128 and 8192 candidates per tick.
        BLOCK_BUDGET = b.comment("Shared terrain candidate budget per dimension per tick.")
                .defineInRange("ice_age_block_budget", 2048, 128, 8192);
        b.pop(); SPEC = b.build();
    }
    /**
     * Effective radius is the radius times the multiplier. The default is 16 × 2 = 32 blocks. The
     * allowed bounds give 2 × 0.25 = 0.5 up to 48 × 4 = 192.
     */
    public static double bloodRadius() { return BLOOD_RADIUS.get() * BLOOD_RANGE_SCALE.get(); }
    private WaterConfig() {}
}
