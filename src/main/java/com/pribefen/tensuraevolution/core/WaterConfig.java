/*
 * Exposes the water skill settings from SkillsConfig under short names and derives the effective
 * blood radius.
 */
package com.pribefen.tensuraevolution.core;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Aliases for the water entries of SkillsConfig. SPEC is the same object, so a value read through
 * either class is identical.
 */
public final class WaterConfig {
    public static final ModConfigSpec SPEC = SkillsConfig.SPEC;
    public static final ModConfigSpec.DoubleValue PISTOL_COST = SkillsConfig.WATER_PISTOL_COST;
    public static final ModConfigSpec.DoubleValue JET_COST = SkillsConfig.WATER_JET_COST;
    public static final ModConfigSpec.DoubleValue BLOOD_COST = SkillsConfig.WATER_BLOOD_COST;
    public static final ModConfigSpec.DoubleValue BLOOD_TARGET_COST = SkillsConfig.WATER_BLOOD_TARGET_COST;
    public static final ModConfigSpec.DoubleValue BLOOD_RADIUS = SkillsConfig.WATER_BLOOD_RADIUS;
    public static final ModConfigSpec.DoubleValue BLOOD_RANGE_SCALE = SkillsConfig.WATER_BLOOD_RANGE_SCALE;
    public static final ModConfigSpec.DoubleValue SPEAR_COST = SkillsConfig.WATER_SPEAR_COST;
    public static final ModConfigSpec.DoubleValue DAMAGE_SCALE = SkillsConfig.WATER_DAMAGE_SCALE;
    public static final ModConfigSpec.DoubleValue AGE_COST_SCALE = SkillsConfig.WATER_AGE_COST_SCALE;
    public static final ModConfigSpec.DoubleValue AGE_RADIUS = SkillsConfig.WATER_AGE_RADIUS;
    public static final ModConfigSpec.BooleanValue TERRAIN = SkillsConfig.WATER_TERRAIN;
    public static final ModConfigSpec.IntValue BLOCK_BUDGET = SkillsConfig.WATER_BLOCK_BUDGET;

    /**
     * The effective radius is the base radius times the range scale. Example: radius 4 with scale
     * 1.5 gives 6.
     */
    public static double bloodRadius() { return BLOOD_RADIUS.get() * BLOOD_RANGE_SCALE.get(); }
    /**
     * Holds only static fields, so it is never instantiated.
     */
    private WaterConfig() {}
}
