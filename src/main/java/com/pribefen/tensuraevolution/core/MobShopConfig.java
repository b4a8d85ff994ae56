/*
 * Declares the mob-shop config options and builds their spec once in the static initializer. Each
 * option is registered on one builder in order, and SPEC is built after the last define so it
 * contains all of them. defineInRange supplies each default and its allowed bounds.
 */
package com.pribefen.tensuraevolution.core;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class MobShopConfig {
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue ENABLED;
    public static final ModConfigSpec.IntValue START;
    public static final ModConfigSpec.IntValue PER_LEVEL;
    public static final ModConfigSpec.IntValue AI_INTERVAL;
    public static final ModConfigSpec.IntValue AI_CHANNEL;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        ENABLED = b.translation("tensuraevolution.config.option.enabled").define("enabled", true);
        START = b.comment("Pet-owned SP, once per entity. Does not use player SP.")
                .translation("tensuraevolution.config.option.first_taming_skill_points")
                .defineInRange("first_taming_skill_points", 10, 0, 1000);
        PER_LEVEL = b.comment("SP per level earned while tamed. Wild levels and naming EP do not grant SP.")
                .translation("tensuraevolution.config.option.skill_points_per_earned_pet_level")
                .defineInRange("skill_points_per_earned_pet_level", 2, 0, 100);
        // The lower bound of 20 ticks keeps active AI actions at most about once per second.
        AI_INTERVAL = b.comment("Minimum ticks between active AI actions. Longer native cooldowns are preserved.")
                .translation("tensuraevolution.config.option.ai_action_interval_ticks")
                .defineInRange("ai_action_interval_ticks", 40, 20, 1200);
        AI_CHANNEL = b.comment("Maximum ticks for a purchased breath burst. Native per-pulse costs still apply.")
                .translation("tensuraevolution.config.option.ai_channel_duration_ticks")
                .defineInRange("ai_channel_duration_ticks", 40, 10, 200);
        // Must come last: an option defined after build would not be part of SPEC.
        SPEC = b.build();
    }

    private MobShopConfig() {
    }
}
