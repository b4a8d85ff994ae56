/*
 * Decides whether a player may acquire a skill and explains why not, using static rule tables
 * keyed by the skill id string. There are four kinds of rule: direct requirement lists,
 * at-least-N-of-a-list counts, alternative routes that may add a minimum number of Magics, and a
 * plain Magic-count minimum. SkillOverrides entries supersede the generic tables, while race,
 * spirit-contract and Nightmares Ultimate gates are checked beside them. missingRequirement checks
 * a live ServerPlayer and returns the first failure message, or an empty string when nothing
 * blocks. explanation builds a description without a player check, and losesRequirement replays
 * the rules against a snapshot of RefundFact entries to tell whether removing skills would break
 * one that was met. ReleaseConfig.MASTERY_REQUIREMENTS is read at call time, so the mastered flag
 * is enforced and labelled only while that setting is on.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.spirit.ISpiritWielder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Static-only holder; every rule table is an immutable map built once when the class loads, and
 * Map.ofEntries rejects duplicate keys, so each skill id has at most one entry per table.
 */
public final class PrerequisiteRules {
    private PrerequisiteRules() {
    }

    /**
     * Runtime representation of one prerequisite. mastered=false requires ownership
     * only; mastered=true also requires mastery while mastery requirements are enabled.
     */
    public record Requirement(String id, boolean mastered) {
        /**
         * Parses the stored id string again on every call; the table ids are written as
         * namespace:path, so the result carries that namespace and path.
         */
        public ResourceLocation location() {
            return ResourceLocation.parse(this.id);
        }
    }

    /**
     * Requires at least a number of skills from a list.
     */
    private record CountRequirement(int needed, List<Requirement> options) {
    }

    /**
     * One valid route. A path can require specific skills, a minimum number of
     * mastered Magics, or both.
     */
    private record AlternativePath(List<Requirement> requirements, int masteredMagics) {
    }

    /**
     * Met when any one of its paths is met; the list order matters only for the order in which
     * routes are printed.
     */
    private record AlternativeRequirement(List<AlternativePath> paths) {
    }

    /**
     * own and mastered are shorthand factories that keep the rule tables compact; own sets
     * mastered to false, mastered sets it to true.
     */
    private static Requirement own(String id) {
        return new Requirement(id, false);
    }

    private static Requirement mastered(String id) {
        return new Requirement(id, true);
    }

