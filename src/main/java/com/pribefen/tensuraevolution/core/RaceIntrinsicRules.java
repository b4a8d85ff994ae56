/*
 * Decides whether an intrinsic skill belongs to a living entity's race lineage. belongsToLineage
 * first lets server players with a racial affinity stage for the skill pass. Otherwise it gathers
 * the race ids reachable from the current race through next and previous evolutions, caching them
 * per entity for one tick and one race. It compares those ids with the races whose default
 * instances list the skill, which ownersFor finds by scanning the race registry and caches per
 * skill id. isIntrinsic classifies catalogue entries, and searchTags reuses the same owner scan to
 * build search text.
 */
package com.pribefen.tensuraevolution.core;

import dev.architectury.registry.registries.Registrar;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Decides whether an intrinsic skill belongs to an entity's race lineage. */
public final class RaceIntrinsicRules {

    private RaceIntrinsicRules() {}

    /**
     * One race whose default instance lists the skill, with a display name that falls back to the
     * id path.
     */
    private record Owner(ResourceLocation id, String name) {}

    /** Race ids of an entity's lineage, cached for one tick and one current race. */
    private record Lineage(int tick, ResourceLocation race, Set<ResourceLocation> ids) {}
    /**
     * Weak keys let a cached lineage disappear once its entity is no longer referenced; the map is
     * read and written without locking.
     */
    private static final Map<LivingEntity, Lineage> LINEAGES = new WeakHashMap<>();

    /** Walks the graph in both directions from the start node. */
    public static <T> Set<T> lineage(T start,
                                     Function<T, ? extends Collection<T>> next,
                                     Function<T, ? extends Collection<T>> previous) {
        // Insertion order puts the start node first, then its descendants, then ancestors that are
        // not already present.
        LinkedHashSet<T> result = new LinkedHashSet<>();
        // A null start gives an empty set rather than a walk.
        if (start == null) return result;
        result.addAll(walk(start, next));
        result.addAll(walk(start, previous));
        return result;
    }

    /**
     * Breadth-first traversal along one edge function, returning nodes in visit order with the
     * start included.
     */
    private static <T> Set<T> walk(T start, Function<T, ? extends Collection<T>> edges) {
        LinkedHashSet<T> seen = new LinkedHashSet<>();
        ArrayDeque<T> pending = new ArrayDeque<>();
        pending.add(start);
        while (!pending.isEmpty()) {
            T node = pending.removeFirst();
            // A node can be queued twice before it is visited, because the neighbour check below
            // only covers visited nodes; rejecting it here also ends cycles such as A to B to A.
            if (!seen.add(node)) continue;
            Collection<T> neighbours = edges.apply(node);
            // A null neighbour collection is treated like a race with no evolutions.
            if (neighbours == null) continue;
            for (T neighbour : neighbours)
                if (neighbour != null && !seen.contains(neighbour)) pending.add(neighbour);
        }
        return seen;
    }

    /** True when the current race, or any connected evolution/ancestor, owns the intrinsic. */
    public static boolean belongsToLineage(LivingEntity context, ResourceLocation skill) {
        if (context == null) return false;
        // Players with at least one affinity stage recorded under the skill's id string pass
        // without any race lookup.
        if (context instanceof ServerPlayer p && ProgressionData.getRacialAffinityStages(p, skill.toString()) > 0) return true;
        try {
            ManasRaceInstance current = RaceAPI.getRaceFrom(context).getRace().orElse(null);
            if (current == null) return false;
            Lineage cached = LINEAGES.get(context);
            // Rebuild when there is no entry, the tick count has moved on, or the race changed;
            // for example, two checks at tickCount 100 share one walk, while a check at 101 walks
            // again.
            if (cached == null || cached.tick() != context.tickCount || !cached.race().equals(current.getRaceId())) {
                LinkedHashSet<ResourceLocation> ids = new LinkedHashSet<>();
                // Only descendants (following next) and ancestors (following previous) are
                // collected, so a sibling race that is reachable only by going back and then
                // forward is not part of the set.
                for (ManasRace race : lineage(current.getRace(),
                        r -> evolutions(r, context, true),
                        r -> evolutions(r, context, false)))
                    if (race.getRegistryName() != null) ids.add(race.getRegistryName());
                // Stores an immutable snapshot under the current tick and race id.
                cached = new Lineage(context.tickCount, current.getRaceId(), Set.copyOf(ids));
                LINEAGES.put(context, cached);
            }
            // Any owning race inside the lineage is enough.
            for (Owner owner : ownersFor(context, skill))
                if (cached.ids().contains(owner.id())) return true;
            // Otherwise check the current race's own intrinsic skills.
            return current.getIntrinsicSkills(context).stream()
                    .anyMatch(s -> s != null && skill.equals(s.getRegistryName()));
        } catch (RuntimeException | LinkageError unavailable) {
            // A missing race API or any runtime failure during the check counts as not belonging.
            return false;
        }
    }

    /** Returns immediate graph neighbours; a failing race yields none. */
    private static List<ManasRace> evolutions(ManasRace race, LivingEntity context, boolean next) {
        // A fresh default instance is built on every call, and neighbours are asked with the given
        // entity as context.
        try {
            ManasRaceInstance instance = race.createDefaultInstance();
            List<ManasRace> result = next ? instance.getNextEvolutions(context) : instance.getPreviousEvolutions(context);
            return result == null ? List.of() : result;
        } catch (RuntimeException | LinkageError unavailable) {
            return List.of();
        }
    }

