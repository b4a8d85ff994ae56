/*
 * Holds one player's skill bookkeeping: a snapshot of owned ids for diffing, a bounded queue of
 * deferred unlocks, and a bounded record of the tick at which each skill was last announced.
 */
package com.pribefen.tensuraevolution.core;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class GreatSageSkillTracker {
    private Set<ResourceLocation> owned;
    private final Map<ResourceLocation, Long> announced = new LinkedHashMap<>();
    private final Set<ResourceLocation> pendingUnlocks = new LinkedHashSet<>();

    public void deferUnlock(ResourceLocation id) {
        // Once 256 ids are queued, further ids are dropped rather than queued. Duplicates collapse
        // because the queue is a set.
        if (id != null && pendingUnlocks.size() < 256) pendingUnlocks.add(id);
    }

    public Set<ResourceLocation> drainUnlocks() {
        Set<ResourceLocation> result = Set.copyOf(pendingUnlocks);
        pendingUnlocks.clear();
        return result;
    }

    public void baseline(Set<ResourceLocation> skills) { owned = Set.copyOf(skills); }

    public Set<ResourceLocation> changes(Set<ResourceLocation> skills) {
        LinkedHashSet<ResourceLocation> added = new LinkedHashSet<>(skills);
        // Without a baseline, the first call reports nothing and only stores the set.
        if (owned == null) added.clear(); else added.removeAll(owned);
        baseline(skills);
        return Set.copyOf(added);
    }

    /**
     * Insertion order makes the eviction below drop the oldest entries first beyond 256.
     * Re-putting an existing key keeps its original position.
     */
    public void announced(ResourceLocation skill, long tick) {
        announced.put(skill, tick);
        while (announced.size() > 256) announced.remove(announced.keySet().iterator().next());
    }

    public boolean recent(ResourceLocation skill, long tick) {
        Long previous = announced.get(skill);
        // The window is 200 ticks. A tick lower than the stored one, such as after the counter
        // restarts, counts as not recent.
        return previous != null && tick >= previous && tick - previous < 200L;
    }
}
