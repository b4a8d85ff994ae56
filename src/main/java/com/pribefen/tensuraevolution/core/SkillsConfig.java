package com.pribefen.tensuraevolution.core;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.slf4j.LoggerFactory;

/** Configuration for the unified usable-skill system. */
public final class SkillsConfig {
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue ELEMENTAL_PHYSIQUE;
    public static final ModConfigSpec.DoubleValue CIRCUIT_COST;
    public static final ModConfigSpec.BooleanValue STREAM_TERRAIN;
    public static final ModConfigSpec.BooleanValue FLAME_IGNITES;
    public static final ModConfigSpec.IntValue STREAM_BLOCK_BUDGET;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> SHOP_BLACKLIST;

    public static final ModConfigSpec.DoubleValue FIRE_PISTOL_COST;
    public static final ModConfigSpec.DoubleValue FIRE_FLAME_COST;
    public static final ModConfigSpec.DoubleValue FIRE_SOLAR_COST;
    public static final ModConfigSpec.DoubleValue FIRE_SOLAR_RADIUS;
    public static final ModConfigSpec.DoubleValue FIRE_NOVA_COST_SCALE;
    public static final ModConfigSpec.DoubleValue FIRE_DAMAGE_SCALE;
    public static final ModConfigSpec.DoubleValue FIRE_NOVA_RADIUS;
    public static final ModConfigSpec.BooleanValue FIRE_TERRAIN;
    public static final ModConfigSpec.IntValue FIRE_BLOCK_BUDGET;

    public static final ModConfigSpec.DoubleValue WATER_PISTOL_COST;
    public static final ModConfigSpec.DoubleValue WATER_JET_COST;
    public static final ModConfigSpec.DoubleValue WATER_BLOOD_COST;
    public static final ModConfigSpec.DoubleValue WATER_BLOOD_TARGET_COST;
    public static final ModConfigSpec.DoubleValue WATER_BLOOD_RADIUS;
    public static final ModConfigSpec.DoubleValue WATER_BLOOD_RANGE_SCALE;
    public static final ModConfigSpec.DoubleValue WATER_SPEAR_COST;
    public static final ModConfigSpec.DoubleValue WATER_DAMAGE_SCALE;
    public static final ModConfigSpec.DoubleValue WATER_AGE_COST_SCALE;
    public static final ModConfigSpec.DoubleValue WATER_AGE_RADIUS;
    public static final ModConfigSpec.BooleanValue WATER_TERRAIN;
    public static final ModConfigSpec.IntValue WATER_BLOCK_BUDGET;

    public static final ModConfigSpec.DoubleValue AIR_BLADE_COST;
    public static final ModConfigSpec.DoubleValue AIR_GUST_COST;
    public static final ModConfigSpec.DoubleValue AIR_AURA_COST;
    public static final ModConfigSpec.DoubleValue AIR_AURA_SPEED;
    public static final ModConfigSpec.DoubleValue AIR_TERRAIN_INTENSITY;
    public static final ModConfigSpec.DoubleValue AIR_PULL_RADIUS_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue AIR_OXYGEN_COST;
    public static final ModConfigSpec.DoubleValue AIR_OXYGEN_TARGET_COST;
    public static final ModConfigSpec.DoubleValue AIR_OXYGEN_RADIUS;
    public static final ModConfigSpec.DoubleValue AIR_DAMAGE_SCALE;
    public static final ModConfigSpec.DoubleValue AIR_CHARGE_SCALE;
    public static final ModConfigSpec.BooleanValue AIR_TERRAIN;
    public static final ModConfigSpec.IntValue AIR_BLOCK_BUDGET;
    public static final ModConfigSpec.IntValue AIR_LIFT_BUDGET;
    public static final ModConfigSpec.IntValue AIR_DEBRIS_LIMIT;
    public static final ModConfigSpec.IntValue AIR_CRATER_DEPTH;
    public static final ModConfigSpec.IntValue AIR_REMOVE_BUDGET;

