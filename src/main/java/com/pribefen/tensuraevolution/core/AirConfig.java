/*
 * Exposes the air-skill settings under shorter names by aliasing fields that SkillsConfig already
 * holds. Nothing new is built here: SPEC and every value are the very same objects as in
 * SkillsConfig, so reading a value here or there gives the same result.
 */
package com.pribefen.tensuraevolution.core;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class AirConfig {
    /**
     * The same spec object as SkillsConfig.SPEC, so registering both would register one spec
     * twice.
     */
    public static final ModConfigSpec SPEC = SkillsConfig.SPEC;
    public static final ModConfigSpec.DoubleValue BLADE_COST = SkillsConfig.AIR_BLADE_COST;
    public static final ModConfigSpec.DoubleValue GUST_COST = SkillsConfig.AIR_GUST_COST;
    public static final ModConfigSpec.DoubleValue AURA_COST = SkillsConfig.AIR_AURA_COST;
    public static final ModConfigSpec.DoubleValue AURA_SPEED = SkillsConfig.AIR_AURA_SPEED;
    public static final ModConfigSpec.DoubleValue TERRAIN_INTENSITY = SkillsConfig.AIR_TERRAIN_INTENSITY;
    public static final ModConfigSpec.DoubleValue PULL_RADIUS_MULTIPLIER = SkillsConfig.AIR_PULL_RADIUS_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue OXYGEN_COST = SkillsConfig.AIR_OXYGEN_COST;
    public static final ModConfigSpec.DoubleValue OXYGEN_TARGET_COST = SkillsConfig.AIR_OXYGEN_TARGET_COST;
    public static final ModConfigSpec.DoubleValue OXYGEN_RADIUS = SkillsConfig.AIR_OXYGEN_RADIUS;
    public static final ModConfigSpec.DoubleValue DAMAGE_SCALE = SkillsConfig.AIR_DAMAGE_SCALE;
    public static final ModConfigSpec.DoubleValue CHARGE_SCALE = SkillsConfig.AIR_CHARGE_SCALE;
    public static final ModConfigSpec.BooleanValue TERRAIN = SkillsConfig.AIR_TERRAIN;
    public static final ModConfigSpec.IntValue BLOCK_BUDGET = SkillsConfig.AIR_BLOCK_BUDGET;
    public static final ModConfigSpec.IntValue LIFT_BUDGET = SkillsConfig.AIR_LIFT_BUDGET;
    public static final ModConfigSpec.IntValue DEBRIS_LIMIT = SkillsConfig.AIR_DEBRIS_LIMIT;
    public static final ModConfigSpec.IntValue REMOVE_BUDGET = SkillsConfig.AIR_REMOVE_BUDGET;
    public static final ModConfigSpec.IntValue CRATER_DEPTH = SkillsConfig.AIR_CRATER_DEPTH;

    /**
     * Only the static aliases are used, so the class cannot be instantiated.
     */
    private AirConfig() {
    }
}
