package com.pribefen.tensuraevolution.core;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Aliases for the nightmare_balance entries of SkillsConfig. SPEC is the same object, so a value
 * read through either class is identical.
 */
public final class ChannelConfig {
    public static final ModConfigSpec SPEC = SkillsConfig.SPEC;
    public static final ModConfigSpec.DoubleValue MP_COST_SCALE = SkillsConfig.NIGHTMARE_MP_COST_SCALE, DAMAGE_SCALE = SkillsConfig.NIGHTMARE_DAMAGE_SCALE;
    public static final ModConfigSpec.BooleanValue LAVA_TERRAIN = SkillsConfig.NIGHTMARE_LAVA_TERRAIN;

    private ChannelConfig() {}
}