    /**
     * Skill id string to owners, filled on first request and guarded by synchronized blocks. No
     * entry is removed in this class, so the context entity of the first request decides the
     * cached result for that skill.
     */
    private static final Map<String, List<Owner>> OWNER_CACHE = new LinkedHashMap<>();

    /** Skill paths treated as intrinsic in the Nightmares namespaces. */
    private static final Set<String> NIGHTMARE_INTRINSICS = Set.of(
            "anchor_wave", "apotheosis", "assault_mode", "black_flame_thunder",
            "calamity_chi_release", "chaos_strikes", "caos_strikes", "dark_chi",
            "dark_magic_release", "demonic_power", "dream_manipulation",
            "giant_dance", "goddess_incarnation", "heavy_metal", "lock",
            "restoration");

    /**
     * Skills unknown to the catalogue are never candidates.
     */
    public static boolean isRaceExclusiveCandidate(ResourceLocation skillId) {
        SkillCatalog.Entry entry = SkillCatalog.find(skillId);
        if (entry == null) return false;
        return isIntrinsic(entry);
    }

    /** True for catalogue intrinsics and the listed Nightmares intrinsics. */
    public static boolean isIntrinsic(SkillCatalog.Entry entry) {
        // The category must match exactly in upper case; otherwise the id is tested against the
        // Nightmares list.
        if ("INTRINSIC".equals(entry.category())) return true;
        ResourceLocation skillId = entry.id();
        String ns = skillId.getNamespace().toLowerCase(Locale.ROOT);
        String path = skillId.getPath().toLowerCase(Locale.ROOT);
        return isNightmaresNamespace(ns)
                && NIGHTMARE_INTRINSICS.contains(path);
    }

    /** No extra requirement. */
    public static String missingRequirement(LivingEntity player, ResourceLocation skillId) { return ""; }

    /** No extra explanation. */
    public static String explanation(LivingEntity player, ResourceLocation skillId) { return ""; }

    /** Races whose default instance grants the skill, cached per skill id. */
    private static List<Owner> ownersFor(LivingEntity context, ResourceLocation skillId) {
        // The lock is held only for the lookup and the final put, so two threads that both miss
        // will both scan the registry, and the later result replaces the earlier one.
        String key = skillId.toString();
        synchronized (OWNER_CACHE) {
            List<Owner> cached = OWNER_CACHE.get(key);
            if (cached != null) return cached;
        }
        LinkedHashMap<ResourceLocation, Owner> owners = new LinkedHashMap<>();
        try {
            Registrar<ManasRace> registry = RaceAPI.getRaceRegistry();
            for (ManasRace race : registry) {
                if (race == null) continue;
                try {
                    ManasRaceInstance instance = race.createDefaultInstance();
                    List<ManasSkill> intrinsics = instance.getIntrinsicSkills(context);
                    if (intrinsics == null) continue;
                    for (ManasSkill intrinsic : intrinsics) {
                        ResourceLocation id = intrinsic == null ? null : intrinsic.getRegistryName();
                        // A null skill or null registry name never equals skillId, so it is
                        // skipped.
                        if (!skillId.equals(id)) continue;
                        ResourceLocation raceId = race.getRegistryName();
                        // Falls back to the registry's own id when the race reports no registry
                        // name.
                        if (raceId == null) raceId = registry.getId(race);
                        if (raceId != null) {
                            String name;
                            try {
                                // A null or failing display name falls back to the id path.
                                name = race.getName() == null ? raceId.getPath() : race.getName().getString();
                            } catch (Throwable ignored) {
                                name = raceId.getPath();
                            }
                            owners.put(raceId, new Owner(raceId, name));
                        }
                        // One match per race is enough; putting by race id also keeps each race
                        // listed only once.
                        break;
                    }
                } catch (Throwable ignored) {
                    // Skip a race that fails to report its intrinsics.
                }
            }
        } catch (Throwable ignored) {
            // Registry unavailable: keep the owners found so far.
        }
        // Empty or partial results are cached too, so a skill with no owner is not rescanned.
        List<Owner> result = List.copyOf(owners.values());
        synchronized (OWNER_CACHE) { OWNER_CACHE.put(key, result); }
        return result;
    }

    /** Owner race ids and names for search. */
    public static String searchTags(LivingEntity context, ResourceLocation skillId) {
        // A null context gives empty tags without touching the cache.
        if (context == null) return "";
        // Each owner becomes "id name"; for example owners ns:a named "A" and ns:b named "B" join
        // to "ns:a A ns:b B".
        return ownersFor(context, skillId).stream()
                .map(owner -> owner.id() + " " + owner.name())
                .collect(Collectors.joining(" "));
    }

    private static boolean isNightmaresNamespace(String namespace) {
        String lower = namespace.toLowerCase(Locale.ROOT);
        // Matches any namespace that contains "nightmare" or begins with "trnight".
        return lower.contains("nightmare") || lower.equals("trnightmare")
                || lower.startsWith("trnight");
    }
}