    public static final ModConfigSpec.DoubleValue EARTH_BOULDER_COST;
    public static final ModConfigSpec.DoubleValue EARTH_SPEAR_COST;
    public static final ModConfigSpec.DoubleValue EARTH_ARMOR_BONUS;
    public static final ModConfigSpec.DoubleValue EARTH_TOUGHNESS_BONUS;
    public static final ModConfigSpec.DoubleValue EARTH_ARMOR_COST;
    public static final ModConfigSpec.DoubleValue EARTH_PHASE_COST;
    public static final ModConfigSpec.DoubleValue EARTH_PHASE_SPEED_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue EARTH_DAMAGE_SCALE;
    public static final ModConfigSpec.DoubleValue EARTH_CHARGE_SCALE;
    public static final ModConfigSpec.BooleanValue EARTH_TERRAIN;
    public static final ModConfigSpec.BooleanValue EARTH_BOULDER_TERRAIN;
    public static final ModConfigSpec.IntValue EARTH_BLOCK_BUDGET;

    public static final ModConfigSpec.DoubleValue LIGHTNING_BOLT_COST;
    public static final ModConfigSpec.DoubleValue LIGHTNING_STRIKE_COST;
    public static final ModConfigSpec.DoubleValue LIGHTNING_CONDUCTION_COST;
    public static final ModConfigSpec.DoubleValue LIGHTNING_PASSIVE_SPEED;
    public static final ModConfigSpec.DoubleValue LIGHTNING_CONDUCTION_SPEED;
    public static final ModConfigSpec.DoubleValue LIGHTNING_DAMAGE_SCALE;
    public static final ModConfigSpec.DoubleValue LIGHTNING_CHARGE_SCALE;
    public static final ModConfigSpec.DoubleValue LIGHTNING_RADIUS;
    public static final ModConfigSpec.IntValue LIGHTNING_HIT_BUDGET;
    public static final ModConfigSpec.IntValue LIGHTNING_VISUAL_BUDGET;

    public static final ModConfigSpec.DoubleValue NIGHTMARE_MP_COST_SCALE;
    public static final ModConfigSpec.DoubleValue NIGHTMARE_DAMAGE_SCALE;
    public static final ModConfigSpec.BooleanValue NIGHTMARE_LAVA_TERRAIN;

    public static final ModConfigSpec.BooleanValue NATIVE_PREDATION;
    public static final ModConfigSpec.BooleanValue IMPORT_LEGACY;
    public static final ModConfigSpec.IntValue MIGRATION_REVISION;
    public static final ModConfigSpec.IntValue ELEMENTAL_BALANCE_REVISION;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> PRICES;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> REQUIREMENTS;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.push("elemental_interactions");
        STREAM_TERRAIN = b.comment("Enable small protected stream interactions: fire ignition, ice and snow melting, and wind/water extinguishing. Does not change ultimate terrain settings.").define("stream_block_interactions", true);
        FLAME_IGNITES = b.comment("Flamethrower ignites exposed surfaces. Also requires doFireTick; mob casters respect mobGriefing.").define("flamethrower_ignites_blocks", true);
        STREAM_BLOCK_BUDGET = b.comment("Shared examined block candidates per dimension/tick for paid stream pulses. At most 12 changes per pulse.").defineInRange("stream_block_candidates_per_tick", 3072, 128, 8192);
        b.pop();
        b.push("elemental_profiles");
        ELEMENTAL_PHYSIQUE = b.comment("Enable modest non-stacking body bonuses from permanent usable elemental Uniques; existing allocated attribute points are unchanged.").define("body_bonuses", true);
        CIRCUIT_COST = b.defineInRange("circuit_mp", 180.0D, 0.0D, 1_000_000.0D);
        b.pop();

        b.push("fire_unique");
        FIRE_PISTOL_COST = b.comment("MP per fire pistol shot.").defineInRange("pistol_mp", 35.0D, 0.0D, 1_000_000.0D);
        FIRE_FLAME_COST = b.comment("MP per second of continuous hand flames.").defineInRange("flamethrower_mp_per_second", 160.0D, 0.0D, 1_000_000.0D);
        FIRE_SOLAR_COST = b.comment("MP per second of solar surface, charged every server tick.").defineInRange("solar_surface_mp_per_second", 300.0D, 0.0D, 1_000_000.0D);
        FIRE_SOLAR_RADIUS = b.comment("Solar Surface contact margin beyond the body bounding box; 0.15 blocks hugs the caster. Replaces the old wide radius.").defineInRange("solar_surface_radius", 0.15D, 0.01D, 0.5D);
        FIRE_NOVA_COST_SCALE = b.comment("Supernova charge cost scale. Full eight minutes costs 5,863,680 MP at scale 1.").defineInRange("supernova_mp_scale", 1.0D, 0.01D, 100.0D);
        FIRE_DAMAGE_SCALE = b.comment("Damage multiplier for all four fire modes.").defineInRange("damage_scale", 1.0D, 0.01D, 100.0D);
        FIRE_NOVA_RADIUS = b.comment("Maximum Supernova blast radius in blocks. Charging time remains eight minutes.").defineInRange("supernova_max_radius", 160.0D, 4.0D, 320.0D);
        FIRE_TERRAIN = b.comment("Enable Supernova craters, surface fire and patches of melted magma. Explosion and placement protection events remain respected.").define("supernova_destroys_terrain", true);
        FIRE_BLOCK_BUDGET = b.comment("Maximum block candidates per server tick for all active Supernova blasts in a dimension.").defineInRange("supernova_block_budget", 2048, 128, 8192);
        b.pop();

