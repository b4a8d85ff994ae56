/*
 * Covers the skill prerequisite rules: the requirement tables filtered by the skill registry, the
 * purchase gate messages built from a live player's ManasCore skill storage, the explanation text,
 * and the refund-loss check. That check decides whether removing skills breaks a rule that another
 * held skill was bought under. It also covers parsing of price and requirement override entries.
 * The gate and explanation tests flip ReleaseConfig switches and set them back to null in finally
 * blocks, so the switches stay unset for other tests. Messages are compared word for word, so any
 * change to their wording in the rules must be made here too.
 */
package com.pribefen.tensuraevolution.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Prerequisite tables, the purchase gate, the refund-loss check and override parsing. */
class PrerequisiteRulesTest {
    /**
     * Registry predicate that counts every id as registered, so no option is filtered out of a
     * rule.
     */
    private static final Predicate<ResourceLocation> ALL = id -> true;
    /**
     * Fact for a mastered skill and fact for a merely learned one, both of category EXTRA; the
     * first flag is mastery, which is why LEARNED never meets a mastered requirement.
     */
    private static final PrerequisiteRules.RefundFact MASTERED = new PrerequisiteRules.RefundFact(true, false, "EXTRA");
    private static final PrerequisiteRules.RefundFact LEARNED = new PrerequisiteRules.RefundFact(false, false, "EXTRA");

    private static ResourceLocation id(String id) {
        return ResourceLocation.parse(id);
    }

    /**
     * The boolean in a Requirement says whether mastery is needed; own and mastered build the
     * expected values with it false and true.
     */
    private static PrerequisiteRules.Requirement own(String id) {
        return new PrerequisiteRules.Requirement(id, false);
    }

    private static PrerequisiteRules.Requirement mastered(String id) {
        return new PrerequisiteRules.Requirement(id, true);
    }

    /**
     * facts maps each held skill id to its RefundFact, removed holds the ids being taken away, and
     * registered limits which option ids still count.
     */
    private static boolean loses(String skill, Map<String, PrerequisiteRules.RefundFact> facts, Set<String> removed,
                                 Predicate<ResourceLocation> registered) {
        return PrerequisiteRules.losesRequirement(id(skill), facts, removed, registered);
    }

