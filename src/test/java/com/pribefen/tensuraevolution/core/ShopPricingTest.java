/*
 * Unit tests that fix the shop's skill prices. They cover the fixed tables, keyword heuristics and
 * addon floors in SkillCatalog.costOf, the discount arithmetic in
 * BuildAffinityPricing.combinedCost, the multiplier rounding in ReleaseConfig.scaledPrice, and
 * BuildAffinityPricing.quote for a live player. The helpers build anonymous Skill and
 * SummoningMagic subclasses that report a chosen registry id without being registered, so costOf
 * works only from the id, type and max mastery. The quote test learns skills and writes
 * persistent-data flags in sequence, so each assertion depends on the state left by the steps
 * before it. Tests that override a ReleaseConfig value clear it with set(null) in a finally block,
 * so a failed assertion does not leave the override in place.
 */
package com.pribefen.tensuraevolution.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.ability.magic.summon.SummoningMagic;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Base costs, addon floors, discount arithmetic and the player quote. */
class ShopPricingTest {
    private static ResourceLocation id(String id) {
        return ResourceLocation.parse(id);
    }

    /** A Tensura skill that answers with the given id without being registered. */
    private static Skill skill(String id, Skill.SkillType type, int maxMastery) {
        // Only the registry name and max mastery are overridden; max mastery feeds the heuristic,
        // as the ULTIMATE cases at 300 and 600 show.
        return new Skill(type) {
            @Override public ResourceLocation getRegistryName() { return id(id); }
            @Override public int getMaxMastery() { return maxMastery; }
        };
    }

    /**
     * Max mastery is fixed at 100, and the category string is the SkillType enum name, so the
     * category always matches the type.
     */
    private static int cost(String id, Skill.SkillType type) {
        return SkillCatalog.costOf(skill(id, type, 100), type.name());
    }

    private static int summonCost(String id) {
        SummoningMagic magic = new SummoningMagic() {
            @Override public ResourceLocation getRegistryName() { return id(id); }
        };
        // The category comes from categoryOf rather than a literal, so the summon branch is picked
        // the same way as for any real SummoningMagic.
        return SkillCatalog.costOf(magic, SkillCatalog.categoryOf(magic));
    }

    @Test
    void combinedDiscountArithmetic() {
        // The fourth argument is a percent added to 100: 1000 × 70% × 90% × 200% = 1260. The
        // three-argument form has no such term.
        assertEquals(1260, BuildAffinityPricing.combinedCost(1000, 30, 10, 100), "1000*70*90*200/1e6");
        assertEquals(1, BuildAffinityPricing.combinedCost(0, 0, 0), "base at least 1");
        assertEquals(1, BuildAffinityPricing.combinedCost(100, 100, 0), "full discount floors at 1");
        // The -50 clamps to 0 and the 500 clamps to 100, so 100 × 100% × 100% × 200% = 200.
        assertEquals(200, BuildAffinityPricing.combinedCost(100, -50, 0, 500), "percents clamped to 0..100");
        // With no discount and no surcharge, Integer.MAX_VALUE must come back unchanged, so the
        // intermediate product must not overflow int.
        assertEquals(Integer.MAX_VALUE, BuildAffinityPricing.combinedCost(Integer.MAX_VALUE, 0, 0, 100));
        // 9 × 80% = 7.2, which truncates to 7.
        assertEquals(7, BuildAffinityPricing.combinedCost(9, 20, 0), "rounds down");
        // A quote whose final cost (120) is above its base (100) does not report discounted().
        assertFalse(new BuildAffinityPricing.Quote(100, 120, "NONE", 0, 0, 0, 100).discounted(), "a surcharge is no discount");
        // 45 × 90% = 40.5 → 40. Negative input floors at 1, and Integer.MAX_VALUE × 90% truncates
        // to 1,932,735,282, which needs arithmetic wider than int.
        assertEquals(40, CopyRules.analyzedCost(45));
        assertEquals(1, CopyRules.analyzedCost(-7));
        assertEquals(1_932_735_282, CopyRules.analyzedCost(Integer.MAX_VALUE), "no int overflow");
    }

