/*
 * Builds an immutable two-way requirement graph of skill ids: each id maps to its own
 * requirements, and each requirement maps back to the ids that need it. Lookups return an empty
 * list for unknown ids, and ancestors walks requirements transitively.
 */
package com.pribefen.tensuraevolution.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class SkillPaths {
    private final Map<ResourceLocation, List<ResourceLocation>> before;
    private final Map<ResourceLocation, List<ResourceLocation>> after;

    public SkillPaths(Map<ResourceLocation, List<ResourceLocation>> requirements) {
        LinkedHashMap<ResourceLocation, List<ResourceLocation>> forward = new LinkedHashMap<>();
        LinkedHashMap<ResourceLocation, List<ResourceLocation>> reverse = new LinkedHashMap<>();
        requirements.forEach((id, list) -> {
            // Self-references and duplicates are dropped, so there are no self-loops or repeated
            // edges; e.g. [b, a, b] for id a becomes [b].
            List<ResourceLocation> unique = list.stream()
                    .filter(req -> !req.equals(id))
                    .distinct()
                    .toList();
            forward.put(id, unique);
            for (ResourceLocation r : unique) {
                reverse.computeIfAbsent(r, key -> new ArrayList<>()).add(id);
            }
        });
        before = Map.copyOf(forward);
        HashMap<ResourceLocation, List<ResourceLocation>> frozen = new HashMap<>();
        // Each successor list is copied into an unmodifiable list, so callers cannot change the
        // stored graph.
        reverse.forEach((key, values) -> frozen.put(key, List.copyOf(values)));
        after = Map.copyOf(frozen);
    }

    public List<ResourceLocation> requirements(ResourceLocation id) {
        return before.getOrDefault(id, List.of());
    }

    public List<ResourceLocation> successors(ResourceLocation id) {
        return after.getOrDefault(id, List.of());
    }

    // Breadth-first walk over requirements, capped at 256 results
    public List<ResourceLocation> ancestors(ResourceLocation id) {
        LinkedHashSet<ResourceLocation> seen = new LinkedHashSet<>();
        ArrayDeque<ResourceLocation> queue = new ArrayDeque<>();
        queue.add(id);
        while (!queue.isEmpty() && seen.size() < 256) {
            ResourceLocation next = queue.remove();
            for (ResourceLocation r : requirements(next)) {
                if (seen.size() >= 256) break;
                // The start id is skipped even when a cycle leads back to it, and the seen set
                // keeps each ancestor once, in first-visit order.
                if (!r.equals(id) && seen.add(r)) queue.add(r);
            }
        }
        return List.copyOf(seen);
    }
}