    /**
     * Teaches the skill through ManasCore storage and sets its mastery. The instance is returned
     * so a test can later change its mastery or removal time.
     */
    private static ManasSkillInstance learn(ServerPlayer player, String skill, double mastery) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        storage.learnSkill(SkillAPI.getSkillRegistry().get(id(skill)));
        ManasSkillInstance instance = storage.getSkill(id(skill)).orElseThrow();
        instance.setMastery(mastery);
        return instance;
    }

    @Test
    void requirementTables() {
        // Lists keep table order. Direct requirements drop ids that are not registered, whereas
        // the trnightmare rules list their ids regardless.
        assertEquals(List.of(mastered("tensura:ultraspeed_regeneration")), PrerequisiteRules.requirements(id("tensura:infinite_regeneration")));
        assertEquals(List.of(), PrerequisiteRules.requirements(id("tensura:ultraspeed_regeneration")), "unregistered direct requirement dropped");
        assertEquals(List.of(own("tensura:electricity_resistance")), PrerequisiteRules.requirements(id("tensura:electricity_nullification")),
                "a nullification needs its registered resistance");
        assertEquals(List.of(), PrerequisiteRules.requirements(id("tensura:pain_nullification")), "no registered resistance, no requirement");
        assertEquals(List.of(mastered("tensura:infinite_regeneration"), mastered("tensura:survivor")),
                PrerequisiteRules.requirements(id("trnightmare:phoenix")), "exceptional rules ignore the registry");
        assertEquals(List.of(own("trnightmare:raguel"), mastered("tensura:flame_domination"), mastered("tensura:heat_wave")),
                PrerequisiteRules.requirements(id("trnightmare:agni")));
        // requiredSkillIds flattens both direct requirements and the options of count rules into
        // plain ids.
        assertEquals(List.of(id("tensura:water_attack_nullification"), id("tensura:cold_nullification")),
                PrerequisiteRules.requiredSkillIds(id("tensurarpg:water")), "count options are named");
        assertEquals(List.of(id("tensura:gravity_flight")), PrerequisiteRules.requiredSkillIds(id("tensura:gravity_manipulation")));
        // True for skills governed by routes, magic counts or nightmare rules; coercion has no
        // rule, as its empty explanation also shows.
        assertTrue(PrerequisiteRules.hasAdvancedAcquisitionPath(id("tensura:law_manipulation")));
        assertTrue(PrerequisiteRules.hasAdvancedAcquisitionPath(id("tensura:chant_annulment")));
        assertTrue(PrerequisiteRules.hasAdvancedAcquisitionPath(id("trnightmare:gabriel")));
        assertFalse(PrerequisiteRules.hasAdvancedAcquisitionPath(id("tensura:coercion")));
    }

    @Test
    void purchaseGateMessages() {
        // A fresh server and a player with empty skill storage. Each step learns a skill or edits
        // one and then reads the gate again; the message is empty once the gate is met.
        MinecraftServer server = new MinecraftServer();
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Learner"));
        ResourceLocation infinite = id("tensura:infinite_regeneration");
        assertEquals("Requer a Skill: tensura:ultraspeed_regeneration", PrerequisiteRules.missingRequirement(player, infinite));
        // Mastery 40.7 is shown truncated as 40/100. A positive remove time makes the skill count
        // as not owned at all until it is set back to -1.
        ManasSkillInstance ultraspeed = learn(player, "tensura:ultraspeed_regeneration", 40.7);
        assertEquals("Requer tensura:ultraspeed_regeneration DOMINADA (Mastery atual: 40/100).", PrerequisiteRules.missingRequirement(player, infinite));
        ultraspeed.setRemoveTime(100);
        assertEquals("Requer a Skill: tensura:ultraspeed_regeneration", PrerequisiteRules.missingRequirement(player, infinite), "a temporary copy is not owned");
        ultraspeed.setRemoveTime(-1);
        ultraspeed.setMastery(100);
        assertEquals("", PrerequisiteRules.missingRequirement(player, infinite));

        // A count rule lists its registered options. The need is capped at how many options are
        // registered, so sound manipulation needs only its single option, voice cannon.
        String water = PrerequisiteRules.missingRequirement(player, id("tensurarpg:water"));
        assertTrue(water.startsWith("Requer pelo menos 1 destas Skills"), water);
        assertTrue(water.endsWith("(0/1): tensura:water_attack_nullification, tensura:cold_nullification"), water);
        assertEquals("Requer pelo menos 1 destas Skills DOMINADAS (0/1): tensura:voice_cannon [MASTERED]",
                PrerequisiteRules.missingRequirement(player, id("tensura:sound_manipulation")), "need capped at the registered options");
        learn(player, "tensura:voice_cannon", 100);
        assertEquals("", PrerequisiteRules.missingRequirement(player, id("tensura:sound_manipulation")));
        // Chant annulment needs 10 mastered magics. For law manipulation, routes that the registry
        // leaves empty vanish, but the magic-count route stays because it names no skill.
        assertEquals("Requer 10 Magias DOMINADAS (0/10).", PrerequisiteRules.missingRequirement(player, id("tensura:chant_annulment")));
        assertEquals("Requer UMA destas rotas: 30 Magias [MASTERED]", PrerequisiteRules.missingRequirement(player, id("tensura:law_manipulation")),
                "routes emptied by the registry are dropped unless they count magics");

        assertEquals("Requer a Skill: tensura:electricity_nullification", PrerequisiteRules.missingRequirement(player, id("tensurarpg:lightning")));
        // With MASTERY_REQUIREMENTS off, mastered requirements only need ownership and magic
        // counts ask for learned magics; with PREREQUISITES off, every gate is empty. Both
        // switches are set to null afterwards even if an assertion fails.
        try {
            ReleaseConfig.MASTERY_REQUIREMENTS.set(false);
            ultraspeed.setMastery(0);
            assertEquals("", PrerequisiteRules.missingRequirement(player, infinite), "mastery off: owning is enough");
            assertEquals("Requer 10 Magias aprendidas (0/10).", PrerequisiteRules.missingRequirement(player, id("tensura:chant_annulment")));
            ReleaseConfig.PREREQUISITES.set(false);
            assertEquals("", PrerequisiteRules.missingRequirement(player, id("tensurarpg:lightning")), "prerequisites off");
        } finally {
            ReleaseConfig.MASTERY_REQUIREMENTS.set(null);
            ReleaseConfig.PREREQUISITES.set(null);
        }
    }

    @Test
    void explanationText() {
        // Mastered requirements are tagged [MASTERED] and count rules read "pelo menos N de
        // {...}". A skill with no rule gets an empty string, and so does every skill once
        // PREREQUISITES is off.
        assertEquals("Requer: tensura:ultraspeed_regeneration [MASTERED]", PrerequisiteRules.explanation(id("tensura:infinite_regeneration")));
        assertEquals("Requer: pelo menos 1 de {tensura:gravity_flight}", PrerequisiteRules.explanation(id("tensura:gravity_manipulation")));
        assertEquals("", PrerequisiteRules.explanation(id("tensura:coercion")));
        try {
            ReleaseConfig.MASTERY_REQUIREMENTS.set(false);
            assertEquals("Requer: 10 Magias [LEARNED]", PrerequisiteRules.explanation(id("tensura:chant_annulment")));
            assertEquals("Requer: tensura:ultraspeed_regeneration", PrerequisiteRules.explanation(id("tensura:infinite_regeneration")));
            ReleaseConfig.PREREQUISITES.set(false);
            assertEquals("", PrerequisiteRules.explanation(id("tensura:infinite_regeneration")));
        } finally {
            ReleaseConfig.MASTERY_REQUIREMENTS.set(null);
            ReleaseConfig.PREREQUISITES.set(null);
        }
    }

    @Test
    void refundLossByRuleKind() {
        // A direct requirement is lost only when its own id is among the removed ones.
        Map<String, PrerequisiteRules.RefundFact> facts = Map.of("tensura:ultraspeed_regeneration", MASTERED);
        assertTrue(loses("tensura:infinite_regeneration", facts, Set.of("tensura:ultraspeed_regeneration"), ALL), "direct requirement removed");
        assertFalse(loses("tensura:infinite_regeneration", facts, Set.of("tensura:coercion"), ALL));

        // From the assertions, molecular manipulation needs 2 mastered options. Removing one of
        // three leaves 2, which still meets it; removing two leaves 1, so the rule is lost.
        Map<String, PrerequisiteRules.RefundFact> three = Map.of("tensura:earth_manipulation", MASTERED,
                "tensura:flame_manipulation", MASTERED, "tensura:water_manipulation", MASTERED);
        String molecular = "tensura:molecular_manipulation";
        assertFalse(loses(molecular, three, Set.of("tensura:earth_manipulation"), ALL), "2 of 5 still met");
        assertTrue(loses(molecular, three, Set.of("tensura:earth_manipulation", "tensura:flame_manipulation"), ALL));
        // Nothing is lost unless the rule was met before removal. One option normally falls short,
        // but when the registry keeps only the earth option the need drops to 1, so it was met and
        // is now lost.
        Map<String, PrerequisiteRules.RefundFact> one = Map.of("tensura:earth_manipulation", MASTERED);
        assertFalse(loses(molecular, one, Set.of("tensura:earth_manipulation"), ALL), "not met before, nothing lost");
        assertTrue(loses(molecular, one, Set.of("tensura:earth_manipulation"), id -> id.getPath().startsWith("earth")),
                "need capped at the registered options");
        assertFalse(loses(molecular, Map.of("tensura:earth_manipulation", LEARNED, "tensura:flame_manipulation", LEARNED),
                Set.of("tensura:earth_manipulation"), ALL), "unmastered options never met the rule");

        // Ten mastered magics meet chant annulment exactly, so removing one is a loss; with an
        // eleventh, 10 remain after the removal.
        Map<String, PrerequisiteRules.RefundFact> magics = new HashMap<>();
        for (int i = 0; i < 10; i++) magics.put("tensura:magic_" + i, new PrerequisiteRules.RefundFact(true, true, "ASPECTUAL_MAGIC"));
        assertTrue(loses("tensura:chant_annulment", magics, Set.of("tensura:magic_0"), ALL), "10 magics needed");
        magics.put("tensura:magic_10", new PrerequisiteRules.RefundFact(true, true, "ASPECTUAL_MAGIC"));
        assertFalse(loses("tensura:chant_annulment", magics, Set.of("tensura:magic_0"), ALL));

        // Seeker alone meets one route of law manipulation, so removing it is a loss; a mastered
        // analyst keeps another route satisfied.
        String law = "tensura:law_manipulation";
        assertTrue(loses(law, Map.of("tensura:seeker", LEARNED), Set.of("tensura:seeker"), ALL), "the only met route is lost");
        assertFalse(loses(law, Map.of("tensura:seeker", LEARNED, "tensura:analyst", MASTERED), Set.of("tensura:seeker"), ALL),
                "another route still holds");
    }

    @Test
    void refundLossOnProvisionalNightmareUltimateGate() {
        // Azathoth, an unmastered ULTIMATE, needs all five mastered uniques and one other mastered
        // ultimate. Removing u0 or the other ultimate therefore breaks it, while removing azathoth
        // itself does not count against it.
        Map<String, PrerequisiteRules.RefundFact> facts = new HashMap<>();
        facts.put("trnightmare:azathoth", new PrerequisiteRules.RefundFact(false, false, "ULTIMATE"));
        facts.put("trnightmare:other", new PrerequisiteRules.RefundFact(true, false, "ULTIMATE"));
        for (int i = 0; i < 5; i++) facts.put("trnightmare:u" + i, new PrerequisiteRules.RefundFact(true, false, "UNIQUE"));
        assertTrue(loses("trnightmare:azathoth", facts, Set.of("trnightmare:u0"), ALL), "god class needs 5 uniques");
        assertTrue(loses("trnightmare:azathoth", facts, Set.of("trnightmare:other"), ALL), "and another ultimate");
        assertFalse(loses("trnightmare:azathoth", facts, Set.of("trnightmare:azathoth"), ALL), "itself is not the other ultimate");
        // A plain ultimate needs 3 uniques. Removing one leaves 4 and keeps the rule; removing
        // three leaves 2 and loses it. Once its category is UNIQUE, this gate no longer applies.
        facts.put("trnightmare:plain", new PrerequisiteRules.RefundFact(false, false, "ULTIMATE"));
        assertFalse(loses("trnightmare:plain", facts, Set.of("trnightmare:u0"), ALL), "4 of 3 uniques left");
        assertTrue(loses("trnightmare:plain", facts, Set.of("trnightmare:u0", "trnightmare:u1", "trnightmare:u2"), ALL));
        facts.put("trnightmare:plain", new PrerequisiteRules.RefundFact(false, false, "UNIQUE"));
        assertFalse(loses("trnightmare:plain", facts, Set.of("trnightmare:u0", "trnightmare:u1", "trnightmare:u2"), ALL), "not an ultimate");
    }

    @Test
    void overrideEntriesParseOrReject() {
        // price trims the entry, rewrites legacy namespaces and accepts costs from 0 to 1 000 000.
        // An entry is invalid if it lacks a namespace, has an extra '=' part, is negative, too
        // large or not a number, or is not a string at all.
        assertEquals(new SkillOverrideRules.Price(id("tensura:haki"), 25), SkillOverrideRules.price(" tensura:haki = 25 "));
        assertEquals(id("tensurarpg:fire"), SkillOverrideRules.price("tensuraevolution:fire=0").skill(), "legacy ids canonical");
        assertFalse(SkillOverrideRules.validPrice("haki = 25"), "namespace required");
        assertFalse(SkillOverrideRules.validPrice("a:b = 1 = 2"));
        assertFalse(SkillOverrideRules.validPrice("a:b = -1"));
        assertFalse(SkillOverrideRules.validPrice("a:b = 1000001"));
        assertTrue(SkillOverrideRules.validPrice("a:b = 1000000"));
        assertFalse(SkillOverrideRules.validPrice("a:b = ten"));
        assertFalse(SkillOverrideRules.validPrice(25));
        // NONE yields an empty list. A duplicate id is merged into its first position and keeps
        // the mastered flag it had there.
        assertEquals(List.of(), SkillOverrideRules.requirements("a:x = NONE").required());
        assertEquals(List.of(mastered("b:y"), own("b:z")), SkillOverrideRules.requirements("a:x = b:y@mastered, b:z, b:y").required(),
                "duplicates merge and stay mastered");
        // Each case throws IllegalArgumentException: self-reference (also through a legacy alias),
        // an unknown or repeated @ suffix, an empty token, 129 tokens, or text over 8192
        // characters. The prefix "a:x = b:" is 8 characters, so 8180 y's make 8188 (valid) and
        // 8190 make 8198 (invalid).
        assertThrows(IllegalArgumentException.class, () -> SkillOverrideRules.requirements("a:x = a:x"));
        assertThrows(IllegalArgumentException.class, () -> SkillOverrideRules.requirements("tensurarpg:x = tensuraevolution:x"), "self through a legacy alias");
        assertThrows(IllegalArgumentException.class, () -> SkillOverrideRules.requirements("a:x = b:y@maybe"));
        assertThrows(IllegalArgumentException.class, () -> SkillOverrideRules.requirements("a:x = b:y@mastered@x"));
        assertThrows(IllegalArgumentException.class, () -> SkillOverrideRules.requirements("a:x = b:y,"), "trailing comma");
        assertThrows(IllegalArgumentException.class, () -> SkillOverrideRules.requirements("a:x = " + "b:y,".repeat(128) + "b:y"), "over 128 tokens");
        assertTrue(SkillOverrideRules.validRequirements("a:x = b:" + "y".repeat(8180)));
        assertFalse(SkillOverrideRules.validRequirements("a:x = b:" + "y".repeat(8190)), "over 8192 chars");
    }
}