        b.push("water_unique");
        WATER_PISTOL_COST = b.defineInRange("pistol_mp", 35.0D, 0.0D, 1_000_000.0D);
        WATER_JET_COST = b.defineInRange("jet_mp_per_second", 160.0D, 0.0D, 1_000_000.0D);
        WATER_BLOOD_COST = b.comment("Base MP/sec, paid even without targets.").defineInRange("blood_control_mp_per_second", 350.0D, 0.0D, 1_000_000.0D);
        WATER_BLOOD_TARGET_COST = b.comment("Additional MP/sec for every controlled target.").defineInRange("blood_control_mp_per_target_per_second", 50.0D, 0.0D, 1_000_000.0D);
        WATER_BLOOD_RADIUS = b.comment("Spherical radius; victims require at most 20% of the user's current total EP.").defineInRange("blood_control_radius", 16.0D, 2.0D, 48.0D);
        WATER_BLOOD_RANGE_SCALE = b.defineInRange("blood_control_range_multiplier", 2.0D, 0.25D, 4.0D);
        WATER_SPEAR_COST = b.comment("MP per volley of four ice spears; one volley/sec.").defineInRange("ice_spear_volley_mp", 80.0D, 0.0D, 1_000_000.0D);
        WATER_DAMAGE_SCALE = b.defineInRange("damage_scale", 1.0D, 0.01D, 100.0D);
        WATER_AGE_COST_SCALE = b.comment("Full eight-minute charge costs 5,863,680 MP at scale 1.").defineInRange("ice_age_mp_scale", 1.0D, 0.01D, 100.0D);
        WATER_AGE_RADIUS = b.defineInRange("ice_age_max_radius", 192.0D, 4.0D, 320.0D);
        WATER_TERRAIN = b.comment("Freeze surrounding blocks and water into blue ice around the caster; preserve block entities, unbreakable blocks and protected areas.").define("ice_age_freezes_terrain", true);
        WATER_BLOCK_BUDGET = b.comment("Shared terrain candidate budget per dimension per tick.").defineInRange("ice_age_block_budget", 2048, 128, 8192);
        b.pop();

        b.push("air_unique");
        AIR_BLADE_COST = b.defineInRange("wind_blade_mp", 35.0D, 0.0D, 1_000_000.0D);
        AIR_GUST_COST = b.defineInRange("gust_mp_per_second", 140.0D, 0.0D, 1_000_000.0D);
        AIR_AURA_COST = b.defineInRange("aura_mp_per_second", 150.0D, 0.0D, 1_000_000.0D);
        AIR_AURA_SPEED = b.defineInRange("aura_speed_multiplier", 1.5D, 1.0D, 3.0D);
        AIR_OXYGEN_COST = b.defineInRange("oxygen_mp_per_second", 250.0D, 0.0D, 1_000_000.0D);
        AIR_OXYGEN_TARGET_COST = b.defineInRange("oxygen_mp_per_target_per_second", 40.0D, 0.0D, 1_000_000.0D);
        AIR_OXYGEN_RADIUS = b.defineInRange("oxygen_radius", 16.0D, 2.0D, 48.0D);
        AIR_DAMAGE_SCALE = b.defineInRange("damage_scale", 1.0D, 0.01D, 100.0D);
        AIR_CHARGE_SCALE = b.defineInRange("hurricane_mp_scale", 1.0D, 0.01D, 100.0D);
        AIR_TERRAIN_INTENSITY = b.defineInRange("hurricane_terrain_intensity", 3.0D, 1.0D, 8.0D);
        AIR_PULL_RADIUS_MULTIPLIER = b.comment("Suction radius divided by damage radius. Targets outside the damage cylinder are pulled without damage pulses.").defineInRange("hurricane_pull_radius_multiplier", 1.75D, 1.0D, 3.0D);
        AIR_CRATER_DEPTH = b.comment("Maximum excavation depth near the vortex core at full charge; tapers toward the edge and with shorter charges.").defineInRange("hurricane_max_crater_depth", 48, 4, 96);
        AIR_REMOVE_BUDGET = b.comment("Shared maximum removed blocks per dimension per tick; independent of the visual debris cap.").defineInRange("destroyed_blocks_per_dimension_tick", 48, 4, 256);
        AIR_TERRAIN = b.comment("Loaded chunks/protection events only. Debris consumes removed blocks, never duplicates items or places blocks.").define("hurricane_lifts_blocks", true);
        AIR_BLOCK_BUDGET = b.defineInRange("terrain_candidates_per_dimension_tick", 192, 16, 1024);
        AIR_LIFT_BUDGET = b.defineInRange("lifted_blocks_per_dimension_tick", 4, 1, 16);
        AIR_DEBRIS_LIMIT = b.defineInRange("active_debris_per_dimension", 128, 16, 256);
        b.pop();