    /**
     * Direct prerequisites by skill id.
     */
    private static final Map<String, List<Requirement>> DIRECT_REQUIREMENTS = Map.ofEntries(
            Map.entry("tensurarpg:lightning", List.of(own("tensura:electricity_nullification"))),
            Map.entry("tensurarpg:fire", List.of(own("tensura:flame_attack_nullification"))),
            Map.entry("tensurarpg:air", List.of(own("tensura:wind_attack_nullification"))),
            Map.entry("tensurarpg:earth", List.of(own("tensura:earth_attack_nullification"))),

            // Core Regeneration line.
            Map.entry("tensura:speed_regeneration", List.of(mastered("tensura:self_regeneration"))),
            Map.entry("tensura:ultraspeed_regeneration", List.of(mastered("tensura:speed_regeneration"))),
            Map.entry("tensura:infinite_regeneration", List.of(mastered("tensura:ultraspeed_regeneration"))),

            // Senses and Thought Communication.
            Map.entry("tensura:magic_sense", List.of(own("tensura:danger_sense"))),
            Map.entry("tensura:sense_soundwave", List.of(mastered("tensura:danger_sense"), own("tensura:magic_sense"))),
            Map.entry("tensura:universal_perception", List.of(mastered("tensura:magic_sense"), own("tensura:sense_heat_source"), own("tensura:sense_soundwave"))),
            Map.entry("tensura:thought_communication", List.of(mastered("tensura:telepathy"))),

            Map.entry("tensura:voice_cannon", List.of(mastered("tensura:coercion"))),
            Map.entry("tensura:multilayer_barrier", List.of(mastered("tensura:ranged_barrier"))),
            Map.entry("tensura:hydraulic_propulsion", List.of(mastered("tensura:water_current_control"))),
            Map.entry("tensura:water_blade", List.of(mastered("tensura:hydraulic_propulsion"))),
            Map.entry("tensura:spatial_motion", List.of(mastered("tensura:gate"))),
            Map.entry("tensura:spatial_domination", List.of(mastered("tensura:spatial_manipulation"))),

            // Elemental advancement gates: manipulation -> domination.
            Map.entry("tensura:earth_domination", List.of(mastered("tensura:earth_manipulation"))),
            Map.entry("tensura:flame_domination", List.of(mastered("tensura:flame_manipulation"))),
            Map.entry("tensura:heat_wave", List.of(mastered("tensura:flame_manipulation"))),
            Map.entry("tensura:water_domination", List.of(mastered("tensura:water_manipulation"))),
            Map.entry("tensura:wind_domination", List.of(mastered("tensura:wind_manipulation"))),
            Map.entry("tensura:lightning_domination", List.of(mastered("tensura:lightning_manipulation"))),
            Map.entry("tensura:sound_domination", List.of(mastered("tensura:sound_manipulation"))),
            Map.entry("tensura:gravity_domination", List.of(mastered("tensura:gravity_manipulation"))),
            Map.entry("tensura:weather_domination", List.of(mastered("tensura:weather_manipulation"))),
            Map.entry("tensura:weather_manipulation", List.of(mastered("tensura:water_manipulation"), mastered("tensura:wind_manipulation"), mastered("tensura:lightning_manipulation"))),

            // Specialist/advanced Magic routes.
            Map.entry("tensura:mana_manipulation", List.of(mastered("tensura:molecular_manipulation"), mastered("tensura:magic_jamming"))),
            Map.entry("tensura:black_flame", List.of(own("tensura:black_lightning"), own("tensura:molecular_manipulation"), mastered("tensura:flame_transform"))),

            // Haki and advances.
            Map.entry("tensura:haki", List.of(mastered("tensura:coercion"))),
            Map.entry("tensura:mortal_fear", List.of(mastered("tensura:haki"))),
            Map.entry("tensura:hero_haki", List.of(own("tensura:haki"))),
            Map.entry("tensura:demon_lord_haki", List.of(mastered("tensura:haki"))),
            Map.entry("tensura:sacred_haki", List.of(mastered("tensura:hero_haki"))),

            // Magic transform line.
            Map.entry("tensura:magic_darkness_transform", List.of(mastered("tensura:darkness_transform"))),
            Map.entry("tensura:magic_earth_transform", List.of(mastered("tensura:earth_transform"))),
            Map.entry("tensura:magic_wind_transform", List.of(mastered("tensura:wind_transform"))),
            Map.entry("tensura:magic_flame_transform", List.of(mastered("tensura:flame_transform"))),
            Map.entry("tensura:magic_light_transform", List.of(mastered("tensura:light_transform"))),
            Map.entry("tensura:magic_water_transform", List.of(mastered("tensura:water_transform"))),
            Map.entry("tensura:magic_space_transform", List.of(mastered("tensura:space_transform"))),

            // Physical line.
            Map.entry("tensura:heavy_slash", List.of(mastered("tensura:aura_slash"))),
            Map.entry("tensura:maximum_magic_bullet", List.of(mastered("tensura:magic_bullet"))),
            Map.entry("tensura:death_march_dance", List.of(mastered("tensura:maximum_magic_bullet"))),
            Map.entry("tensura:ogre_sword_cannon", List.of(mastered("tensura:ogre_sword_guillotine"))),
            Map.entry("tensura:eight_petals_flash", List.of(mastered("tensura:five_petals_thrust"))),
            Map.entry("tensura:haze", List.of(mastered("tensura:formhide"))),

            Map.entry("tensura:heavenly_eye", List.of(own("tensura:martial_master"))),
            Map.entry("tensura:godly_craftsman", List.of(mastered("tensura:researcher"))),
            Map.entry("tensura:gluttony", List.of(mastered("tensura:predator"), own("tensura:starved"))),

            // Sage line.
            Map.entry("tensura:great_sage", List.of(mastered("tensura:sage"))),
            Map.entry("tensura:analyst", List.of(mastered("tensura:sage"), mastered("tensura:analytical_appraisal"))),
            Map.entry("tensura:seeker", List.of(mastered("tensura:sage"), mastered("tensura:thought_acceleration"), mastered("tensura:chant_annulment"))),
            Map.entry("tensura:creator", List.of(mastered("tensura:analyst"), mastered("tensura:seeker"), mastered("tensura:law_manipulation"))),

            Map.entry("tensuramoreskills:satella", List.of(own("tensura:shadow_motion"), own("tensura:physical_attack_nullification"), own("tensura:magic_darkness_transform"), own("tensura:darkness_attack_nullification"))),
            Map.entry("tensuramoreskills:witch_of_envy_satella", List.of(mastered("tensuramoreskills:satella"), own("tensura:shadow_motion"),
                    own("tensura:physical_attack_nullification"), own("tensura:magic_darkness_transform"),
                    own("tensura:darkness_attack_nullification"), own("tensura:spatial_domination"),
                    own("tensura:magic_space_transform"), own("tensura:holy_attack_resistance"),
                    own("tensura:abnormal_condition_nullification"), own("tensura:cold_resistance"),
                    own("tensura:corrosion_resistance"), own("tensura:magic_resistance"), own("tensura:pain_nullification"),
                    own("tensura:paralysis_resistance"), own("tensura:poison_resistance"),
                    own("tensura:spatial_attack_nullification"), own("tensura:mental_attack_resistance"),
                    own("tensura:wind_attack_resistance"), own("tensura:summon_otherworlder"), own("tensura:summon_daemon"))),

            Map.entry("foxablazeultimate:raphael", List.of(mastered("tensura:great_sage"), mastered("tensura:degenerate"))),
            Map.entry("foxablazeultimate:beelzebub", List.of(mastered("tensura:gluttony"), mastered("tensura:merciless"))),
            Map.entry("foxablazeultimate:shub_niggurath", List.of(mastered("tensura:creator"), mastered("tensura:gluttony"), mastered("tensura:law_manipulation"))),
            Map.entry("foxablazeultimate:ciel", List.of(mastered("foxablazeultimate:raphael"), mastered("foxablazeultimate:shub_niggurath"))),
            Map.entry("foxablazeultimate:yog_sothoth", List.of(mastered("tensura:infinity_prison"), mastered("tensura:spatial_domination"), mastered("tensura:absolute_severance"), mastered("tensura:universal_perception"))),
            Map.entry("tensuramoreskills:ronova", List.of(mastered("tensura:merciless"), own("tensura:shadow_motion"), own("tensura:spiritual_attack_nullification"), own("tensura:abnormal_condition_nullification"), own("tensura:spatial_attack_nullification"), own("tensura:gravity_attack_nullification"))),
            Map.entry("tensuramoreskills:kronairos_lord_of_the_endless", List.of(mastered("tensura:greed"), mastered("tensura:infinity_prison"), mastered("tensura:spatial_domination"), mastered("tensura:thought_acceleration"))),

            Map.entry("traddon:total_reflection", List.of(mastered("tensura:magic_resistance"), mastered("tensura:physical_attack_resistance"))),
            Map.entry("mysticism:hidden_ruler", List.of(mastered("tensura:shadow_motion"), mastered("tensura:thought_communication"))),
            Map.entry("trmysticism:hidden_ruler", List.of(mastered("tensura:shadow_motion"), mastered("tensura:thought_communication"))),
            Map.entry("stextras:imitator", List.of(mastered("tensura:analytical_appraisal"), mastered("tensura:body_double"))),
            Map.entry("tno_tensura_extras:all_rounder", List.of(mastered("tensura:coercion"), mastered("tensura:thought_communication")))
    );

