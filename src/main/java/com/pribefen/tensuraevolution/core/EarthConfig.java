/*
 * Exposes the earth-skill settings under shorter names. Each field holds the same object as its
 * SkillsConfig counterpart, so reading or setting a value here changes the unified skills config
 * directly. `SPEC` is the same instance as the skills spec, so identity checks such as those in
 * ConfigPresentation treat it as the skills spec.
 */
package com.pribefen.tensuraevolution.core;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Earth config aliases into the unified skill configuration. */
public final class EarthConfig {
    /**
     * The same reference as `SkillsConfig.SPEC`, not a separate spec. These fields are read during
     * this class's static initialization.
     */
    public static final ModConfigSpec SPEC = SkillsConfig.SPEC;
    public static final ModConfigSpec.DoubleValue BOULDER_COST =
            SkillsConfig.EARTH_BOULDER_COST;
    public static final ModConfigSpec.DoubleValue SPEAR_COST =
            SkillsConfig.EARTH_SPEAR_COST;
    public static final ModConfigSpec.DoubleValue ARMOR_BONUS =
            SkillsConfig.EARTH_ARMOR_BONUS;
    public static final ModConfigSpec.DoubleValue TOUGHNESS_BONUS =
            SkillsConfig.EARTH_TOUGHNESS_BONUS;
    public static final ModConfigSpec.DoubleValue ARMOR_COST =
            SkillsConfig.EARTH_ARMOR_COST;
    public static final ModConfigSpec.DoubleValue PHASE_COST =
            SkillsConfig.EARTH_PHASE_COST;
    public static final ModConfigSpec.DoubleValue PHASE_SPEED_MULTIPLIER =
            SkillsConfig.EARTH_PHASE_SPEED_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue DAMAGE_SCALE =
            SkillsConfig.EARTH_DAMAGE_SCALE;
    public static final ModConfigSpec.DoubleValue CHARGE_SCALE =
            SkillsConfig.EARTH_CHARGE_SCALE;
    public static final ModConfigSpec.BooleanValue BOULDER_TERRAIN =
            SkillsConfig.EARTH_BOULDER_TERRAIN;
    public static final ModConfigSpec.BooleanValue TERRAIN =
            SkillsConfig.EARTH_TERRAIN;
    public static final ModConfigSpec.IntValue BLOCK_BUDGET =
            SkillsConfig.EARTH_BLOCK_BUDGET;

    /**
     * A private constructor, so no instances can be made.
     */
    private EarthConfig() {}
}