    @Test
    void priceMultiplierScalesAndRoundsUp() {
        // With no multiplier set, prices pass through unchanged except that anything below 1
        // becomes 1.
        assertEquals(1, ReleaseConfig.scaledPrice(0), "inputs below 1 priced as 1");
        assertEquals(7, ReleaseConfig.scaledPrice(7));
        try {
            ReleaseConfig.PRICE_MULTIPLIER.set(1.5);
            assertEquals(11, ReleaseConfig.scaledPrice(7), "ceil(10.5)");
            // An Entry with a null skill, category COMMON and base 7 shows that the pet price goes
            // through the same scaling: ceil(7 × 1.5) = 11.
            assertEquals(11, SkillOverrides.mobPrice(new SkillCatalog.Entry(null, id("x:none"), "COMMON", 7)), "pets pay the scaled price");
            // Even a 0.01 multiplier cannot push a price below 1.
            ReleaseConfig.PRICE_MULTIPLIER.set(0.01);
            assertEquals(1, ReleaseConfig.scaledPrice(0));
            // 100 × Integer.MAX_VALUE saturates at Integer.MAX_VALUE instead of wrapping.
            ReleaseConfig.PRICE_MULTIPLIER.set(100.0);
            assertEquals(Integer.MAX_VALUE, ReleaseConfig.scaledPrice(Integer.MAX_VALUE));
        } finally {
            ReleaseConfig.PRICE_MULTIPLIER.set(null);
        }
    }

    @Test
    void fixedCostTables() {
        assertEquals(150, cost("tensurarpg:fire", Skill.SkillType.UNIQUE), "elemental uniques are fixed");
        assertEquals(25, cost("tensura:speed_regeneration", Skill.SkillType.EXTRA));
        // The same path under another namespace misses the regeneration table and falls through to
        // the keyword heuristic.
        assertEquals(9, cost("othermod:speed_regeneration", Skill.SkillType.EXTRA), "regeneration table is tensura-only");
        assertEquals(65, cost("tensura:drain", Skill.SkillType.INTRINSIC), "exceptional floor");
        assertEquals(220, cost("trnightmare:phoenix", Skill.SkillType.UNIQUE));
        assertEquals(400, cost("trnightmare:phoenix_next", Skill.SkillType.UNIQUE));
        assertEquals(240, cost("trnightmare:godspeed_regeneration", Skill.SkillType.EXTRA));
        assertEquals(85, cost("x:fire_nullification", Skill.SkillType.RESISTANCE));
        assertEquals(105, cost("x:gravity_nullification", Skill.SkillType.RESISTANCE));
        assertEquals(115, cost("x:abnormal_condition_nullification", Skill.SkillType.RESISTANCE));
        // The id matches several nullification keywords, and the price comes from the last match,
        // 200.
        assertEquals(200, cost("x:magic_physical_nullification", Skill.SkillType.RESISTANCE), "last keyword wins");
        // The id also contains "resistance", but the nullification table is checked first, so it
        // costs 85.
        assertEquals(85, cost("x:resistance_nullification", Skill.SkillType.RESISTANCE), "nullification table first");
        assertEquals(30, cost("x:fire_resistance", Skill.SkillType.RESISTANCE));
        assertEquals(55, cost("x:spiritual_resistance", Skill.SkillType.RESISTANCE));
        assertEquals(75, cost("x:physical_attack_resistance", Skill.SkillType.RESISTANCE));
        assertEquals(75, summonCost("x:summon_daemon"));
        assertEquals(28, summonCost("x:summon_slime"), "unlisted summons use the heuristic");
    }

