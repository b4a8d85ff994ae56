/*
 * Prices a catalog skill for a player by stacking percentage adjustments on one scaled base cost.
 * thematicQuote scales the catalog cost and, only for resistance or nullification skills,
 * discounts it using affinity points earned from the player's other learned skills of the same
 * theme. quote then folds in the racial discount and the intrinsic surcharge through a single
 * multiplicative combinedCost, and caps the result for skills CopySystem reports as analyzed.
 * legacyRefundCost runs the thematic and racial steps on a legacy base cost, without the surcharge
 * or the cap. No state is kept between calls.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class BuildAffinityPricing {
    /**
     * discountPercent holds only the thematic discount; finalCost is the price after every
     * adjustment, so it can differ from applying discountPercent alone.
     */
    public record Quote(int baseCost, int finalCost, String theme, int affinityPoints, int discountPercent,
                        int racialDiscountPercent, int intrinsicSurchargePercent) {
        /**
         * The shorter constructors default the omitted percentages to 0.
         */
        public Quote(int baseCost, int finalCost, String theme, int affinityPoints, int discountPercent, int racialDiscountPercent) {
            this(baseCost, finalCost, theme, affinityPoints, discountPercent, racialDiscountPercent, 0);
        }

        public Quote(int baseCost, int finalCost, String theme, int affinityPoints, int discountPercent) {
            this(baseCost, finalCost, theme, affinityPoints, discountPercent, 0);
        }

        /**
         * A surcharge can push finalCost above baseCost, and then this is false even if discounts
         * applied.
         */
        public boolean discounted() { return finalCost < baseCost; }
    }

    private BuildAffinityPricing() {}

    public static int effectiveCost(Player player, SkillCatalog.Entry entry) {
        return quote(player, entry).finalCost();
    }

    /**
     * Discounts multiply rather than add: base 100 with 40% thematic and 10% racial gives
     * 100*60*90*100/1,000,000 = 54, not 50.
     */
    public static Quote quote(Player player, SkillCatalog.Entry entry) {
        Quote thematic = thematicQuote(player, entry);
        int racial = racialDiscount(player, entry.id());
        int surcharge = intrinsicSurcharge(player, entry);
        int finalCost = combinedCost(thematic.baseCost(), thematic.discountPercent(), racial, surcharge);
        // For analyzed skills the price is at most base with 10% off plus surcharge, ignoring the
        // racial discount; the min keeps a better existing discount. Base 100 with a 100%
        // surcharge: 200 normally, 180 when analyzed.
        if (CopySystem.analyzed(player, entry.id())) {
            finalCost = Math.min(finalCost, combinedCost(thematic.baseCost(), 10, 0, surcharge));
        }
        return new Quote(thematic.baseCost(), finalCost, thematic.theme(), thematic.affinityPoints(), thematic.discountPercent(), racial, surcharge);
    }

    /**
     * The base is chosen in order: the skill's legacy cost if the entry has a skill object, else
     * the legacy balance entry's cost, else the entry's own cost. A copied entry carries that base
     * so thematicQuote scales and discounts it like a normal price.
     */
    public static int legacyRefundCost(Player player, SkillCatalog.Entry entry) {
        SkillBalanceDatabase.Balance balance = SkillBalanceDatabase.findLegacy(entry.id());
        int legacyBase = entry.skill() != null ? SkillCatalog.legacyCostOf(entry.skill(), entry.category())
                : balance != null ? balance.cost() : entry.cost();
        SkillCatalog.Entry legacyEntry = new SkillCatalog.Entry(entry.skill(), entry.id(), entry.category(), legacyBase);
        Quote thematic = thematicQuote(player, legacyEntry);
        return combinedCost(thematic.baseCost(), thematic.discountPercent(), racialDiscount(player, entry.id()));
    }

    /**
     * Returns 100, which doubles the price in combinedCost, for an intrinsic skill outside the
     * player's lineage; returns 0 for a null player and for a server player whose character reset
     * is pending.
     */
    public static int intrinsicSurcharge(Player player, SkillCatalog.Entry entry) {
        if (player == null || (player instanceof ServerPlayer sp && CharacterReset.pending(sp))) return 0;
        boolean intrinsic = RaceIntrinsicRules.isIntrinsic(entry);
        return intrinsic && !RaceIntrinsicRules.belongsToLineage(player, entry.id()) ? 100 : 0;
    }

    public static int combinedCost(int base, int thematic, int racial) {
        return combinedCost(base, thematic, racial, 0);
    }

    /**
     * Percentages are clamped to 0..100 and base raised to at least 1. The product is taken in
     * long, since base up to Integer.MAX_VALUE times 100*100*200 would overflow int. Division
     * truncates: base 7 at 50% gives 3. The result never drops below 1, even at a 100% discount.
     */
    public static int combinedCost(int base, int thematic, int racial, int surcharge) {
        long numerator = (long) Math.max(1, base)
                * (100 - Math.max(0, Math.min(100, thematic)))
                * (100 - Math.max(0, Math.min(100, racial)))
                * (100 + Math.max(0, Math.min(100, surcharge)));
        return (int) Math.max(1L, Math.min(Integer.MAX_VALUE, numerator / 1_000_000L));
    }

    /**
     * Only server players without a pending reset qualify, and only when they have at least one
     * racial affinity stage for this skill id. The configured percentage is clamped later by
     * combinedCost.
     */
    public static int racialDiscount(Player player, net.minecraft.resources.ResourceLocation skill) {
        if (!(player instanceof ServerPlayer sp) || CharacterReset.pending(sp)) return 0;
        return ProgressionData.getRacialAffinityStages(sp, skill.toString()) > 0 ? ReleaseConfig.RACIAL_DISCOUNT.get() : 0;
    }

    /**
     * The returned finalCost reflects only the thematic discount; quote recomputes the full price
     * from baseCost and discountPercent.
     */
    private static Quote thematicQuote(Player player, SkillCatalog.Entry entry) {
        int base = ReleaseConfig.scaledPrice(entry.cost());
        net.minecraft.resources.ResourceLocation id = entry.id();
        String path = id.getPath().toLowerCase(Locale.ROOT);
        boolean resistance = path.contains("resistance"), nullification = path.contains("nullification");
        // With discounts off, a null player, or a skill whose path has neither word, the scaled
        // base is returned unchanged.
        if (!ReleaseConfig.AFFINITY_DISCOUNTS.get() || (!resistance && !nullification) || player == null) {
            return new Quote(base, base, "NONE", 0, 0);
        }
        Theme theme = themeFor(path);
        if (theme == Theme.NONE || theme == Theme.ABNORMAL) return new Quote(base, base, theme.name(), 0, 0);
        int affinity = affinityPoints(player, theme, id);
        if (affinity <= 0) return new Quote(base, base, theme.name(), 0, 0);
        // Nullification earns a smaller rate and cap than resistance; a path containing both words
        // gets nullification rates. Example: a fire resistance with 7 affinity points gets min(80,
        // 7*8) = 56%, so base 200 costs 88.
        int percentPerPoint = nullification ? 6 : 8;
        int maxDiscount = nullification ? 70 : 80;
        if (theme == Theme.PHYSICAL) { percentPerPoint = nullification ? 3 : 4; maxDiscount = nullification ? 40 : 50; }
        else if (theme == Theme.MAGIC || theme == Theme.SPIRITUAL) { percentPerPoint = nullification ? 4 : 5; maxDiscount = nullification ? 50 : 60; }
        int discount = Math.min(maxDiscount, affinity * percentPerPoint);
        return new Quote(base, combinedCost(base, discount, 0), theme.name(), affinity, discount);
    }

    /**
     * Each other learned skill related to the theme is worth 1, plus 1 if mastered, plus 1 for
     * UNIQUE or 2 for ULTIMATE, plus 1 if its path contains "domination". A mastered ULTIMATE
     * domination skill adds 5. Other resistance and nullification skills never count, and the
     * total is capped at 20.
     */
    private static int affinityPoints(Player player, Theme theme, net.minecraft.resources.ResourceLocation target) {
        int points = 0;
        try {
            for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
                net.minecraft.resources.ResourceLocation id = instance.getSkillId();
                if (id == null || id.equals(target)) continue;
                String path = id.getPath().toLowerCase(Locale.ROOT);
                if (path.contains("resistance") || path.contains("nullification")) continue;
                if (!related(theme, path, SkillCatalog.categoryOf(instance.getSkill()))) continue;
                int value = 1;
                // A failing mastery check only drops that bonus; a failure elsewhere in the loop
                // makes the whole result 0.
                try { if (instance.isMastered(player)) value++; } catch (Throwable ignored) { /* no peso */ }
                String category = SkillCatalog.categoryOf(instance.getSkill());
                if ("UNIQUE".equals(category)) value++; else if ("ULTIMATE".equals(category)) value += 2;
                if (path.contains("domination")) value++;
                points += value;
            }
        } catch (Throwable ignored) { return 0; }
        return Math.min(points, 20);
    }

    private enum Theme { FIRE, WATER, COLD, WIND, LIGHTNING, EARTH, DARKNESS, LIGHT, SPATIAL, GRAVITY, CORROSION, POISON, HEAT, SPIRITUAL, MAGIC, PHYSICAL, ABNORMAL, NONE }

    /**
     * The first matching check wins, so order matters: a path containing both "cold" and "poison"
     * is COLD, and one with "fire_attack" and "heat" is FIRE.
     */
    private static Theme themeFor(String path) {
        if (containsAny(path, "flame_attack", "fire_attack")) return Theme.FIRE;
        if (containsAny(path, "water_attack")) return Theme.WATER;
        if (containsAny(path, "cold")) return Theme.COLD;
        if (containsAny(path, "wind_attack")) return Theme.WIND;
        if (containsAny(path, "electricity", "lightning", "thunder")) return Theme.LIGHTNING;
        if (containsAny(path, "earth_attack")) return Theme.EARTH;
        if (containsAny(path, "darkness_attack")) return Theme.DARKNESS;
        if (containsAny(path, "holy_attack", "light_attack")) return Theme.LIGHT;
        if (containsAny(path, "spatial_attack")) return Theme.SPATIAL;
        if (containsAny(path, "gravity_attack")) return Theme.GRAVITY;
        if (containsAny(path, "corrosion")) return Theme.CORROSION;
        if (containsAny(path, "poison")) return Theme.POISON;
        if (containsAny(path, "heat", "thermal")) return Theme.HEAT;
        if (containsAny(path, "spiritual_attack")) return Theme.SPIRITUAL;
        if (containsAny(path, "magic_")) return Theme.MAGIC;
        if (containsAny(path, "physical_attack", "pierce", "pain")) return Theme.PHYSICAL;
        if (containsAny(path, "abnormal", "paralysis")) return Theme.ABNORMAL;
        return Theme.NONE;
    }

    /**
     * Matches substrings of the learned skill's lowercased path; PHYSICAL also accepts any skill
     * in the BATTLEWILL category. Some words appear under several themes, such as "black_flame"
     * for both FIRE and DARKNESS. Themes without a case return false.
     */
    private static boolean related(Theme theme, String p, String cat) {
        return switch (theme) {
            case FIRE -> containsAny(p, "fire", "flame", "blaze", "inferno", "combust", "scorch", "black_flame", "heat_wave");
            case WATER -> containsAny(p, "water", "aqua", "hydraulic", "ocean", "sea", "torrent", "current");
            case COLD -> containsAny(p, "cold", "ice", "frost", "freeze", "snow", "blizzard");
            case WIND -> containsAny(p, "wind", "air", "gale", "tornado", "cyclone");
            case LIGHTNING -> containsAny(p, "electric", "electricity", "lightning", "thunder", "volt");
            case EARTH -> containsAny(p, "earth", "rock", "stone", "ground", "sand", "quake");
            case DARKNESS -> containsAny(p, "dark", "darkness", "shadow", "abyss", "black_flame");
            case LIGHT -> containsAny(p, "light", "holy", "radiant", "solar", "sun", "sacred");
            case SPATIAL -> containsAny(p, "space", "spatial", "dimension", "warp", "teleport", "gate", "shadow_motion");
            case GRAVITY -> containsAny(p, "gravity", "gravit");
            case CORROSION -> containsAny(p, "corrosion", "corrode", "acid", "dissolve", "melting");
            case POISON -> containsAny(p, "poison", "venom", "toxic", "toxin");
            case HEAT -> containsAny(p, "heat", "thermal", "fire", "flame", "burn", "scorch");
            case SPIRITUAL -> containsAny(p, "spirit", "spiritual", "soul", "haki", "aura");
            case MAGIC -> containsAny(p, "magic", "mana", "spell", "sorcery", "arcane");
            case PHYSICAL -> "BATTLEWILL".equals(cat) || containsAny(p, "strength", "martial", "body_armor", "steel", "slash", "thrust", "sword", "berserk", "giantification");
            default -> false;
        };
    }

    /**
     * Case-sensitive; callers lowercase paths before passing them. With no needles it returns
     * false.
     */
    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) if (value.contains(needle)) return true;
        return false;
    }
}
