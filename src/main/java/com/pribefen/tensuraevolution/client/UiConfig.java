/*
 * Builds a client-only NeoForge config spec in a static initializer, split into appearance,
 * information and controls sections, and exposes each entry as a public static handle. Reads go
 * through value(), which returns the declared default until the spec is loaded, so helpers such as
 * accent() work before the config file is read. Colour overrides are indexes into COLORS, where -1
 * defers: accent and action to the theme, and selection to action(). migrateVisualDefaults()
 * upgrades older files by STYLE_REVISION, and changed() reapplies the theme through ModernUI
 * before saving.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.InterfaceTheme;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Personal, client-only presentation options. */
public final class UiConfig {
    /**
     * Assigned last in the static block, after every entry is defined; value(),
     * migrateVisualDefaults() and changed() all check isLoaded() on it.
     */
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.EnumValue<InterfaceTheme> THEME;
    public static final ModConfigSpec.EnumValue<Navigation> NAVIGATION;
    public static final ModConfigSpec.EnumValue<Decoration> DECORATION;
    public static final ModConfigSpec.EnumValue<Slots> SLOT_STYLE;
    public static final ModConfigSpec.EnumValue<Resources> RESOURCE_STYLE;
    public static final ModConfigSpec.EnumValue<Density> DENSITY;
    /**
     * Kept as one string that defaults to "{}"; nothing in this class parses it.
     */
    public static final ModConfigSpec.ConfigValue<String> MENU_PLACEMENTS;
    /**
     * Range -1..15 matches the 16 entries of COLORS, so any loaded value other than -1 is a valid
     * index; ACCENT and ACTION share this range.
     */
    public static final ModConfigSpec.IntValue SELECTION;
    public static final ModConfigSpec.IntValue ACCENT;
    public static final ModConfigSpec.IntValue ACTION;
    public static final ModConfigSpec.IntValue OPACITY;
    public static final ModConfigSpec.IntValue DIM;
    public static final ModConfigSpec.IntValue DECIMALS;
    /**
     * Stays 0 in a freshly created file, so migrateVisualDefaults() also runs once on new configs.
     */
    public static final ModConfigSpec.IntValue STYLE_REVISION;
    public static final ModConfigSpec.BooleanValue AIR_MENU;
    public static final ModConfigSpec.BooleanValue CUSTOM_MENUS;
    public static final ModConfigSpec.BooleanValue REPLACE_INVENTORY;
    public static final ModConfigSpec.BooleanValue MOVEMENT;
    public static final ModConfigSpec.BooleanValue JUMP;
    public static final ModConfigSpec.BooleanValue SPRINT;
    public static final ModConfigSpec.BooleanValue SNEAK;
    public static final ModConfigSpec.BooleanValue LOOK;
    public static final ModConfigSpec.BooleanValue VANILLA_INVENTORY;
    public static final ModConfigSpec.BooleanValue BLUR;
    public static final ModConfigSpec.BooleanValue SHADOWS;
    public static final ModConfigSpec.BooleanValue CHARACTER;
    public static final ModConfigSpec.BooleanValue COMPARISON;
    public static final ModConfigSpec.BooleanValue MODIFIERS;
    public static final ModConfigSpec.BooleanValue ALL_ATTRIBUTES;
    public static final ModConfigSpec.BooleanValue RESOURCE_LABELS;
    public static final ModConfigSpec.BooleanValue COMPACT_NUMBERS;
    public static final ModConfigSpec.BooleanValue ANIMATIONS;
    public static final ModConfigSpec.BooleanValue GOAL_HUD;
    public static final ModConfigSpec.BooleanValue GUILD_HUD;

    public enum Navigation { LIST, PILLS, ICONS, RADIAL }
    public enum Decoration { PLAIN, ANGULAR, SCANLINES, ORBITS, CIRCUIT, STARS }
    public enum Slots { NATIVE, OUTLINED, GLASS }
    public enum Resources { BARS_AND_NUMBERS, NUMBERS, BARS }
    public enum Density { COMPACT, BALANCED, COMFORTABLE }

    /** Palette used by personal color overrides. */
    public static final int[] COLORS = {
            0x67DDED, 0xFFC679, 0xFF5371, 0x62C9FF, 0xFFE066, 0x82E2AC, 0xC99BFF, 0xFFAB61,
            0xA5F4FF, 0xEBC76B, 0xE7EDF3, 0xFFA7D9, 0xB2D67C, 0x9CAFFF, 0x49D1C4, 0xFFFFFF
    };

