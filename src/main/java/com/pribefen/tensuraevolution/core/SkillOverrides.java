/*
 * Holds the parsed price and prerequisite overrides from SkillsConfig in one snapshot that every
 * lookup goes through. values() rereads both config lists on each call. It reparses them only when
 * either list differs from the lists the snapshot was built from, or after invalidate(). price and
 * requirements return null for skills with no override. problem caches a cycle check per snapshot,
 * and mobPrice prefers an exact override to the scaled catalog cost.
 */
package com.pribefen.tensuraevolution.core;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/** Applies validated runtime balance/dependency tables without rebuilding the catalog. */
public final class SkillOverrides {
    private static volatile Snapshot cached;

    /**
     * The raw lists are kept to detect config changes. problems belongs to one snapshot, so cached
     * cycle results are dropped whenever the overrides change.
     */
    private record Snapshot(
            List<? extends String> rawPrices,
            List<? extends String> rawDependencies,
            Map<ResourceLocation, Integer> prices,
            Map<ResourceLocation, List<PrerequisiteRules.Requirement>> dependencies,
            Map<ResourceLocation, String> problems) {}

    private SkillOverrides() {}

    public static void invalidate() { cached = null; }

    private static Snapshot values() {
        List<? extends String> prices = SkillsConfig.value(SkillsConfig.PRICES);
        List<? extends String> dependencies = SkillsConfig.value(SkillsConfig.REQUIREMENTS);
        Snapshot old = cached;
        if (old != null && old.rawPrices().equals(prices)
                && old.rawDependencies().equals(dependencies)) return old;

        LinkedHashMap<ResourceLocation, Integer> priceMap = new LinkedHashMap<>();
        LinkedHashMap<ResourceLocation, List<PrerequisiteRules.Requirement>> requirementMap =
                new LinkedHashMap<>();
        // Lines are parsed without catching, so a malformed line makes this call throw. A later
        // line for the same skill replaces an earlier one.
        for (String entry : prices) {
            SkillOverrideRules.Price rule = SkillOverrideRules.price(entry);
            priceMap.put(rule.skill(), rule.amount());
        }
        for (String entry : dependencies) {
            SkillOverrideRules.Dependencies rule = SkillOverrideRules.requirements(entry);
            requirementMap.put(rule.skill(), rule.required());
        }
        Snapshot next = new Snapshot(List.copyOf(prices), List.copyOf(dependencies),
                Map.copyOf(priceMap), Map.copyOf(requirementMap), new ConcurrentHashMap<>());
        cached = next;
        return next;
    }

    public static Integer price(ResourceLocation skill) {
        return values().prices().get(skill);
    }

    public static List<PrerequisiteRules.Requirement> requirements(ResourceLocation skill) {
        return values().dependencies().get(skill);
    }

    /**
     * True for any override, including "none", which maps to an empty list.
     */
    public static boolean replaces(ResourceLocation skill) {
        return requirements(skill) != null;
    }

    /** Reports a custom prerequisite tree that is cyclic or too large; empty if none. */
    public static String problem(ResourceLocation skill) {
        Snapshot snapshot = values();
        if (!snapshot.dependencies().containsKey(skill)) return "";
        // The result is cached per skill until the snapshot changes; an empty string means the
        // tree passed.
        return snapshot.problems().computeIfAbsent(skill, id -> {
            Set<ResourceLocation> active = new HashSet<>();
            Set<ResourceLocation> visited = new HashSet<>();
            return cyclic(id, active, visited, 0)
                    ? "Dependências personalizadas inválidas: ciclo ou árvore excessivamente grande para "
                    + id + "." : "";
        });
    }

    /**
     * Depth-first search: active holds the skills on the current path, visited every skill entered
     * so far. Reaching a skill on the current path is a cycle. For example, if a needs b and b
     * needs a, visiting a, then b, then a again returns true. A depth over 128 or more than 2048
     * visited skills also counts as a problem.
     */
    private static boolean cyclic(ResourceLocation skill, Set<ResourceLocation> active,
            Set<ResourceLocation> visited, int depth) {
        if (depth > 128 || visited.size() > 2048) return true;
        if (active.contains(skill)) return true;
        if (!visited.add(skill)) return false;
        active.add(skill);
        for (ResourceLocation dependency : PrerequisiteRules.requiredSkillIds(skill)) {
            if (cyclic(dependency, active, visited, depth + 1)) return true;
        }
        active.remove(skill);
        return false;
    }

    /**
     * An override price is used as is; otherwise the catalog cost goes through ReleaseConfig
     * scaling.
     */
    public static int mobPrice(SkillCatalog.Entry entry) {
        Integer exact = price(entry.id());
        return exact == null ? ReleaseConfig.scaledPrice(entry.cost()) : exact;
    }
}
