/*
 * Defines and builds the mob-level config spec: spawn level limits, automatic points for wild
 * levels, points and XP curve for earned pet levels, owner XP sharing and per-level health
 * scaling. Every option is registered in the static block and frozen into SPEC. When this spec
 * loads, onLoad runs a one-shot migration that rewrites two older default values and records a
 * revision, saving only when the migration ran. wildPointsPerLevel turns the -1 setting into the
 * player points-per-level value from StatusConfig.
 */
package com.pribefen.tensuraevolution.core;

import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class MobStatusConfig {
	public static final ModConfigSpec SPEC;
	public static final ModConfigSpec.BooleanValue ENABLED;
	public static final ModConfigSpec.IntValue MIN_LEVEL;
	public static final ModConfigSpec.IntValue MAX_LEVEL;
	public static final ModConfigSpec.IntValue WILD_POINTS;
	public static final ModConfigSpec.IntValue PET_POINTS;
	public static final ModConfigSpec.IntValue PET_START;
	/**
	 * Ranges from 0 to 2. migrateLegacyDefaults does nothing once it reaches 2, and otherwise
	 * always raises it to 2.
	 */
	public static final ModConfigSpec.IntValue SPAWN_REVISION;
	public static final ModConfigSpec.DoubleValue FIRST_XP;
	public static final ModConfigSpec.DoubleValue GROWTH;
	public static final ModConfigSpec.DoubleValue SHARE;
	public static final ModConfigSpec.DoubleValue RANGE;
	public static final ModConfigSpec.DoubleValue HP_LEVEL;
	public static final ModConfigSpec.DoubleValue SOUL_LEVEL;

	static {
		// Builder comments apply to the next defined option, so the header comment below ends up
		// on the enabled option. Every field must be assigned before build() at the end.
		ModConfigSpec.Builder b = new ModConfigSpec.Builder();
		b.comment("Mob levels. Restart the world after editing. Does not change player SP or levels.",
				"The maximum below limits only spawn levels; earned levels have no artificial cap.");
		ENABLED = b.translation("tensuraevolution.config.option.enabled").define("enabled", true);
		SPAWN_REVISION = b.comment("Tracks migrations of the wild level range and point rate.")
				.translation("tensuraevolution.config.option.spawn_balance_revision")
				.defineInRange("spawn_balance_revision", 0, 0, 2);
		MIN_LEVEL = b.translation("tensuraevolution.config.option.minimum_spawn_level").defineInRange("minimum_spawn_level", 1, 1, 1_000);
		MAX_LEVEL = b.comment("Band chances: 1–20 39%, 21–40 30%, 41–60 20%, 61–80 10%, 81–100 1%.",
						"Custom limits clip bands and redistribute weights; values above 100 extend the last band.")
				.translation("tensuraevolution.config.option.maximum_spawn_level").defineInRange("maximum_spawn_level", 100, 1, 1_000);
		// -1 is both the lower bound and the value that wildPointsPerLevel replaces with the
		// player setting.
		WILD_POINTS = b.comment("-1 follows the player attribute points per level. The initial pool uses the player starting points.")
				.translation("tensuraevolution.config.option.automatic_points_per_wild_level").defineInRange("automatic_points_per_wild_level", -1, -1, 1_000);
		PET_POINTS = b.translation("tensuraevolution.config.option.points_per_earned_pet_level").defineInRange("points_per_earned_pet_level", 5, 1, 100);
		PET_START = b.comment("Granted once to the first owner; changing owners does not grant points again.")
				.translation("tensuraevolution.config.option.first_taming_points").defineInRange("first_taming_points", 5, 0, 1_000);
		FIRST_XP = b.translation("tensuraevolution.config.option.first_earned_level_xp").defineInRange("first_earned_level_xp", 100D, 1D, 1_000_000_000D);
		GROWTH = b.comment("By default, each next level costs 8% more; points per level do not decrease.")
				.translation("tensuraevolution.config.option.next_level_cost_multiplier").defineInRange("next_level_cost_multiplier", 1.08D, 1.001D, 2D);
		SHARE = b.comment("Fraction of XP from an owner victory, divided among their nearby pets.")
				.translation("tensuraevolution.config.option.owner_kill_shared_fraction").defineInRange("owner_kill_shared_fraction", 0.5D, 0D, 1D);
		RANGE = b.translation("tensuraevolution.config.option.owner_xp_share_radius").defineInRange("owner_xp_share_radius", 24D, 1D, 64D);
		// A fraction per level: 0.01 means 1% per level, and the upper bound is 10%.
		HP_LEVEL = b.translation("tensuraevolution.config.option.max_health_percent_per_level").defineInRange("max_health_percent_per_level", 0.01D, 0D, 0.1D);
		SOUL_LEVEL = b.translation("tensuraevolution.config.option.max_spiritual_health_percent_per_level").defineInRange("max_spiritual_health_percent_per_level", 0.01D, 0D, 0.1D);
		SPEC = b.build();
	}

	private MobStatusConfig() {}

	public static void onLoad(ModConfigEvent.Loading event) {
		// The spec identity check ignores loading events for other config files. Saving only when
		// the migration ran keeps an already migrated file from being rewritten on every load.
		if (event.getConfig().getSpec() == SPEC && migrateLegacyDefaults()) SPEC.save();
	}

	public static boolean migrateLegacyDefaults() {
		int revision = SPAWN_REVISION.get();
		if (revision >= 2) return false;
		// Widens the range only for the old 1–20 default, and only from revision 0. For example,
		// revision 0 with min 1 and max 20 becomes max 100. A custom max such as 50, or revision 1
		// with max 20, is left alone.
		if (revision < 1 && MIN_LEVEL.get() == 1 && MAX_LEVEL.get() == 20) MAX_LEVEL.set(100);
		// Treats 3 as the old default and replaces it with -1, whether the revision was 0 or 1.
		if (WILD_POINTS.get() == 3) WILD_POINTS.set(-1);
		// The method returns true even when neither value changed, so onLoad saves once to persist
		// revision 2.
		SPAWN_REVISION.set(2);
		return true;
	}

	/**
	 * For example, configured 4 gives 4, while -1 gives the current StatusConfig.POINTS_PER_LEVEL.
	 */
	public static int wildPointsPerLevel() {
		int configured = WILD_POINTS.get();
		return configured < 0 ? StatusConfig.POINTS_PER_LEVEL.get() : configured;
	}
}