    static {
        // Every push below is matched by a pop, and each entry lands in the section opened most
        // recently.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        // A comment placed before push attaches to the appearance section itself, not to an entry.
        b.comment("Personal interface preferences. This file never changes server progression.").push("appearance");
        AIR_MENU = bool(b, "air_menu", true);
        MENU_PLACEMENTS = b.comment("Shared normalized position and scale for in-game menus. Tap left Alt to edit.")
                .define("menu_placements", "{}");
        // Unlike accent and action, -1 here follows action() rather than the theme.
        SELECTION = b.translation(key("selection"))
                .defineInRange("selection_color", -1, -1, 15);
        VANILLA_INVENTORY = bool(b, "vanilla_inventory", false);
        THEME = b.translation(key("theme")).defineEnum("theme", InterfaceTheme.SAO_DARK);
        NAVIGATION = b.translation(key("navigation")).defineEnum("navigation", Navigation.LIST);
        DECORATION = b.translation(key("decoration")).defineEnum("decoration", Decoration.ANGULAR);
        SLOT_STYLE = b.translation(key("slots")).defineEnum("slot_style", Slots.GLASS);
        RESOURCE_STYLE = b.translation(key("resources")).defineEnum("resource_style", Resources.BARS_AND_NUMBERS);
        DENSITY = b.translation(key("density")).defineEnum("density", Density.BALANCED);
        ACCENT = b.comment("-1 follows the theme; 0..15 selects an accent palette.")
                .translation(key("accent")).defineInRange("accent_color", -1, -1, 15);
        ACTION = b.comment("-1 follows the theme; 0..15 selects an action palette.")
                .translation(key("action")).defineInRange("action_color", -1, -1, 15);
        // Percent values, so 35..100 clamps the panel to mostly opaque; alpha() clamps again to
        // 0..100 on its own.
        OPACITY = b.translation(key("opacity")).defineInRange("panel_opacity", 78, 35, 100);
        DIM = b.translation(key("dim")).defineInRange("world_dimming", 15, 0, 80);
        BLUR = bool(b, "blur", true);
        SHADOWS = bool(b, "shadows", true);
        CHARACTER = bool(b, "character", true);
        ANIMATIONS = bool(b, "animations", true);
        // Closes appearance and opens information, so the HUD and number options below go into
        // that section.
        b.pop().push("information");
        COMPARISON = bool(b, "comparison", true);
        MODIFIERS = bool(b, "modifiers", true);
        ALL_ATTRIBUTES = bool(b, "all_attributes", true);
        GUILD_HUD = bool(b, "guild_hud", false);
        GOAL_HUD = bool(b, "goal_hud", false);
        RESOURCE_LABELS = bool(b, "resource_labels", true);
        COMPACT_NUMBERS = bool(b, "compact_numbers", false);
        DECIMALS = b.translation(key("decimals")).defineInRange("decimals", 1, 0, 2);
        STYLE_REVISION = b.comment("Visual defaults migration; do not reset after updating.")
                .defineInRange("style_revision", 0, 0, 2);
        b.pop().push("controls");
        CUSTOM_MENUS = bool(b, "custom_menus", true);
        REPLACE_INVENTORY = bool(b, "replace_inventory", true);
        MOVEMENT = bool(b, "movement", true);
        JUMP = bool(b, "jump", false);
        SPRINT = bool(b, "sprint", true);
        SNEAK = bool(b, "sneak", false);
        LOOK = b.comment("Turn the camera with the pointer while browsing an in-world menu.")
                .translation(key("look")).define("look", true);
        // Returns to the root path before build(), leaving all three sections closed.
        b.pop();
        SPEC = b.build();
    }

    /**
     * For example, key("theme") gives "tensuraevolution.ui.option.theme".
     */
    private static String key(String name) { return "tensuraevolution.ui.option." + name; }
    /**
     * Uses one name for both the config path and the translation key, e.g. "blur" gives path blur
     * and key tensuraevolution.ui.option.blur.
     */
    private static ModConfigSpec.BooleanValue bool(ModConfigSpec.Builder builder, String name, boolean defaultValue) {
        return builder.translation(key(name)).define(name, defaultValue);
    }
    /**
     * Falls back to the declared default while the spec is unloaded, so callers never read a
     * config value before the file exists.
     */
    public static <T> T value(ModConfigSpec.ConfigValue<T> config) {
        return SPEC.isLoaded() ? config.get() : config.getDefault();
    }

    /**
     * Clamps percent to 0..100, scales it to 0..255 with integer division, puts it in the top byte
     * and keeps rgb's low 24 bits; for example, 78 gives 78*255/100 = 198 (0xC6), and 150 clamps
     * to 100, giving 0xFF.
     */
    public static int alpha(int rgb, int percent) {
        return (Math.max(0, Math.min(100, percent)) * 255 / 100) << 24 | (rgb & 0xFFFFFF);
    }
    public static InterfaceTheme theme() { return value(THEME); }
    /**
     * When the value is -1, including the default before load, the theme's accent field is used;
     * otherwise the colour comes from COLORS.
     */
    public static int accent() {
        int index = value(ACCENT);
        return index < 0 ? theme().accent : COLORS[index];
    }
    /**
     * The -1 case chains to action(), which may in turn defer to the theme, so by default
     * selection matches the theme's action colour.
     */
    public static int selection() {
        int index = value(SELECTION);
        return index < 0 ? action() : COLORS[index];
    }
    public static int action() {
        int index = value(ACTION);
        return index < 0 ? theme().action : COLORS[index];
    }

    /**
     * One-time pass that moves configs from older style revisions to the current visual defaults.
     */
    public static void migrateVisualDefaults() {
        // Does nothing before load, because entries can't be read or set then, and once revision 2
        // is stored; after saving, later calls return here.
        if (!SPEC.isLoaded() || STYLE_REVISION.get() >= 2) return;
        // Only revision 0 gets its visual values changed; revision 1 is just bumped to 2.
        if (STYLE_REVISION.get() == 0) {
            // Replaces only the exact value 88, so any other opacity the player chose is kept.
            if (OPACITY.get() == 88) OPACITY.set(78);
            BLUR.set(true);
            CHARACTER.set(true);
        }
        // The new revision has to be set before changed() saves; otherwise the migration would run
        // again on the next call.
        STYLE_REVISION.set(2);
        changed();
    }

    /**
     * The theme is reapplied even while unloaded, but the file is written only when the spec is
     * loaded.
     */
    public static void changed() {
        ModernUI.applyTheme();
        if (SPEC.isLoaded()) SPEC.save();
    }

    private UiConfig() {}
}
