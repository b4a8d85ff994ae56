/*
 * Re-exposes the fire-skill entries of SkillsConfig under shorter names. Each field is the same
 * object as its SkillsConfig counterpart, so reading one reads the other, and SPEC is the shared
 * spec rather than a separate one.
 */
package com.pribefen.tensuraevolution.core;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class FireConfig {
    public static final ModConfigSpec SPEC = SkillsConfig.SPEC;
    public static final ModConfigSpec.DoubleValue PISTOL_COST = SkillsConfig.FIRE_PISTOL_COST;
    public static final ModConfigSpec.DoubleValue FLAME_COST = SkillsConfig.FIRE_FLAME_COST;
    public static final ModConfigSpec.DoubleValue SOLAR_COST = SkillsConfig.FIRE_SOLAR_COST;
    public static final ModConfigSpec.DoubleValue SOLAR_RADIUS = SkillsConfig.FIRE_SOLAR_RADIUS;
    public static final ModConfigSpec.DoubleValue NOVA_COST_SCALE = SkillsConfig.FIRE_NOVA_COST_SCALE;
    public static final ModConfigSpec.DoubleValue DAMAGE_SCALE = SkillsConfig.FIRE_DAMAGE_SCALE;
    public static final ModConfigSpec.DoubleValue NOVA_RADIUS = SkillsConfig.FIRE_NOVA_RADIUS;
    public static final ModConfigSpec.BooleanValue TERRAIN = SkillsConfig.FIRE_TERRAIN;
    public static final ModConfigSpec.IntValue BLOCK_BUDGET = SkillsConfig.FIRE_BLOCK_BUDGET;

    /**
     * Private constructor; the class only holds constants.
     */
    private FireConfig() {
    }
}
