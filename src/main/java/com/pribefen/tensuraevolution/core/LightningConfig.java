/*
 * Exposes the lightning skill's settings under shorter names. Each field holds the same spec value
 * object declared in SkillsConfig, so reading either one returns the same configured value.
 */
package com.pribefen.tensuraevolution.core;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class LightningConfig {
    public static final ModConfigSpec.DoubleValue BOLT_COST = SkillsConfig.LIGHTNING_BOLT_COST;
    public static final ModConfigSpec.DoubleValue STRIKE_COST = SkillsConfig.LIGHTNING_STRIKE_COST;
    public static final ModConfigSpec.DoubleValue CONDUCTION_COST = SkillsConfig.LIGHTNING_CONDUCTION_COST;
    public static final ModConfigSpec.DoubleValue PASSIVE_SPEED = SkillsConfig.LIGHTNING_PASSIVE_SPEED;
    public static final ModConfigSpec.DoubleValue CONDUCTION_SPEED = SkillsConfig.LIGHTNING_CONDUCTION_SPEED;
    public static final ModConfigSpec.DoubleValue DAMAGE_SCALE = SkillsConfig.LIGHTNING_DAMAGE_SCALE;
    public static final ModConfigSpec.DoubleValue CHARGE_SCALE = SkillsConfig.LIGHTNING_CHARGE_SCALE;
    public static final ModConfigSpec.DoubleValue RADIUS = SkillsConfig.LIGHTNING_RADIUS;
    /**
     * The two budgets are integer settings; every other field here is a double.
     */
    public static final ModConfigSpec.IntValue HIT_BUDGET = SkillsConfig.LIGHTNING_HIT_BUDGET;
    public static final ModConfigSpec.IntValue VISUAL_BUDGET = SkillsConfig.LIGHTNING_VISUAL_BUDGET;
    private LightningConfig() {}
}