        b.push("earth_unique");
        EARTH_BOULDER_COST = b.defineInRange("boulder_mp", 45.0D, 0.0D, 1_000_000.0D);
        EARTH_SPEAR_COST = b.defineInRange("stone_spear_volley_mp", 120.0D, 0.0D, 1_000_000.0D);
        EARTH_ARMOR_BONUS = b.defineInRange("impenetrable_armor_bonus", 80.0D, 0.0D, 10_000.0D);
        EARTH_TOUGHNESS_BONUS = b.defineInRange("impenetrable_toughness_bonus", 40.0D, 0.0D, 10_000.0D);
        EARTH_ARMOR_COST = b.defineInRange("impenetrable_mp_per_second", 350.0D, 0.0D, 1_000_000.0D);
        EARTH_PHASE_COST = b.defineInRange("quicksand_mp_per_second", 150.0D, 0.0D, 1_000_000.0D);
        EARTH_PHASE_SPEED_MULTIPLIER = b.comment("Quicksand speed relative to native walking on ordinary ground; current movement/Dexterity modifiers apply.").defineInRange("quicksand_land_speed_multiplier", 2.0D, 0.25D, 8.0D);
        EARTH_DAMAGE_SCALE = b.defineInRange("damage_scale", 1.0D, 0.01D, 100.0D);
        EARTH_CHARGE_SCALE = b.defineInRange("lunar_impact_mp_scale", 1.0D, 0.01D, 100.0D);
        EARTH_BOULDER_TERRAIN = b.comment("Boulder breaks at most 8 ordinary blocks near impact; containers, hard blocks and claim protections are preserved.").define("boulder_destroys_terrain", true);
        EARTH_TERRAIN = b.comment("Impact crater uses loaded chunks and native explosion/claim events; no item rain.").define("lunar_impact_destroys_terrain", true);
        EARTH_BLOCK_BUDGET = b.defineInRange("terrain_candidates_per_dimension_tick", 384, 32, 4096);
        b.pop();