    @Test
    void heuristicCostByCategoryAndKeywords() {
        // A COMMON skill with no keyword hits costs 3.
        assertEquals(3, cost("x:plain", Skill.SkillType.COMMON));
        assertEquals(30, cost("x:plunder_control", Skill.SkillType.UNIQUE), "18 + control 4 + plunder 8");
        // clone, double and summon fall in one keyword group, so only one bonus is added to the
        // UNIQUE base of 18.
        assertEquals(21, cost("x:clone_double_summon", Skill.SkillType.UNIQUE), "one bonus per keyword group");
        // These two cases imply a plain ULTIMATE at 80, plus 2 for max mastery 300 and 2 more for
        // 600.
        assertEquals(82, SkillCatalog.costOf(skill("x:plain", Skill.SkillType.ULTIMATE, 300), "ULTIMATE"), "mastery 300 adds 2");
        assertEquals(84, SkillCatalog.costOf(skill("x:plain", Skill.SkillType.ULTIMATE, 600), "ULTIMATE"), "mastery 600 adds 2 more");
        // Seven keyword hits would bring this summon to 58, which the summon clamp cuts to 50.
        assertEquals(50, summonCost("x:regeneration_teleport_domination_growth_kill_bypass_copy"), "58 clamped to 50");
        // A bare ManasSkill priced under category OTHER costs 8.
        assertEquals(8, SkillCatalog.costOf(new ManasSkill() {
            @Override public ResourceLocation getRegistryName() { return id("x:plain"); }
        }, "OTHER"));
        // categoryOf maps each ability base class to its own category name, with a plain
        // ManasSkill falling back to OTHER.
        assertEquals("ASPECTUAL_MAGIC", SkillCatalog.categoryOf(new AspectualMagic()));
        assertEquals("SPIRITUAL_MAGIC", SkillCatalog.categoryOf(new SpiritualMagic()));
        assertEquals("BATTLEWILL", SkillCatalog.categoryOf(new Battlewill()));
        assertEquals("OTHER", SkillCatalog.categoryOf(new ManasSkill()));
    }

    @Test
    void addonFloors() {
        // Addon paths in the god, king and dragon classes take their floors even when the skill
        // type is COMMON.
        assertEquals(250, cost("trnightmare:azathoth", Skill.SkillType.COMMON), "god class");
        assertEquals(200, cost("trnightmare:gilgamesh_king", Skill.SkillType.COMMON), "king class");
        assertEquals(180, cost("trnightmare:veldora", Skill.SkillType.UNIQUE), "dragon class");
        assertEquals(140, cost("trnightmare:agni", Skill.SkillType.COMMON), "listed ultimate path");
        // beast_unification is an exact listed path, so its price of 60 is used before any
        // substring rule runs.
        assertEquals(60, cost("trnightmare:beast_unification", Skill.SkillType.COMMON), "exact path before substring");
        // A listed unique path at 55 wins over the plain EXTRA addon floor of 25 seen below.
        assertEquals(55, cost("trnightmare:stasis", Skill.SkillType.EXTRA), "listed unique path outranks EXTRA");
        // Any namespace that contains "nightmare" gets an addon floor, not only trnightmare.
        assertEquals(10, cost("nightmare_addon:plain", Skill.SkillType.COMMON), "any namespace containing nightmare");
        assertEquals(25, cost("trnightmare:plain", Skill.SkillType.EXTRA));
        assertEquals(35, cost("tensuramoreskills:plain", Skill.SkillType.UNIQUE));
        assertEquals(120, cost("foxablazeultimate:plain", Skill.SkillType.ULTIMATE));
        assertEquals(6, cost("othermod:plain", Skill.SkillType.EXTRA), "no floor elsewhere");
    }