    /**
     * needed is a ceiling, not a fixed number: every reader lowers it to the number of options
     * that are registered. For example, sound_manipulation asks for 3 of 4, but if only two of
     * those skills exist in the registry it becomes 2 of 2.
     */
    private static final Map<String, CountRequirement> COUNT_REQUIREMENTS = Map.ofEntries(
            Map.entry("tensurarpg:water", new CountRequirement(1, List.of(
                    own("tensura:water_attack_nullification"), own("tensura:cold_nullification")))),
            Map.entry("tensura:gravity_manipulation", new CountRequirement(1, List.of(
                    own("tensura:gravity_flight"),
                    own("tensura:gravity_field")))),
            Map.entry("tensura:sound_manipulation", new CountRequirement(3, List.of(
                    mastered("tensura:voice_cannon"),
                    mastered("tensura:ultrasonic_waves"),
                    mastered("tensura:sense_soundwave"),
                    mastered("tensura:wind_manipulation")))),
            Map.entry("tensura:molecular_manipulation", new CountRequirement(2, List.of(
                    mastered("tensura:earth_manipulation"),
                    mastered("tensura:flame_manipulation"),
                    mastered("tensura:water_manipulation"),
                    mastered("tensura:wind_manipulation"),
                    mastered("tensura:spatial_manipulation")))),
            Map.entry("tensura:spatial_manipulation", new CountRequirement(3, List.of(
                    mastered("tensura:space_transform"),
                    mastered("tensura:spatial_motion"),
                    mastered("tensura:magic_space_transform"),
                    mastered("tensura:shadow_motion")))));

    /**
     * Each route's skill list is filtered to registered ids before use. tensura:law_manipulation
     * is met by mastered mana_manipulation plus 30 counted Magics, by mastered analyst alone, or
     * by owning seeker.
     */
    private static final Map<String, AlternativeRequirement> ALTERNATIVE_REQUIREMENTS = Map.ofEntries(
            Map.entry("trnightmare:shub_niggurath", new AlternativeRequirement(List.of(
                    new AlternativePath(List.of(mastered("trnightmare:uriel_lord_of_oath")), 0),
                    new AlternativePath(List.of(mastered("trnightmare:uriel_lord_of_vow")), 0)))),
            Map.entry("tensura:law_manipulation", new AlternativeRequirement(List.of(
                    new AlternativePath(List.of(mastered("tensura:mana_manipulation")), 30),
                    new AlternativePath(List.of(mastered("tensura:analyst")), 0),
                    // Owning Seeker is enough.
                    new AlternativePath(List.of(own("tensura:seeker")), 0))))
    );

    /**
     * Minimum number of Magic skills the player must hold; they count only if mastered while
     * mastery requirements are on. tensura:chant_annulment needs 10.
     */
    private static final Map<String, Integer> MASTERED_MAGIC_REQUIREMENTS = Map.ofEntries(
            Map.entry("tensura:chant_annulment", 10)
    );

    /**
     * True for Skills replaced by SkillOverrides or that have any prerequisite rule
     * of their own.
     */
    public static boolean hasAdvancedAcquisitionPath(ResourceLocation id) {
        // Table keys are compared in the namespace:path form produced by
        // ResourceLocation.toString.
        String key = id.toString();
        // An override entry answers true before any table is consulted.
        if (SkillOverrides.replaces(id)) return true;
        // This checks presence only: a skill whose listed prerequisites are all unregistered still
        // reports true here, even though the checkers later drop those prerequisites.
        return !NightmareProgression.requirements(id).isEmpty()
                || DIRECT_REQUIREMENTS.containsKey(key)
                || !ExceptionalSkillRules.requirements(id).isEmpty()
                || COUNT_REQUIREMENTS.containsKey(key)
                || ALTERNATIVE_REQUIREMENTS.containsKey(key)
                || MASTERED_MAGIC_REQUIREMENTS.containsKey(key);
    }

    public static List<Requirement> requirements(ResourceLocation id) {
        // The public form filters direct prerequisites through the live skill registry;
        // losesRequirement passes its own predicate to the private overload instead.
        return requirements(id, PrerequisiteRules::isRegistered);
    }