        b.push("lightning_unique");
        LIGHTNING_BOLT_COST = b.comment("MP/sec while channeling lightning from the hands.").defineInRange("hand_lightning_mp_per_second", 150.0D, 0.0D, 1_000_000.0D);
        LIGHTNING_STRIKE_COST = b.comment("MP/sec while calling aimed sky lightning.").defineInRange("sky_lightning_mp_per_second", 240.0D, 0.0D, 1_000_000.0D);
        LIGHTNING_CONDUCTION_COST = b.comment("MP/sec for Conduction; paid once per server tick.").defineInRange("conduction_mp_per_second", 220.0D, 0.0D, 1_000_000.0D);
        LIGHTNING_PASSIVE_SPEED = b.comment("Speed multiplier while Lightning is learned and usable, regardless of the equipped/selected slot.").defineInRange("passive_speed_multiplier", 1.5D, 1.0D, 3.0D);
        LIGHTNING_CONDUCTION_SPEED = b.comment("Additional multiplier; stacks multiplicatively with the passive and other attribute bonuses.").defineInRange("conduction_speed_multiplier", 2.0D, 1.0D, 4.0D);
        LIGHTNING_DAMAGE_SCALE = b.defineInRange("damage_scale", 1.0D, 0.01D, 100.0D);
        LIGHTNING_CHARGE_SCALE = b.comment("Ragnarok uses the other elements' paid eight-minute charge curve.").defineInRange("ragnarok_mp_scale", 1.0D, 0.01D, 100.0D);
        LIGHTNING_RADIUS = b.comment("Maximum radius of the caster-centered Ragnarok field. Charge increases radius and duration, never strike damage. Existing saved limits are preserved.").defineInRange("ragnarok_max_radius", 128.0D, 6.0D, 320.0D);
        LIGHTNING_HIT_BUDGET = b.comment("Shared damage target budget per dimension per tick; storms rotate fairly.").defineInRange("damage_targets_per_dimension_tick", 64, 8, 256);
        LIGHTNING_VISUAL_BUDGET = b.comment("Shared native sky strikes per dimension per tick. Environmental effects and RPG damage have independent budgets.").defineInRange("sky_bolts_per_dimension_tick", 6, 1, 24);
        b.pop();
        b.push("nightmare_balance");
        NIGHTMARE_MP_COST_SCALE = b.comment("MP costs for Acceleration and Cessation; mastered costs are reduced by 25%.").translation("tensuraevolution.config.option.mp_cost_scale").defineInRange("mp_cost_scale", 1.0D, 0.1D, 10.0D);
        NIGHTMARE_DAMAGE_SCALE = b.comment("Multiplier on Acceleration's native flame and spiritual damage.").translation("tensuraevolution.config.option.acceleration_damage_scale").defineInRange("acceleration_damage_scale", 0.4D, 0.05D, 1.0D);
        NIGHTMARE_LAVA_TERRAIN = b.comment("Allow Bloody Lava to convert terrain. Default false; area damage still works.").translation("tensuraevolution.config.option.bloody_lava_changes_terrain").define("bloody_lava_changes_terrain", false);
        b.pop();

        b.push("predation");
        NATIVE_PREDATION = b.comment("Restore original native predation/copy/theft behavior. Default false keeps the RPG rework. Native grants caused by these abilities are allowed even in exclusive shop mode.").define("native_behavior", false);
        b.pop().push("shop_overrides");
        SHOP_BLACKLIST = b.comment("Exact skill IDs blocked from player and companion shop purchases and free starter selection. Example: [\"tensura:survivor\", \"trnightmare:azathoth\"]. Existing skills, native/action learning and admin grants are unaffected. Full namespace:skill IDs only; optional-mod IDs may stay listed while that mod is absent.")
                .defineListAllowEmpty("blacklist", List.of(), ShopSkillBlacklist::validId);
        PRICES = b.comment("Exact final SP prices. One rule per entry: namespace:skill = 25. No discounts or surcharges apply to a fixed price. Remove a rule to restore built-in pricing.")
                .defineListAllowEmpty("prices", List.of(), SkillOverrideRules::validPrice);
        REQUIREMENTS = b.comment("Replace a skill's shop dependencies. Example: namespace:skill = namespace:required@mastered, namespace:other@learned. Use = none for no skill dependencies. Remove the entry for built-in dependencies. Native usability and race gates remain.")
                .defineListAllowEmpty("requirements", List.of(), SkillOverrideRules::validRequirements);
        b.pop().push("migration");
        IMPORT_LEGACY = b.comment("Import values from the old per-skill files once. Existing non-default values in this new file take precedence.").define("import_legacy_skill_settings", true);
        MIGRATION_REVISION = b.comment("Internal one-time import marker; do not edit.").defineInRange("migration_revision", 0, 0, 1);
        // Upper bound must admit the final revision written by migrateElementalBalance.
        ELEMENTAL_BALANCE_REVISION = b.comment("Internal one-time elemental MP rebalance marker; unchanged old defaults migrate, custom values remain.").defineInRange("elemental_balance_revision", 0, 0, 3);
        b.pop();

