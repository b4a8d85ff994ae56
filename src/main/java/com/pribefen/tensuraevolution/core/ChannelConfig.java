package com.pribefen.tensuraevolution.core;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Server config under nightmare_balance for the channeled skills.
 */
public final class ChannelConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.DoubleValue MP_COST_SCALE, DAMAGE_SCALE;
    public static final ModConfigSpec.BooleanValue LAVA_TERRAIN;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.push("nightmare_balance");
        // Bounded to 0.1..10. ChannelRules.cost would treat a negative scale as an infinite cost.
        MP_COST_SCALE = b.comment("MP costs for Acceleration and Cessation; mastered costs are reduced by 25%.")
                .translation("tensuraevolution.config.option.mp_cost_scale").defineInRange("mp_cost_scale", 1.0D, 0.1D, 10.0D);
        DAMAGE_SCALE = b.comment("Multiplier on Acceleration's native flame and spiritual damage.")
                .translation("tensuraevolution.config.option.acceleration_damage_scale").defineInRange("acceleration_damage_scale", 0.40D, 0.05D, 1.0D);
        LAVA_TERRAIN = b.comment("Allow Bloody Lava to convert terrain. Default false; area damage still works.")
                .translation("tensuraevolution.config.option.bloody_lava_changes_terrain").define("bloody_lava_changes_terrain", false);
        b.pop();
        SPEC = b.build();
    }
    private ChannelConfig() {}
}