    /**
     * Direct prerequisites only; count, alternative and magic-count gates are
     * handled separately. The predicate decides which skills count as registered.
     */
    private static List<Requirement> requirements(ResourceLocation id, Predicate<ResourceLocation> registered) {
        // A SkillOverrides entry replaces every generic rule.
        List<Requirement> custom = SkillOverrides.requirements(id);
        // A non-null override list is returned as given, with no registry filtering, no
        // Nullification rule and no deduplication.
        if (custom != null) return custom;
        List<Requirement> result = new ArrayList<>();
        // ExceptionalSkillRules and NightmareProgression entries go in first and are not filtered;
        // only the DIRECT_REQUIREMENTS entries below pass through the registered predicate.
        result.addAll(ExceptionalSkillRules.requirements(id));
        result.addAll(NightmareProgression.requirements(id));
        for (Requirement requirement : DIRECT_REQUIREMENTS.getOrDefault(id.toString(), List.of())) {
            // Prerequisites whose skill is not registered are dropped, so a skill from an absent
            // mod does not block acquisition.
            if (registered.test(requirement.location())) result.add(requirement);
        }
        // A Nullification requires the matching Resistance, when that is registered.
        String path = id.getPath();
        if (path.endsWith("_nullification")) {
            // Worked example: for tensura:electricity_nullification the path loses its
            // "_nullification" suffix and gains "_resistance", giving
            // tensura:electricity_resistance in the same namespace.
            String resistancePath = path.substring(0, path.length() - "_nullification".length()) + "_resistance";
            ResourceLocation resistanceId = ResourceLocation.parse(id.getNamespace() + ":" + resistancePath);
            // The Resistance is added as ownership only, never mastered, and only when that id
            // exists in the registry.
            if (registered.test(resistanceId)) result.add(new Requirement(resistanceId.toString(), false));
        }
        // Drop exact duplicates (same id and same mastery flag).
        java.util.Set<String> seen = new java.util.LinkedHashSet<>();
        List<Requirement> deduplicated = new ArrayList<>();
        for (Requirement requirement : result) {
            // The key includes the mastery flag, so own(x) and mastered(x) for the same x both
            // survive. The LinkedHashSet keeps first-seen order, so earlier sources stay first in
            // the result.
            String key = requirement.id() + "|" + requirement.mastered();
            if (seen.add(key)) deduplicated.add(requirement);
        }
        return deduplicated;
    }

    /**
     * All skill ids referred to by this skill's rules: direct requirements plus
     * registered count and alternative options. Magic-count gates name no skill.
     */
    public static List<ResourceLocation> requiredSkillIds(ResourceLocation id) {
        List<Requirement> custom = SkillOverrides.requirements(id);
        // An override list is mapped to ids with duplicates removed; as with requirements, it is
        // not filtered by the registry.
        if (custom != null) return custom.stream().map(Requirement::location).distinct().toList();
        java.util.LinkedHashSet<ResourceLocation> result = new java.util.LinkedHashSet<>();
        // requirements(id) is already registry-filtered, and the LinkedHashSet removes ids
        // repeated across rule kinds while keeping first-seen order.
        for (Requirement requirement : requirements(id)) result.add(requirement.location());
        // Overridden skills ignore the generic count and alternative rules.
        CountRequirement count = SkillOverrides.replaces(id) ? null : COUNT_REQUIREMENTS.get(id.toString());
        if (count != null) {
            for (Requirement requirement : count.options()) {
                // Every registered count option is listed, not just the number needed.
                if (isRegistered(requirement.location())) result.add(requirement.location());
            }
        }
        AlternativeRequirement alternatives = SkillOverrides.replaces(id) ? null : ALTERNATIVE_REQUIREMENTS.get(id.toString());
        if (alternatives != null) {
            // Skills from every route are gathered, not from one chosen route; a route's Magic
            // minimum adds no id.
            for (AlternativePath route : alternatives.paths()) {
                for (Requirement requirement : route.requirements()) {
                    if (isRegistered(requirement.location())) result.add(requirement.location());
                }
            }
        }
        // Returns an unmodifiable list in insertion order.
        return List.copyOf(result);
    }

    /** State of a learned Skill used by refund checks. */
    public record RefundFact(boolean mastered, boolean magic, String category) {}

    /**
     * True if removing the given skills breaks a requirement of this skill that
     * was met before the removal.
     */
    public static boolean losesRequirement(ResourceLocation id, Map<String, RefundFact> facts,
                                           java.util.Set<String> removed) {
        // Uses the live skill registry as the registration predicate.
        return losesRequirement(id, facts, removed, PrerequisiteRules::isRegistered);
    }

