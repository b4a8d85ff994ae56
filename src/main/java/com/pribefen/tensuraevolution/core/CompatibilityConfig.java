/*
 * Declares the integration settings spec: a guild-membership provider choice and toggles for other
 * mods' features. All fields are defined in one builder pass inside the "integrations" section
 * before `SPEC` is built. `value` lets callers read any of them before the config file is loaded.
 */
package com.pribefen.tensuraevolution.core;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class CompatibilityConfig {
    /**
     * Guild provider choices; the default is INTERNAL.
     */
    public enum GuildProvider { INTERNAL, FTB_TEAMS, OPAC, BETTER_PARTY }

    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.EnumValue<GuildProvider> GUILD_PROVIDER;
    public static final ModConfigSpec.BooleanValue EXTERNAL_GUILD_FIRE;
    public static final ModConfigSpec.BooleanValue SAGE_LEVELS;
    public static final ModConfigSpec.BooleanValue SAGE_ACQUISITION;
    public static final ModConfigSpec.BooleanValue BATTLEWILL_MANUALS;
    public static final ModConfigSpec.BooleanValue SAGE_NATIVE_COPY;
    public static final ModConfigSpec.BooleanValue SAGE_SKILLS;

    static {
        var b = new ModConfigSpec.Builder();
        // `push` and `pop` place every key between them under the "integrations" table, and
        // `build` must come after `pop`.
        b.push("integrations");
        GUILD_PROVIDER = b.comment("Guild membership authority. The RPG Community screen uses native external mod commands/APIs to manage teams and invitations. Internal guild data is retained.")
                .defineEnum("guild_provider", GuildProvider.INTERNAL);
        EXTERNAL_GUILD_FIRE = b.comment("Friendly fire for FTB Teams / OPaC guilds, whose party API has no global friendly-fire flag. Better Party uses its own setting.")
                .define("external_guild_friendly_fire", false);
        SAGE_LEVELS = b.comment("Use Great Sage's native on-screen announcement and recorded voice clips for new RPG levels (0.0.6.1 / 0.0.7.1). Respects native permission, voice, overlay and volume settings.")
                .define("great_sage_level_announcements", true);
        SAGE_ACQUISITION = b.comment("Allow Great Sage rewards and native action-based skill learning when Great Sage is installed, including resistance training and mastery upgrades in exclusive shop mode. Native requirements and costs remain. Native/hybrid modes always allow external acquisition.")
                .define("great_sage_skill_acquisition", true);
        BATTLEWILL_MANUALS = b.comment("Allow Battlewill Manuals to start native skill learning, including exclusive shop mode. Disabled by default in every shop mode. Native requirements, learning points and item consumption still apply. Already started manual learning can finish after disabling this option.")
                .define("battlewill_manual_learning", false);
        SAGE_NATIVE_COPY = b.comment("When Great Sage is installed, keep its Great Sage/Raphael abilities native and allow its server-side copy/learning operations without replacing them with RPG echoes.")
                .define("great_sage_native_copy", true);
        SAGE_SKILLS = b.comment("Announce genuinely new permanent skills through Great Sage's native visual and voice system. Native announcements are deduplicated; existing skills on login are not announced.")
                .define("great_sage_skill_announcements", true);
        b.pop();
        SPEC = b.build();
    }

    /**
     * Returns the declared default whenever `SPEC` isn't loaded yet, so callers don't depend on
     * load timing.
     */
    public static <T> T value(ModConfigSpec.ConfigValue<T> value) {
        return SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    /**
     * A private constructor, so no instances can be made.
     */
    private CompatibilityConfig() {}
}
