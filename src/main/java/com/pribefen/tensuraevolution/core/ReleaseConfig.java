/*
 * Builds one NeoForge ModConfigSpec in a static initializer and exposes each gameplay setting as a
 * public handle whose get() returns the current value. The builder's push and pop calls place keys
 * under the skill_points, restrictions, status_reset and shop sections, so a key's file path
 * depends on where it is defined, not on its field name. Other rule classes read these handles
 * directly: RestrictionRules reads RESTRICTIONS, and ShopCategoryRules reads
 * DISABLED_SHOP_CATEGORIES. scaledPrice applies the price multiplier to a base cost.
 */
package com.pribefen.tensuraevolution.core;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * 發行版配置只把玩法參數交給伺服器擁有者；內容與規則仍以程式碼維護。
 */
public final class ReleaseConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.IntValue STARTING_SP;
    public static final ModConfigSpec.IntValue SP_PER_MILESTONE;
    public static final ModConfigSpec.IntValue SP_PER_LEVEL;
    public static final ModConfigSpec.IntValue RESETS_PER_LEVEL, RESET_MAX_LEVEL, RACIAL_DISCOUNT;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> DISABLED_SHOP_CATEGORIES;
    public static final ModConfigSpec.DoubleValue PRICE_MULTIPLIER;
    public static final ModConfigSpec.BooleanValue RESTRICTIONS, RACE_RESTRICTIONS, PREREQUISITES, MASTERY_REQUIREMENTS;
    public static final ModConfigSpec.BooleanValue SHOP_ONLY, SHOP_ENABLED, STARTER_UNIQUE, AFFINITY_DISCOUNTS;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        // Opens the skill_points section, so every define up to the next pop lands there; each
        // push is closed by a pop before build.
        b.comment("Tensura RPG System gameplay rules. Changes affect future rewards and purchases; existing investments are preserved.").push("skill_points");
        SHOP_ENABLED = b.comment("Enable SP shops. Use /tensurarpg shop mode exclusive|hybrid|native. HUD and attributes stay active in every mode.")
                .translation("tensuraevolution.config.shop_enabled").define("shop_enabled", true);
        STARTING_SP = b.comment("Starting SP for new characters. Changing this does not credit existing characters.")
                .translation("tensuraevolution.config.starting_sp").defineInRange("starting_sp", 20, 0, 1_000_000);
        // The stored key is sp_per_ep_milestone rather than the field name, so changing this
        // string would stop reading values already saved under that key.
        SP_PER_MILESTONE = b.comment("SP for each newly reached RPG level, using the same base max EP curve as attributes. The old key is retained for existing server tuning.")
                .translation("tensuraevolution.config.sp_per_milestone").defineInRange("sp_per_ep_milestone", 5, 0, 100_000);
        SP_PER_LEVEL = b.comment("Optional additional SP per RPG level, on top of sp_per_ep_milestone. Default unified reward: 5 + 0 = 5 SP.")
                .translation("tensuraevolution.config.sp_per_level").defineInRange("sp_per_status_level", 0, 0, 100_000);
        // The range is 0.01 to 100, and scaledPrice still floors every result at 1 SP.
        PRICE_MULTIPLIER = b.comment("Shop price multiplier before affinity discounts, for players and pets. Minimum price: 1 SP.")
                .translation("tensuraevolution.config.price_multiplier").defineInRange("shop_price_multiplier", 1.0D, 0.01D, 100.0D);
        // This entry has no comment string, so its file entry carries only the key and the
        // default.
        AFFINITY_DISCOUNTS = b.translation("tensuraevolution.config.affinity_discounts").define("affinity_discounts", true);
        RACIAL_DISCOUNT = b.comment("Discount percent on natural racial skills, including retained previous stages. Combines multiplicatively with thematic discounts; round the final discounted price down. Minimum 1 SP.")
                .translation("tensuraevolution.config.racial_skill_discount").defineInRange("racial_skill_discount_percent", 20, 0, 80);
        STARTER_UNIQUE = b.translation("tensuraevolution.config.starter_unique").define("free_starter_unique", true);

        b.pop().push("restrictions");
        RESTRICTIONS = b.comment("Block skills marked restricted. Turning this off allows them in the shop and prevents login cleanup.")
                .translation("tensuraevolution.config.restricted_skills").define("restrict_special_skills", true);
        RACE_RESTRICTIONS = b.comment("Legacy setting, ignored since 0.1.60: every race can learn every shop skill.")
                .translation("tensuraevolution.config.racial_requirements").define("racial_intrinsic_requirements", false);
        PREREQUISITES = b.comment("Require the skill's prerequisite path, including counts and functional gates.")
                .translation("tensuraevolution.config.skill_requirements").define("skill_prerequisites", true);
        MASTERY_REQUIREMENTS = b.comment("Require mastery when a prerequisite specifies it. Ownership requirements remain active.")
                .translation("tensuraevolution.config.mastery_requirements").define("prerequisite_mastery", true);

        // It still sits in the restrictions section because no pop comes before it, so its path is
        // restrictions.shop_only_acquisition.
        SHOP_ONLY = b.comment("When shops are enabled: true = exclusive SP shops; false = hybrid shops and native Tensura learning. Configure with /tensurarpg shop mode.")
                .translation("tensuraevolution.config.shop_only").define("shop_only_acquisition", true);

        b.pop().push("status_reset");
        // -1 is the sentinel for no level cap; any other value is an inclusive upper level.
        RESET_MAX_LEVEL = b.comment("Highest RPG level allowed to redistribute attributes, inclusive. -1 allows every level. Does not change skill refund rules.")
                .translation("tensuraevolution.config.reset_max_level").defineInRange("max_level", 10, -1, Integer.MAX_VALUE);
        // Passing two strings produces a two-line comment in the config file.
        RESETS_PER_LEVEL = b.comment(
                        "Attribute resets per RPG level. 0 disables player resets; -1 allows unlimited resets within max_level. Unused uses do not carry over.",
                        "Refunds invested attribute points only; levels, SP, skills and mastery are preserved. Default: 1.")
                .translation("tensuraevolution.config.resets_per_level").defineInRange("resets_per_level", 1, -1, Integer.MAX_VALUE);

        b.pop().push("shop");
        DISABLED_SHOP_CATEGORIES = b.comment(
                        "Disable SP purchases for these categories, for players and companions. Example: [\"unique\", \"ultimate\"].",
                        "Allowed: resistance, intrinsic, common, extra, unique, ultimate, aspectual, spiritual, summoning, misc, battlewill, other. Case insensitive.",
                        "Existing skills, native learning and admin grants are unaffected. The free starter Unique is controlled separately by skill_points.free_starter_unique.")
                .translation("tensuraevolution.config.disabled_categories")
                .defineListAllowEmpty("disabled_categories", List.of(), ShopCategoryRules::validCategory);
        b.pop();
        // Build runs last, after every static final handle has been assigned exactly once.
        SPEC = b.build();
    }

    private ReleaseConfig() {
    }

    /**
     * Treats any original below 1 as 1, multiplies it by the configured multiplier and rounds up.
     * It then clamps the result between 1 and Integer.MAX_VALUE before the cast, so a large
     * product cannot wrap. For example, 7 at 1.5 gives 10.5 and then 11, 7 at 0.01 gives 0.07 and
     * then 1, and 0 at 1.5 starts from 1 and gives 2.
     */
    public static int scaledPrice(int original) {
        return (int) Math.max(1, Math.min(Integer.MAX_VALUE,
                Math.ceil(Math.max(1, original) * PRICE_MULTIPLIER.get())));
    }
}