    /** Overload with the registry presence supplied as a predicate. */
    static boolean losesRequirement(ResourceLocation id, Map<String, RefundFact> facts,
                                    java.util.Set<String> removed, Predicate<ResourceLocation> registered) {
        // before uses an empty removal set, so before and after read the same facts and differ
        // only in whether the removed ids are treated as absent.
        Predicate<Requirement> before = req -> refundSatisfied(req, facts, java.util.Set.of());
        Predicate<Requirement> after = req -> refundSatisfied(req, facts, removed);

        for (Requirement requirement : requirements(id, registered)) {
            // A direct prerequisite whose id is being removed counts as lost at once, without
            // checking whether it had been satisfied or mastered.
            if (removed.contains(requirement.id())) return true;
        }
        // Overridden skills are judged only on their override list, which requirements returned
        // above, so the count, Magic and Nightmares checks are skipped.
        if (SkillOverrides.replaces(id)) return false;

        CountRequirement count = COUNT_REQUIREMENTS.get(id.toString());
        if (count != null) {
            List<Requirement> available = count.options().stream()
                    .filter(requirement -> registered.test(requirement.location()))
                    .toList();
            // The same cap as in missingRequirement: with 2 registered options out of a rule
            // needing 3, needed becomes 2.
            int needed = Math.min(count.needed(), available.size());
            // A loss needs the threshold to be met before and missed after. For example, with
            // needed 2, going from 2 satisfied options to 1 is a loss, but going from 3 to 2 is
            // not.
            if (available.stream().filter(before).count() >= needed
                    && available.stream().filter(after).count() < needed) return true;
        }

        // Magic totals are computed once and reused by both the Magic-count check and the
        // alternative routes.
        int oldMagic = refundCount(facts, java.util.Set.of(), "MAGIC");
        int newMagic = refundCount(facts, removed, "MAGIC");
        int required = MASTERED_MAGIC_REQUIREMENTS.getOrDefault(id.toString(), 0);
        // A skill absent from the table gets required 0, which no count falls below, so only
        // listed skills can trigger here. For example, chant_annulment with 10 counted Magics
        // before and 9 after is a loss.
        if (oldMagic >= required && newMagic < required) return true;

        AlternativeRequirement alternatives = ALTERNATIVE_REQUIREMENTS.get(id.toString());
        if (alternatives != null) {
            // A route whose registered-skill list is empty passes allMatch trivially, so such a
            // route depends only on its Magic minimum, both before and after.
            Predicate<AlternativePath> oldPath = path -> path.requirements().stream()
                    .filter(requirement -> registered.test(requirement.location()))
                    .allMatch(before)
                    && oldMagic >= path.masteredMagics();
            Predicate<AlternativePath> newPath = path -> path.requirements().stream()
                    .filter(requirement -> registered.test(requirement.location()))
                    .allMatch(after)
                    && newMagic >= path.masteredMagics();
            // A loss needs at least one route met before and none met after; losing one route
            // while another still holds is not a loss.
            if (alternatives.paths().stream().anyMatch(oldPath)
                    && alternatives.paths().stream().noneMatch(newPath)) return true;
        }

        // The skill's own fact must be in the snapshot with category ULTIMATE for the Nightmares
        // gate to apply.
        RefundFact fact = facts.get(id.toString());
        // Same provisional Nightmares Ultimate gate as missingAddonUltimateMasteryGate.
        if ("trnightmare".equals(id.getNamespace()) && !hasAdvancedAcquisitionPath(id)
                && fact != null && "ULTIMATE".equals(fact.category())) {
            // God-class names raise the Unique threshold from 3 to 5, matching
            // missingAddonUltimateMasteryGate.
            int uniques = isNightmareGodClass(id) ? 5 : 3;
            if (refundCount(facts, java.util.Set.of(), "UNIQUE") >= uniques
                    && refundCount(facts, removed, "UNIQUE") < uniques) return true;
            if (isNightmareGodClass(id)) {
                // The skill's own entry is removed from a copy of the facts, so it cannot count as
                // the other Ultimate it requires; the caller's map is not changed.
                java.util.HashMap<String, RefundFact> others = new java.util.HashMap<>(facts);
                others.remove(id.toString());
                // Another Ultimate besides this one.
                if (refundCount(others, java.util.Set.of(), "ULTIMATE") >= 1
                        && refundCount(others, removed, "ULTIMATE") < 1) return true;
            }
        }
        // No rule that was met before the removal is broken afterward.
        return false;
    }

    /**
     * Met when the snapshot holds the skill and it is not being removed. Mastery matters only if
     * the requirement asks for it and mastery requirements are on.
     */
    private static boolean refundSatisfied(Requirement requirement, Map<String, RefundFact> facts,
                                           java.util.Set<String> removed) {
        RefundFact fact = facts.get(requirement.id());
        return fact != null && !removed.contains(requirement.id())
                && (!requirement.mastered() || !ReleaseConfig.MASTERY_REQUIREMENTS.get()
                || fact.mastered());
    }

    /**
     * Counts snapshot entries not being removed, counting only mastered ones while mastery
     * requirements are on. "MAGIC" selects by the magic flag; any other value is compared with the
     * category string.
     */
    private static int refundCount(Map<String, RefundFact> facts, java.util.Set<String> removed, String category) {
        return (int) facts.entrySet().stream()
                .filter(entry -> !removed.contains(entry.getKey())
                        && (!ReleaseConfig.MASTERY_REQUIREMENTS.get() || entry.getValue().mastered())
                        && ("MAGIC".equals(category) ? entry.getValue().magic()
                        : category.equals(entry.getValue().category())))
                .count();
    }