    @Test
    void playerQuoteAppliesAffinityRacialSurchargeAndAnalysis() {
        // A full server and player are built so that quote can read learned skills and persistent
        // data.
        MinecraftServer server = new MinecraftServer();
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Buyer"));
        CompoundTag data = player.getPersistentData();
        SkillCatalog.Entry resistance = SkillCatalog.find(id("tensura:flame_attack_resistance"));
        SkillCatalog.Entry nullification = SkillCatalog.find(id("tensura:flame_attack_nullification"));
        assertEquals(30, BuildAffinityPricing.quote(player, resistance).finalCost(), "no related skill, no discount");

        SkillAPI.getSkillsFrom(player).learnSkill(SkillAPI.getSkillRegistry().get(id("tensura:flame_attack_nullification")));
        // Learning the nullification adds no affinity points toward the resistance.
        assertEquals(30, BuildAffinityPricing.quote(player, resistance).finalCost(), "resistances and nullifications give no affinity");
        SkillAPI.getSkillsFrom(player).learnSkill(SkillAPI.getSkillRegistry().get(id("tensura:flame_manipulation")));
        // One affinity point at 8% gives 30 × 92% = 27.6 → 27.
        assertEquals(27, BuildAffinityPricing.quote(player, resistance).finalCost(), "1 point * 8%");
        ManasSkillInstance flame = SkillAPI.getSkillsFrom(player).getSkill(id("tensura:flame_manipulation")).orElseThrow();
        // Mastery 100 earns a second point, so 16% off: 30 × 84% = 25.2 → 25.
        flame.setMastery(100);
        BuildAffinityPricing.Quote mastered = BuildAffinityPricing.quote(player, resistance);
        assertEquals(2, mastered.affinityPoints(), "mastery adds a point");
        assertEquals(25, mastered.finalCost(), "30 * 84%");
        // Nullifications earn 6% per point, so with 2 points: 85 × 88% = 74.8 → 74.
        assertEquals(74, BuildAffinityPricing.quote(player, nullification).finalCost(), "nullification earns 6% per point: 85 * 88%");

        // The key joins a TEA_Affinity prefix, a race id and the skill id with '|'. The racial 20%
        // multiplies with the affinity discount: 30 × 84% × 80% = 20.16 → 20.
        data.putBoolean("TEA_Affinity|tensura:human|tensura:flame_attack_resistance", true);
        assertEquals(20, BuildAffinityPricing.quote(player, resistance).finalCost(), "racial 20% multiplies: 30*84*80/1e4");
        // A pending reset suppresses only the racial part, leaving the 25 affinity price. The flag
        // is removed afterward so later quotes get the racial discount again.
        data.putBoolean(CharacterResetRules.PENDING, true);
        assertEquals(25, BuildAffinityPricing.quote(player, resistance).finalCost(), "no racial discount while a reset is pending");
        data.remove(CharacterResetRules.PENDING);

        SkillCatalog.Entry drain = SkillCatalog.find(id("tensura:drain"));
        // The base 65 is doubled by the lineage surcharge to 130.
        assertEquals(130, BuildAffinityPricing.quote(player, drain).finalCost(), "intrinsic of another lineage costs double");
        // Analyses are stored as a compound under TEA_CopyAnalyses, keyed by skill id with a long
        // value.
        CompoundTag analyses = new CompoundTag();
        analyses.putLong("tensura:drain", 1L);
        data.put("TEA_CopyAnalyses", analyses);
        // The analysis discount is 10% and the surcharge still applies: 65 × 90% × 200% = 117.
        assertEquals(117, BuildAffinityPricing.quote(player, drain).finalCost(), "analysis caps at 10% off plus surcharge");
        // The refund cost is the plain base of 65, with neither the surcharge nor the analysis
        // discount.
        assertEquals(65, BuildAffinityPricing.legacyRefundCost(player, drain), "refunds take no surcharge");
        assertEquals(30, BuildAffinityPricing.quote(null, resistance).finalCost(), "no player, no discount");
        try {
            // With affinity discounts off, only the racial 20% remains: 30 × 80% = 24.
            ReleaseConfig.AFFINITY_DISCOUNTS.set(false);
            assertEquals(24, BuildAffinityPricing.quote(player, resistance).finalCost(), "racial only: 30 * 80%");
        } finally {
            ReleaseConfig.AFFINITY_DISCOUNTS.set(null);
        }
    }
}
