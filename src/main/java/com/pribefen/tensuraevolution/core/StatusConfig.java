/*
 * Builds the NeoForge config spec for RPG attribute progression and per-point bonus rates, and
 * upgrades a loaded config whose values still equal earlier defaults. The static block defines
 * each value under one of two sections, "progression" and "bonus_per_point", and freezes them into
 * SPEC. When the file loads, migrateLegacyDefaults reads balance_revision, runs each upgrade step
 * that revision has not passed, stamps revision 7 and lets onLoad save the file. The legacy_*
 * values are snapshots taken during migration; StatusData reads them to grant one-time top-ups to
 * existing characters.
 */
package com.pribefen.tensuraevolution.core;

import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/** RPG attribute settings and guarded migration of old default values. */
public final class StatusConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.IntValue STARTING_POINTS,POINTS_PER_LEVEL,BALANCE_REVISION,LEGACY_POINTS_PER_LEVEL,LEGACY_STARTING_POINTS;
    public static final ModConfigSpec.DoubleValue FIRST_LEVEL_EP,LEVEL_COST_GROWTH,HP_PER_LEVEL,SHP_PER_LEVEL,LEGACY_FIRST_LEVEL_EP,LEGACY_LEVEL_COST_GROWTH;
    public static final ModConfigSpec.DoubleValue STRENGTH,DEX_ATTACK,DEX_MOVE,DEX_SWIM,CON_HEALTH,CON_SOUL,VIT_HEAL,VIT_PASSIVE,VIT_RECOVERY,INT_DAMAGE,INT_MAGICULE,WIS_DAMAGE,WIS_AURA,WIS_MASTERY;

    static {
        // The push and pop calls split the values into two sections, so moving a define across a
        // pop changes the path it is stored under in the file.
        var b=new ModConfigSpec.Builder();
        b.comment("Tensura RPG System RPG attributes. These points are separate from shop SP.","Rewards use BASE maximum EP: spending, recovery and attribute bonuses do not grant points.","Version 0.1.19: percentage-based health, more frequent levels and a one-time starting-point top-up.").push("progression");
        STARTING_POINTS=b.translation("tensuraevolution.config.option.starting_points").defineInRange("starting_points",20,0,10_000);
        POINTS_PER_LEVEL=b.translation("tensuraevolution.config.option.points_per_level").defineInRange("points_per_level",10,0,1_000);
        // Default 0 marks a file that has never been migrated; migrateLegacyDefaults raises it to
        // 7, so a fresh file also passes through the steps once.
        BALANCE_REVISION=b.comment("Tracks the migration of old default settings. After loading: 7.").translation("tensuraevolution.config.option.balance_revision").defineInRange("balance_revision",0,0,1_000);
        LEGACY_POINTS_PER_LEVEL=b.comment("Per-level reward before 0.1.18; used only for the one-time legacy-save top-up.").translation("tensuraevolution.config.option.legacy_points_per_level").defineInRange("legacy_points_per_level",3,1,1_000);
        LEGACY_STARTING_POINTS=b.comment("Previous starting points; used for the one-time existing-character top-up.").translation("tensuraevolution.config.option.legacy_starting_points").defineInRange("legacy_starting_points",6,0,10_000);
        LEGACY_FIRST_LEVEL_EP=b.translation("tensuraevolution.config.option.legacy_first_level_ep").defineInRange("legacy_first_level_ep",10_000.0,1.0,1.0e12);
        LEGACY_LEVEL_COST_GROWTH=b.comment("Previous curve: preserves the minimum EP proven by already rewarded levels.").translation("tensuraevolution.config.option.legacy_level_cost_growth").defineInRange("legacy_level_cost_growth",1.12,1.001,2.0);
        HP_PER_LEVEL=b.comment("HP × (1 + level × value). 0.02 = +2% per level; follows racial health, without compounding.").translation("tensuraevolution.config.option.max_health_percent_per_level").defineInRange("max_health_percent_per_level",0.02,0.0,10.0);
        SHP_PER_LEVEL=b.comment("SHP × (1 + level × value). 0.01 = +1% per level; does not increase EP or refill health.").translation("tensuraevolution.config.option.max_spiritual_health_percent_per_level").defineInRange("max_spiritual_health_percent_per_level",0.01,0.0,10.0);
        FIRST_LEVEL_EP=b.comment("Base EP required for the first RPG attribute level.").translation("tensuraevolution.config.option.first_level_ep").defineInRange("first_level_ep",2500.0,1.0,1.0e12);
        LEVEL_COST_GROWTH=b.comment("Next level cost = previous cost × this factor. 1.08 = +8% per level.").translation("tensuraevolution.config.option.level_cost_growth").defineInRange("level_cost_growth",1.08,1.001,2.0);
        b.pop().push("bonus_per_point");
        STRENGTH=rate(b,"strength_attack_damage",0.018);
        DEX_ATTACK=rate(b,"dexterity_attack_speed",0.015);
        DEX_MOVE=rate(b,"dexterity_movement_speed",0.005);
        DEX_SWIM=rate(b,"dexterity_swim_speed",0.005);
        CON_HEALTH=rate(b,"constitution_max_health",0.015);
        CON_SOUL=rate(b,"constitution_max_spiritual_health",0.0075);
        VIT_HEAL=rate(b,"vitality_received_healing",0.0085);
        VIT_PASSIVE=b.comment("HP regenerated per second per Vitality point, without a skill or MP cost.","This is the final passive healing amount; received-healing bonuses are not applied twice.").translation("tensuraevolution.config.option.vitality_passive_hp_per_second").defineInRange("vitality_passive_hp_per_second",0.02,0.0,10.0);
        VIT_RECOVERY=rate(b,"vitality_energy_and_soul_recovery",0.015);
        INT_DAMAGE=rate(b,"intelligence_magic_damage",0.018);
        INT_MAGICULE=rate(b,"intelligence_max_magicule",0.0135);
        WIS_DAMAGE=rate(b,"wisdom_physical_projectiles_and_battlewill",0.0165);
        WIS_AURA=rate(b,"wisdom_max_aura",0.013);
        WIS_MASTERY=rate(b,"wisdom_mastery_gain",0.005);
        b.pop();
        SPEC=b.build();
    }

    /**
     * Each bonus rate built here shares the translation prefix and an allowed range of 0 to 0.10
     * per point; VIT_PASSIVE is defined directly because its range reaches 10.0.
     */
    private static ModConfigSpec.DoubleValue rate(ModConfigSpec.Builder b,String name,double value) { return b.translation("tensuraevolution.config.option."+name).defineInRange(name,value,0.0,0.10); }
    private StatusConfig() {}

    public static void onLoad(ModConfigEvent.Loading e) {
        // The spec check keeps other configs loaded through the same event from triggering this
        // migration, and saving only when it reports a change avoids rewriting the file on later
        // loads.
        if (e.getConfig().getSpec()==SPEC && migrateLegacyDefaults()) SPEC.save();
    }

    /**
     * Returns true for any stored revision below 7, and false at 7 or above. Steps are cumulative:
     * revision 0 runs every block, while revision 3 runs only the revision<4 check and the final
     * rate pass.
     */
    public static boolean migrateLegacyDefaults() {
        int revision=BALANCE_REVISION.get();
        if (revision>=7) return false;
        // Revision 6 needs only the soul-health change, so it returns before the older steps and
        // the final pass; a stored 0.020 becomes the current default 0.0075.
        if (revision==6) {
            upgradeRate(CON_SOUL,0.020,CON_SOUL.getDefault());
            BALANCE_REVISION.set(7);
            return true;
        }
        if (revision<1) {
            // The current per-level reward is copied to the legacy field before it may be
            // replaced, so the old rate survives for the reward top-up; swapping these steps would
            // store 10 as the legacy rate.
            int previous=POINTS_PER_LEVEL.get(); LEGACY_POINTS_PER_LEVEL.set(previous);
            if (previous==3) POINTS_PER_LEVEL.set(10);
            if (CON_HEALTH.get()==0.015) CON_HEALTH.set(0.025);
            if (CON_SOUL.get()==0.010) CON_SOUL.set(0.020);
        }
        if (revision<2) {
            // Same capture-before-replace order: the old starting points and curve are saved
            // first, so existing characters can be topped up and keep the EP proven by levels they
            // already earned.
            LEGACY_STARTING_POINTS.set(STARTING_POINTS.get());
            LEGACY_FIRST_LEVEL_EP.set(FIRST_LEVEL_EP.get());
            LEGACY_LEVEL_COST_GROWTH.set(LEVEL_COST_GROWTH.get());
            if (STARTING_POINTS.get()==6) STARTING_POINTS.set(20);
            if (FIRST_LEVEL_EP.get()==10_000.0) FIRST_LEVEL_EP.set(5_000.0);
            if (LEVEL_COST_GROWTH.get()==1.12) LEVEL_COST_GROWTH.set(1.08);
        }
        if (revision<3) {
            // Each call rewrites a value only when it equals the earlier default, so a hand-edited
            // value is kept. Most of these targets are moved again by the final pass below.
            upgradeRate(STRENGTH,0.010,0.020); upgradeRate(DEX_ATTACK,0.005,0.010); upgradeRate(DEX_MOVE,0.0025,0.005); upgradeRate(CON_HEALTH,0.025,0.030); upgradeRate(CON_SOUL,0.020,0.025); upgradeRate(VIT_HEAL,0.006,0.010); upgradeRate(VIT_PASSIVE,0.010,0.020); upgradeRate(VIT_RECOVERY,0.004,0.020); upgradeRate(INT_DAMAGE,0.010,0.020); upgradeRate(INT_MAGICULE,0.008,0.015); upgradeRate(WIS_DAMAGE,0.010,0.020); upgradeRate(WIS_AURA,0.008,0.015); upgradeRate(WIS_MASTERY,0.002,0.005);
        }
        if (revision<4 && FIRST_LEVEL_EP.get()==5_000.0) FIRST_LEVEL_EP.set(2_500.0);
        // Only exact old defaults are replaced; custom values are preserved.
        upgradeRate(STRENGTH,revision<5?0.020:0.008,STRENGTH.getDefault());
        // Attack speed is checked against 0.010 whatever the revision; the dexterity movement and
        // swim rates have no entry in this pass.
        upgradeRate(DEX_ATTACK,0.010,DEX_ATTACK.getDefault());
        upgradeRate(CON_HEALTH,revision<5?0.030:0.0025,CON_HEALTH.getDefault());
        upgradeRate(CON_SOUL,revision<5?0.025:0.004,CON_SOUL.getDefault());
        upgradeRate(VIT_HEAL,revision<5?0.010:0.0035,VIT_HEAL.getDefault());
        upgradeRate(VIT_PASSIVE,revision<5?0.020:0.010,VIT_PASSIVE.getDefault());
        upgradeRate(VIT_RECOVERY,revision<5?0.020:0.004,VIT_RECOVERY.getDefault());
        upgradeRate(INT_DAMAGE,revision<5?0.020:0.008,INT_DAMAGE.getDefault());
        upgradeRate(INT_MAGICULE,revision<5?0.015:0.006,INT_MAGICULE.getDefault());
        upgradeRate(WIS_DAMAGE,revision<5?0.020:0.0065,WIS_DAMAGE.getDefault());
        upgradeRate(WIS_AURA,revision<5?0.015:0.005,WIS_AURA.getDefault());
        upgradeRate(WIS_MASTERY,revision<5?0.005:0.0025,WIS_MASTERY.getDefault());
        // Stamped even when no value matched, so later loads return early at the revision check.
        BALANCE_REVISION.set(7);
        return true;
    }

    private static void upgradeRate(ModConfigSpec.DoubleValue value,double oldDefault,double newDefault) {
        // Exact double equality: any value that differs even slightly from the old default is
        // treated as customized and kept.
        if (value.get()==oldDefault) value.set(newDefault);
    }
}