    /** Returns the first human-readable requirement missing for this player. */
    public static String missingRequirement(ServerPlayer player, ResourceLocation id) {
        // The race gate is checked first and is returned even when generic prerequisites are
        // disabled.
        String raceGate = RaceIntrinsicRules.missingRequirement(player, id);
        if (!raceGate.isEmpty()) return raceGate;
        // An empty string means nothing blocks acquisition.
        if (!ReleaseConfig.PREREQUISITES.get()) return "";
        // An override's own problem message takes precedence over every generic rule after it.
        String customProblem = SkillOverrides.problem(id);
        if (!customProblem.isEmpty()) return customProblem;
        // Direct requirements are checked in list order, and the first unmet one supplies the
        // message.
        for (Requirement requirement : requirements(id)) {
            String missing = missing(player, requirement);
            if (!missing.isEmpty()) return missing;
        }
        // Overridden skills skip the count, magic-count and alternative rules.
        CountRequirement count = SkillOverrides.replaces(id) ? null : COUNT_REQUIREMENTS.get(id.toString());
        if (count != null) {
            List<Requirement> available = count.options().stream()
                    .filter(requirement -> isRegistered(requirement.location()))
                    .toList();
            int met = 0;
            for (Requirement requirement : available) {
                if (satisfied(player, requirement)) met++;
            }
            // Example: sound_manipulation with all 4 options registered and 2 of them satisfied
            // gives met 2, needed 3, reported as "(2/3)".
            int needed = Math.min(count.needed(), available.size());
            if (met < needed) {
                // The mastered wording is appended only while mastery requirements are on and
                // every listed option demands mastery.
                return "Requer pelo menos " + needed + " destas Skills "
                        + (ReleaseConfig.MASTERY_REQUIREMENTS.get()
                        && available.stream().allMatch(Requirement::mastered) ? "DOMINADAS" : "")
                        + " (" + met + "/" + needed + "): "
                        + available.stream().map(PrerequisiteRules::format)
                        .collect(Collectors.joining(", "));
            }
        }
        Integer masteredMagicRequirement = SkillOverrides.replaces(id) ? null : MASTERED_MAGIC_REQUIREMENTS.get(id.toString());
        if (masteredMagicRequirement != null) {
            // The count follows countMasteredMagics: owned Magic skills, and only mastered ones
            // while mastery requirements are on.
            int mastered = countMasteredMagics(player);
            if (mastered < masteredMagicRequirement) {
                return "Requer " + masteredMagicRequirement
                        + (ReleaseConfig.MASTERY_REQUIREMENTS.get() ? " Magias DOMINADAS ("
                        : " Magias aprendidas (") + mastered + "/" + masteredMagicRequirement + ").";
            }
        }
        // Spirit-contract checks for the summoning skills come before the Nightmares gate and the
        // alternative routes.
        String functional = missingFunctionalRequirement(player, id);
        if (!functional.isEmpty()) return functional;
        String addonGate = missingAddonUltimateMasteryGate(player, id);
        if (!addonGate.isEmpty()) return addonGate;
        AlternativeRequirement alternatives = SkillOverrides.replaces(id) ? null : ALTERNATIVE_REQUIREMENTS.get(id.toString());
        if (alternatives != null) {
            // Routes are rebuilt with only registered skills, and routes left with neither skills
            // nor a Magic minimum are dropped so they cannot be satisfied vacuously.
            List<AlternativePath> availablePaths = alternatives.paths().stream()
                    .map(route -> new AlternativePath(route.requirements().stream()
                            .filter(requirement -> isRegistered(requirement.location()))
                            .toList(), route.masteredMagics()))
                    // Skip routes left empty because none of their skills is registered.
                    .filter(route -> !route.requirements().isEmpty() || route.masteredMagics() > 0)
                    .toList();
            int masteredMagics = countMasteredMagics(player);
            // A route is met when all its remaining skills are satisfied and the player's Magic
            // count reaches its minimum.
            boolean anyRouteMet = availablePaths.stream().anyMatch(route ->
                    route.requirements().stream().allMatch(requirement -> satisfied(player, requirement))
                            && masteredMagics >= route.masteredMagics());
            // If every route was dropped for being unregistered, nothing blocks here.
            if (!availablePaths.isEmpty() && !anyRouteMet) {
                return "Requer UMA destas rotas: " + availablePaths.stream()
                        .map(PrerequisiteRules::formatAlternativePath)
                        .collect(Collectors.joining(" OU "))
                        .replace(ReleaseConfig.MASTERY_REQUIREMENTS.get() ? "[LEARNED]" : "[MASTERED]", "[LEARNED]");
            }
        }
        return "";
    }

    /** Compact prerequisite description. */
    public static String explanation(ResourceLocation id) {
        // Passes no entity, leaving the race part to RaceIntrinsicRules with a null entity.
        return explanation(null, id);
    }

    /** Race-aware prerequisite description. */
    public static String explanation(LivingEntity player, ResourceLocation id) {
        List<String> parts = new ArrayList<>();
        String race = RaceIntrinsicRules.explanation(player, id);
        if (!race.isEmpty()) parts.add(race);
        // With generic prerequisites disabled, only the race part is described.
        if (!ReleaseConfig.PREREQUISITES.get()) return race.isEmpty() ? ""
                : "Requer: " + race;
        String problem = SkillOverrides.problem(id);
        if (!problem.isEmpty()) parts.add(problem);
        List<Requirement> direct = requirements(id);
        // Direct requirements are shown comma-joined, with the mastered label added by format.
        if (!(direct).isEmpty()) parts.add(direct.stream().map(PrerequisiteRules::format)
                .collect(Collectors.joining(", ")));
        CountRequirement count = SkillOverrides.replaces(id) ? null : COUNT_REQUIREMENTS.get(id.toString());
        if (count != null) {
            List<Requirement> available = count.options().stream()
                    .filter(requirement -> isRegistered(requirement.location()))
                    .toList();
            // A count rule whose options are all unregistered is left out of the description.
            if (!available.isEmpty()) {
                int needed = Math.min(count.needed(), available.size());
                parts.add("pelo menos " + needed + " de {" + available.stream()
                        .map(PrerequisiteRules::format).collect(Collectors.joining(", ")) + "}");
            }
        }
        Integer masteredMagicRequirement = SkillOverrides.replaces(id) ? null : MASTERED_MAGIC_REQUIREMENTS.get(id.toString());
        // The [MASTERED] label here is fixed; the final replace turns it into [LEARNED] when
        // mastery requirements are off.
        if (masteredMagicRequirement != null) parts.add(masteredMagicRequirement + " Magias [MASTERED]");
        String functional = functionalRequirementExplanation(id);
        if (!functional.isEmpty()) parts.add(functional);
        String addonGate = addonUltimateMasteryExplanation(id);
        // The label follows the MASTERY_REQUIREMENTS setting.
        if (!ReleaseConfig.MASTERY_REQUIREMENTS.get()) addonGate = addonGate.replace("[MASTERED]", "[LEARNED]");
        if (!addonGate.isEmpty()) parts.add(addonGate);
        AlternativeRequirement alternatives = SkillOverrides.replaces(id) ? null : ALTERNATIVE_REQUIREMENTS.get(id.toString());
        if (alternatives != null) {
            List<String> rotas = alternatives.paths().stream()
                    .map(route -> new AlternativePath(route.requirements().stream()
                            .filter(requirement -> isRegistered(requirement.location()))
                            .toList(), route.masteredMagics()))
                    // Skip routes left empty because none of their skills is registered.
                    .filter(route -> !route.requirements().isEmpty() || route.masteredMagics() > 0)
                    .map(PrerequisiteRules::formatAlternativePath)
                    .toList();
            // Routes are joined with " OU ", the same separator missingRequirement uses.
            if (!rotas.isEmpty()) parts.add("uma rota: " + String.join(" OU ", rotas));
        }
        // The label replace applies to the joined parts only; the "Requer: " prefix contains no
        // label.
        return parts.isEmpty() ? "" : "Requer: " + String.join("; ", parts)
                .replace(ReleaseConfig.MASTERY_REQUIREMENTS.get() ? "[LEARNED]" : "[MASTERED]", "[LEARNED]");
    }

