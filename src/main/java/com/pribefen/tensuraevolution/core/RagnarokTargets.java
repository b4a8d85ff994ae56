package com.pribefen.tensuraevolution.core;

import io.github.manasmods.tensura.damage.TensuraDamageSource;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Target rotation and per-target cooldown tracking for Ragnarok strikes. */
public final class RagnarokTargets {
    /**
     * next is the earliest game tick at which this target may be hit.
     */
    private static final class Entry {
        LivingEntity entity;
        long next;
        Entry(LivingEntity entity) { this.entity = entity; }
    }

    private final Map<UUID, Entry> entries = new HashMap<>();
    private final ArrayDeque<UUID> order = new ArrayDeque<>();
    /**
     * Cooldowns outlive entries, so a target that leaves the candidates and returns keeps its
     * pending cooldown.
     */
    private final Map<UUID, Long> cooldowns = new HashMap<>();

    /** Marks the damage source so it bypasses dodging, keeping the same source. */
    public static DamageSource guaranteed(DamageSource source) {
        if (source instanceof TensuraDamageSource tensuraSource) {
            // This changes the given source in place.
            tensuraSource.tensura$setDodgeBypass();
        }
        return source;
    }

    /** True when the horizontal circle intersects the real hitbox footprint. */
    public static boolean inside(AABB body, Vec3 center, double radius) {
        // Clamping the centre to the box gives the nearest footprint point. Distances are compared
        // squared, and Y is ignored. For example, box x 2..3 with centre x 0 gives dx 2, which is
        // inside for radius 2 because the comparison uses <=.
        double x = Math.max(body.minX, Math.min(center.x, body.maxX)) - center.x;
        double z = Math.max(body.minZ, Math.min(center.z, body.maxZ)) - center.z;
        return x * x + z * z <= radius * radius;
    }

    /** Full-height box prefilter followed by the horizontal hitbox-footprint check. */
    public static List<LivingEntity> scan(ServerLevel level, Vec3 center, double radius,
                                          Predicate<LivingEntity> eligible) {
        // The box spans the full build height, so height never excludes a target. The real test is
        // done in the predicate.
        return level.getEntitiesOfClass(LivingEntity.class, new AABB(
                        center.x - radius, level.getMinBuildHeight(), center.z - radius,
                        center.x + radius, level.getMaxBuildHeight(), center.z + radius),
                        target -> eligible.test(target)
                                && inside(target.getBoundingBox(), center, radius));
    }

    /** Adds a new target, restoring any pending cooldown, or refreshes an existing one's entity. */
    public void admit(LivingEntity entity) {
        UUID id = entity.getUUID();
        Entry entry = entries.get(id);
        if (entry == null) {
            entry = new Entry(entity);
            // Re-admitted targets resume any stored cooldown. Otherwise 0 means ready now.
            entry.next = cooldowns.getOrDefault(id, 0L);
            entries.put(id, entry);
            order.addLast(id);
        } else {
            entry.entity = entity;
        }
    }

    /** Drops expired cooldowns and targets missing from the candidate set. */
    public void refresh(Collection<? extends LivingEntity> living, long now) {
        // A cooldown ending at exactly now is treated as ready.
        cooldowns.values().removeIf(next -> next <= now);
        HashSet<UUID> present = new HashSet<>();
        for (LivingEntity entity : living) {
            present.add(entity.getUUID());
            admit(entity);
        }
        // Entries not in the candidate list are dropped, and the order is pruned to match.
        entries.keySet().retainAll(present);
        order.removeIf(id -> !entries.containsKey(id));
    }

    /** Hits at most {@code budget} ready targets, each then cooling down for 20 ticks, and returns the number hit. */
    public int strike(long now, int budget, Predicate<LivingEntity> eligible,
                      Consumer<LivingEntity> hit) {
        int used = 0;
        // Each queued target is visited at most once per call. Visited targets go to the back of
        // the queue, so the next call continues round-robin from where this one stopped.
        for (int i = order.size(); i-- > 0 && used < budget; ) {
            UUID id = order.removeFirst();
            Entry entry = entries.get(id);
            if (!eligible.test(entry.entity)) {
                // Ineligible targets leave the rotation, but their cooldown is kept.
                entries.remove(id);
                continue;
            }
            order.addLast(id);
            if (now < entry.next) {
                continue;
            }
            // A hit at tick 100 makes the target ready again at 120.
            entry.next = now + 20L;
            cooldowns.put(id, entry.next);
            ++used;
            // The cooldown is recorded before the callback runs, so it stands even if the hit
            // fails.
            hit.accept(entry.entity);
        }
        return used;
    }

    public int size() { return entries.size(); }
}
