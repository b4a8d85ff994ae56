/*
 * Metadata for in-game config editing. It covers which spec belongs to which group id and file,
 * the translation key for each option path, which options stay hidden, and how fractional values
 * are shown and parsed as percentages. It also reads and writes the shop-enabled and shop-only
 * pair in ReleaseConfig as one `ModeState`. Specs are matched by identity, so aliases that share a
 * spec instance resolve to the same group.
 */
package com.pribefen.tensuraevolution.core;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Registry for in-game editable specs; names/types come from NeoForge. */
public final class ConfigPresentation {
    private ConfigPresentation() {}

    public record Group(String id, String file, ModConfigSpec spec) {}

    /**
     * Builds a new list on each call, and `id` searches it in this order.
     */
    public static List<Group> groups() {
        return List.of(
                new Group("shop", "tensuraevolution-server.toml", ReleaseConfig.SPEC),
                new Group("status", "tensuraevolution-status-server.toml", StatusConfig.SPEC),
                new Group("mobs", "tensuraevolution-mobs-server.toml", MobStatusConfig.SPEC),
                new Group("pets", "tensuraevolution-mob-shop-server.toml", MobShopConfig.SPEC),
                new Group("naming", "tensuraevolution-naming-server.toml",
                        NamingConfig.SPEC),
                new Group("integrations", "tensurarpg-compat-server.toml",
                        CompatibilityConfig.SPEC),
                new Group("skills", "tensurarpg-skills-server.toml", SkillsConfig.SPEC));
    }

    public static String id(ModConfigSpec spec) {
        // Matches by reference; a spec not listed here throws `NoSuchElementException`.
        return groups().stream().filter(group -> group.spec() == spec).findFirst()
                .orElseThrow().id();
    }

    /**
     * Skills keys take an element prefix from the first path segment: ["fire_unique","cost"] gives
     * "tensuraevolution.settings.fire.fire_unique.cost". Other specs use the group id: a status
     * path ["bonus_per_point","strength"] gives
     * "tensuraevolution.settings.status.bonus_per_point.strength".
     */
    public static String translation(ModConfigSpec spec, List<String> path) {
        if (spec == SkillsConfig.SPEC) {
            var prefix = switch (path.getFirst()) {
                case "fire_unique" -> "fire";
                case "water_unique" -> "water";
                case "air_unique" -> "air";
                case "earth_unique" -> "earth";
                case "lightning_unique" -> "lightning";
                case "nightmare_balance" -> "nightmare";
                default -> "skills";
            };
            return "tensuraevolution.settings." + prefix + "." + String.join(".", path);
        }
        return "tensuraevolution.settings." + id(spec) + "."
                + String.join(".", path);
    }

    public static boolean hidden(ModConfigSpec spec, List<String> path) {
        String key = path.getLast();
        // `&&` binds tighter than `||`, so the migration section and the three listed paths are
        // hidden only in their own spec. Keys starting with legacy_ and the revision keys are
        // hidden in every spec.
        return spec == SkillsConfig.SPEC && path.getFirst().equals("migration")
                || key.startsWith("legacy_") || key.equals("balance_revision")
                || key.equals("spawn_balance_revision")
                || key.equals("style_revision") || key.equals("migration_revision")
                || spec == ReleaseConfig.SPEC && Set.of(
                        "restrictions.racial_intrinsic_requirements",
                        "skill_points.shop_enabled",
                        "restrictions.shop_only_acquisition").contains(
                                String.join(".", path));
    }

    /** Fractional config values become whole editable percentages. */
    public enum Unit { NUMBER, PERCENT, GROWTH_PERCENT }

    public static Unit unit(ModConfigSpec spec, List<String> path) {
        String key = path.getLast();
        // Cost-growth multipliers are shown as the percentage above 1.
        if ((spec == StatusConfig.SPEC || spec == MobStatusConfig.SPEC)
                && Set.of("level_cost_growth", "next_level_cost_multiplier").contains(key)) {
            return Unit.GROWTH_PERCENT;
        }
        // Every bonus_per_point key in StatusConfig except vitality_passive_hp_per_second is shown
        // as a percentage.
        if (spec == StatusConfig.SPEC && path.getFirst().equals("bonus_per_point")
                && !key.equals("vitality_passive_hp_per_second")) {
            return Unit.PERCENT;
        }
        if ((spec == StatusConfig.SPEC || spec == MobStatusConfig.SPEC) && Set.of(
                "max_health_percent_per_level",
                "max_spiritual_health_percent_per_level",
                "owner_kill_shared_fraction").contains(key)) {
            return Unit.PERCENT;
        }
        return Unit.NUMBER;
    }

    public static String display(double raw, Unit unit) {
        // `BigDecimal.valueOf` uses the double's shortest decimal form, so no binary noise digits
        // appear. GROWTH_PERCENT 1.15 becomes 0.15 and then "15", and PERCENT 0.025 becomes "2.5".
        var value = BigDecimal.valueOf(raw);
        if (unit == Unit.GROWTH_PERCENT) {
            value = value.subtract(BigDecimal.ONE);
        }
        if (unit != Unit.NUMBER) {
            value = value.movePointRight(2);
        }
        return value.stripTrailingZeros().toPlainString();
    }

    public static double parse(String text, Unit unit) {
        // A comma is accepted as the decimal separator. The steps reverse `display`:
        // GROWTH_PERCENT "15" becomes 0.15 and then 1.15. Malformed text throws
        // `NumberFormatException`.
        var value = new BigDecimal(text.trim().replace(',', '.'));
        if (unit != Unit.NUMBER) value = value.movePointLeft(2);
        if (unit == Unit.GROWTH_PERCENT) value = value.add(BigDecimal.ONE);
        double raw = value.doubleValue();
        // A huge input overflows `doubleValue` to infinity and is rejected here with the same
        // exception type, so `validPercent` reports it as invalid.
        if (!Double.isFinite(raw)) throw new NumberFormatException("Non-finite value");
        return raw;
    }

    public static boolean validPercent(String text, Unit unit, ModConfigSpec.ValueSpec spec) {
        try {
            // Null text raises `NullPointerException`, and bad text raises
            // `NumberFormatException`; both count as invalid. The range check itself is the spec's
            // own test.
            return spec.test(parse(text, unit));
        } catch (NumberFormatException | NullPointerException exception) {
            return false;
        }
    }

    /**
     * The pair of shop-enabled and exclusive flags that `ShopMode.Mode.of` combines into one mode.
     */
    public record ModeState(boolean shop, boolean exclusive) {
        public ShopMode.Mode mode() { return ShopMode.Mode.of(shop, exclusive); }
    }

    public static ModeState modeState() {
        return new ModeState(ReleaseConfig.SHOP_ENABLED.get(),
                ReleaseConfig.SHOP_ONLY.get());
    }

    public static ModeState forMode(ShopMode.Mode mode) {
        return new ModeState(mode.shopEnabled(), mode.shopOnly());
    }

    public static ModeState defaultMode() {
        return new ModeState(ReleaseConfig.SHOP_ENABLED.getDefault(),
                ReleaseConfig.SHOP_ONLY.getDefault());
    }

    /**
     * Sets the two config values one after the other.
     */
    public static void applyMode(ModeState state) {
        ReleaseConfig.SHOP_ENABLED.set(state.shop());
        ReleaseConfig.SHOP_ONLY.set(state.exclusive());
    }
}