    private static String missingFunctionalRequirement(ServerPlayer player, ResourceLocation id) {
        String key = id.toString();
        // Each summoning skill requires a contracted spirit at or above its level;
        // tensura:summon_greater_elemental requires GREATER.
        if ("tensura:summon_medium_elemental".equals(key)
                && !hasContractedSpiritAtLeast(player, SpiritualMagic.SpiritLevel.MEDIUM)) {
            return "Requer contrato com pelo menos 1 Esp\u00edrito MEDIUM ou superior para usar esta Summoning Magic.";
        }
        if ("tensura:summon_greater_elemental".equals(key)
                && !hasContractedSpiritAtLeast(player, SpiritualMagic.SpiritLevel.GREATER)) {
            return "Requer contrato com pelo menos 1 Esp\u00edrito GREATER ou superior para usar esta Summoning Magic.";
        }
        return "";
    }

    private static String functionalRequirementExplanation(ResourceLocation id) {
        String key = id.toString();
        if ("tensura:summon_medium_elemental".equals(key)) return "contrato com 1 Esp\u00edrito MEDIUM+";
        if ("tensura:summon_greater_elemental".equals(key)) return "contrato com 1 Esp\u00edrito GREATER+";
        // summon_daemon gets only an explanatory note here; missingFunctionalRequirement adds no
        // gate for it.
        if ("tensura:summon_daemon".equals(key)) return "nota: a obedi\u00eancia do Daemon continua dependendo do EP pelas regras nativas do Tensura";
        return "";
    }