        SPEC = b.build();
    }

    public static <T> T value(ModConfigSpec.ConfigValue<T> value) {
        return SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    public static void loading(ModConfigEvent.Loading event) {
        if (event.getConfig().getSpec() == SPEC) {
            Path file = null;
            try {
                file = event.getConfig().getFullPath();
            } catch (IllegalStateException ignored) {
            }
            if (file != null) {
                boolean changed = importLegacy(file.getParent());
                changed |= migrateElementalBalance();
                if (changed) {
                    SPEC.save();
                }
            }
            SkillOverrides.invalidate();
            SkillCatalog.invalidate();
        }
    }

    public static void reloading(ModConfigEvent.Reloading event) {
        if (event.getConfig().getSpec() == SPEC) {
            SkillOverrides.invalidate();
            SkillCatalog.invalidate();
        }
    }

    public static boolean migrateElementalBalance() {
        if (!SPEC.isLoaded() || ELEMENTAL_BALANCE_REVISION.get() >= 3) return false;
        if (ELEMENTAL_BALANCE_REVISION.get() < 1) {
            migrateDefault(FIRE_FLAME_COST, 200.0D, 160.0D);
            migrateDefault(FIRE_SOLAR_COST, 500.0D, 300.0D);
            migrateDefault(WATER_JET_COST, 200.0D, 160.0D);
            migrateDefault(WATER_BLOOD_COST, 500.0D, 350.0D);
            migrateDefault(AIR_GUST_COST, 200.0D, 140.0D);
            migrateDefault(AIR_AURA_COST, 500.0D, 150.0D);
            migrateDefault(AIR_OXYGEN_COST, 500.0D, 250.0D);
            migrateDefault(AIR_OXYGEN_TARGET_COST, 50.0D, 40.0D);
            migrateDefault(EARTH_ARMOR_COST, 750.0D, 350.0D);
            migrateDefault(EARTH_PHASE_COST, 300.0D, 150.0D);
            migrateDefault(LIGHTNING_BOLT_COST, 200.0D, 180.0D);
            migrateDefault(LIGHTNING_STRIKE_COST, 300.0D, 240.0D);
            migrateDefault(LIGHTNING_CONDUCTION_COST, 500.0D, 220.0D);
        }
        if (ELEMENTAL_BALANCE_REVISION.get() < 2) {
            migrateDefault(LIGHTNING_BOLT_COST, 180.0D, 150.0D);
            migrateDefault(LIGHTNING_RADIUS, 256.0D, 128.0D);
        }
        migrateDefault(FIRE_SOLAR_RADIUS, 6.0D, 0.15D);
        migrateDefault(FIRE_SOLAR_RADIUS, 0.5D, 0.15D);
        ELEMENTAL_BALANCE_REVISION.set(3);
        return true;
    }

    private static void migrateDefault(ModConfigSpec.DoubleValue value, double before, double after) {
        if (Double.compare(value.get(), before) == 0) value.set(after);
    }

    public static boolean importLegacy(Path directory) {
        if (!SPEC.isLoaded() || MIGRATION_REVISION.get() >= 1) return false;
        if (IMPORT_LEGACY.get()) {
            for (String filename : List.of("tensuraevolution-fire-server.toml", "tensuraevolution-water-server.toml",
                    "tensuraevolution-air-server.toml", "tensuraevolution-earth-server.toml",
                    "tensuraevolution-nightmare-server.toml")) {
                Path path = directory.resolve(filename);
                if (!Files.isRegularFile(path)) continue;
                try (CommentedFileConfig old = CommentedFileConfig.builder(path).sync().build()) {
                    old.load();
                    copy(old, SPEC.getValues(), new ArrayList<>());
                } catch (RuntimeException error) {
                    LoggerFactory.getLogger(SkillsConfig.class).warn(
                            "Could not import legacy skill config {}; retained new config values", filename, error);
                    return false;
                }
            }
        }
        MIGRATION_REVISION.set(1);
        return true;
    }

    /** Copies legacy values into entries of the new config that still hold their defaults. */
    @SuppressWarnings("unchecked")
    private static void copy(UnmodifiableConfig old, UnmodifiableConfig values, List<String> path) {
        for (UnmodifiableConfig.Entry entry : values.entrySet()) {
            List<String> key = new ArrayList<>(path);
            key.add(entry.getKey());
            if (entry.getRawValue() instanceof UnmodifiableConfig sub) copy(old, sub, key);
            else if (entry.getRawValue() instanceof ModConfigSpec.ConfigValue<?> value
                    && old.contains(key) && Objects.equals(value.getRaw(), value.getDefault())) {
                Object previous = old.get(key);
                ModConfigSpec.ValueSpec spec = SPEC.getSpec().get(key);
                if (spec.test(previous)) ((ModConfigSpec.ConfigValue) value).set(previous);
            }
        }
    }

    private SkillsConfig() {
    }
}