    /** True if the spirit contract of any common element is at least the given level. */
    private static boolean hasContractedSpiritAtLeast(ServerPlayer player, SpiritualMagic.SpiritLevel required) {
        try {
            // Reads the player's spirit storage; when there is none, no contract exists.
            ISpiritWielder spirit = TensuraStorages.getSpiritFrom(player);
            if (spirit == null) return false;
            for (Element element : Element.getCommonElemental()) {
                // One common element with a spirit level id at or above the required level's id is
                // enough.
                if (spirit.getSpiritLevelId(element) >= required.getId()) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    private static String missingAddonUltimateMasteryGate(ServerPlayer player, ResourceLocation id) {
        // Applies only to the trnightmare namespace, and only when no other rule source covers the
        // skill.
        if (!"trnightmare".equals(id.getNamespace()) || hasAdvancedAcquisitionPath(id)) return "";

        SkillCatalog.Entry entry = SkillCatalog.find(id);
        // The skill must be catalogued as ULTIMATE; an unknown id or any other category passes.
        if (entry == null || !"ULTIMATE".equals(entry.category())) return "";
        // Provisional gate for Nightmares Ultimates without a mapped tree of their own.
        int masteredUnique = countMasteredCategory(player, "UNIQUE");
        if (isNightmareGodClass(id)) {
            int masteredUltimate = countMasteredCategory(player, "ULTIMATE");
            // Both conditions must hold: at least 1 Ultimate and at least 5 Unique. For example, 1
            // Ultimate with 4 Unique still blocks and reports "1/1 Ultimate, 4/5 Unique".
            if (masteredUltimate < 1 || masteredUnique < 5) {
                return (ReleaseConfig.MASTERY_REQUIREMENTS.get()
                        ? "God-Class Ultimate do Nightmares requer, provisoriamente, 1 Ultimate DOMINADA + 5 Unique Skills DOMINADAS ("
                        : "God-Class Ultimate do Nightmares requer, provisoriamente, 1 Ultimate aprendida + 5 Unique Skills aprendidas (")
                        + masteredUltimate + "/1 Ultimate, " + masteredUnique + "/5 Unique).";
            }
            return "";
        }
        // Ultimates that are not god-class need at least 3 Unique skills.
        if (masteredUnique < 3) {
            return (ReleaseConfig.MASTERY_REQUIREMENTS.get()
                    ? "Ultimate do Nightmares requer, provisoriamente, pelo menos 3 Unique Skills DOMINADAS ("
                    : "Ultimate do Nightmares requer, provisoriamente, pelo menos 3 Unique Skills aprendidas (")
                    + masteredUnique + "/3) até a árvore específica desta Skill ser mapeada.";
        }
        return "";
    }

    private static String addonUltimateMasteryExplanation(ResourceLocation id) {
        // Uses the same guards as missingAddonUltimateMasteryGate, so the description appears
        // exactly when that gate can apply.
        if (!"trnightmare".equals(id.getNamespace()) || hasAdvancedAcquisitionPath(id)) return "";
        SkillCatalog.Entry entry = SkillCatalog.find(id);
        if (entry == null || !"ULTIMATE".equals(entry.category())) return "";
        if (isNightmareGodClass(id)) {
            // The labels here are fixed as [MASTERED]; the caller relabels them when mastery
            // requirements are off.
            return "1 Ultimate [MASTERED] + 5 Unique Skills [MASTERED] "
                    + "(gate conservador do Nightmares)";
        }
        return "3 Unique Skills [MASTERED] (gate conservador do Nightmares)";
    }

    private static int countMasteredCategory(ServerPlayer player, String category) {
        int total = 0;
        for (io.github.manasmods.manascore.skill.api.ManasSkillInstance instance :
                io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            // Counts learned skills that ShopAcquisition accepts as owned, that are mastered while
            // mastery requirements are on, and whose SkillCatalog category equals the given
            // string.
            if (ShopAcquisition.owned(instance)
                    && (!ReleaseConfig.MASTERY_REQUIREMENTS.get() || instance.isMastered(player))
                    && category.equals(SkillCatalog.categoryOf(instance.getSkill()))) {
                total++;
            }
        }
        return total;
    }

    private static boolean isNightmareGodClass(ResourceLocation id) {
        // Matching is by lowercase substring of the path, except "azathoth", which must equal the
        // whole path.
        String path = id.getPath().toLowerCase(java.util.Locale.ROOT);
        return path.contains("akashic_records") || path.equals("azathoth")
                || path.contains("nodens") || path.contains("tenebrosum")
                || path.contains("yog_sotohort") || path.contains("yog_sothoth")
                || path.contains("zehirete");
    }

    /** True if the id exists in the skill registry. */
    private static boolean isRegistered(ResourceLocation id) {
        // A skill counts as registered when the registry returns a non-null entry for the id.
        return io.github.manasmods.manascore.skill.api.SkillAPI.getSkillRegistry().get(id) != null;
    }

    private static boolean satisfied(ServerPlayer player, Requirement requirement) {
        // The instance is null when the player has none for this skill, and it is passed to
        // ShopAcquisition.owned as is.
        var instance = io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(player)
                .getSkill(requirement.location())
                .orElse(null);
        // isMastered is reached only when ownership holds, mastery requirements are on and the
        // requirement asks for mastery.
        return ShopAcquisition.owned(instance)
                && (!ReleaseConfig.MASTERY_REQUIREMENTS.get()
                || !requirement.mastered() || instance.isMastered(player));
    }

    private static String missing(ServerPlayer player, Requirement requirement) {
        ResourceLocation requiredId = requirement.location();
        var instance = io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(player)
                .getSkill(requiredId)
                .orElse(null);
        // Ownership failure is reported before mastery, so an unowned skill never shows a mastery
        // progress figure.
        if (!ShopAcquisition.owned(instance)) {
            return "Requer a Skill: " + requiredId;
        }
        if (ReleaseConfig.MASTERY_REQUIREMENTS.get()
                && requirement.mastered() && !instance.isMastered(player)) {
            // The current mastery is truncated to an int and shown against the skill's maximum
            // mastery.
            return "Requer " + requiredId + " DOMINADA (Mastery atual: " + (int) instance.getMastery() + "/"
                    + instance.getSkill().getMaxMastery() + ").";
        }
        return "";
    }

    private static int countMasteredMagics(ServerPlayer player) {
        int total = 0;
        for (var instance : io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            // Only skills whose type is Magic count; ownership is checked by ShopAcquisition, and
            // mastery only while mastery requirements are on.
            if (instance.getSkill() instanceof Magic
                    && ShopAcquisition.owned(instance)
                    && (!ReleaseConfig.MASTERY_REQUIREMENTS.get()
                    || instance.isMastered(player))) total++;
        }
        return total;
    }

    private static String formatAlternativePath(AlternativePath path) {
        List<String> parts = new ArrayList<>();
        if (!path.requirements().isEmpty()) {
            // Example: the first law_manipulation route prints "tensura:mana_manipulation
            // [MASTERED] + 30 Magias [MASTERED]" while mastery requirements are on.
            parts.add(path.requirements().stream().map(PrerequisiteRules::format)
                    .collect(Collectors.joining(" + ")));
        }
        // The Magic-count label is fixed as [MASTERED]; callers swap it for [LEARNED] when mastery
        // requirements are off.
        if (path.masteredMagics() > 0) parts.add(path.masteredMagics() + " Magias [MASTERED]");
        // Skills and the Magic minimum are joined with the same " + " separator, so a route prints
        // as one sum.
        return String.join(" + ", parts);
    }

    private static String format(Requirement requirement) {
        // [MASTERED] is appended only when the requirement asks for mastery and mastery
        // requirements are on; otherwise only the bare id is shown.
        return requirement.id() + (requirement.mastered()
                && ReleaseConfig.MASTERY_REQUIREMENTS.get() ? " [MASTERED]" : "");
    }
}
