/*
 * Keeps a rolling journal of progression events as a list in the player's persistent data, trimmed
 * to the newest LIMIT rows, plus one tracked-skill id. record appends rows, and entries reads them
 * back newest first. observe compares the learned skills against an in-memory set for each player
 * and records any new skill under a kind taken from its tag flags. record adds purchased, starter
 * and admin skills to that set, so a later observe does not log them a second time. forget drops
 * the in-memory set.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Server-side rolling journal of progression events, capped at {@link #LIMIT} entries. */
public final class ProgressionJournal {
    public static final int LIMIT = 32;
    private static final String DATA = "TEA_ProgressionJournal";
    private static final String GOAL = "TEA_TrackedSkill";
    /**
     * The weak map lets a player object be collected once nothing else holds it; the sets are
     * never saved, so the first observe after the set is missing only builds a baseline.
     */
    private static final Map<ServerPlayer, Set<ResourceLocation>> observed =
            new WeakHashMap<>();

    public enum Kind { STARTING_SP, LEVEL_SP, ADMIN_SP, PURCHASE, STARTER, REFUND,
        BLACKLIST, NATIVE, MANUAL, SAGE, ADMIN_SKILL }

    public record Entry(Kind kind, ResourceLocation skill, int amount, long level) {}

    private ProgressionJournal() {}

    public static void record(ServerPlayer player, Kind kind, ResourceLocation skill,
                              int amount, long level) {
        CompoundTag tag = player.getPersistentData();
        ListTag list = tag.getList(DATA, Tag.TAG_COMPOUND);
        // A BLACKLIST row for the same skill as the last row, within 200 ticks of it, is dropped.
        // With the last row at tick 1000, tick 1150 is skipped and tick 1200 is recorded; now >=
        // previous means a clock that went backwards still records.
        if (kind == Kind.BLACKLIST && !list.isEmpty()) {
            CompoundTag last = list.getCompound(list.size() - 1);
            long now = player.level() == null ? 0 : player.level().getGameTime();
            long previous = last.getLong("tick");
            if (last.getString("kind").equals(kind.name())
                    && last.getString("skill").equals(skill.toString())
                    && now >= previous && now - previous < 200) {
                return;
            }
        }
        CompoundTag row = new CompoundTag();
        row.putString("kind", kind.name());
        if (skill != null) {
            row.putString("skill", skill.toString());
        }
        row.putInt("amount", amount);
        row.putLong("level", level);
        row.putLong("tick", player.level() == null ? 0 : player.level().getGameTime());
        list.add(row);
        // Drops the oldest rows until at most LIMIT remain.
        while (list.size() > LIMIT) {
            list.remove(0);
        }
        // The list is put back because getList hands out a new empty list when the key is absent.
        tag.put(DATA, list);
        if (kind == Kind.PURCHASE || kind == Kind.STARTER || kind == Kind.ADMIN_SKILL) {
            Set<ResourceLocation> known = observed.get(player);
            // Only players with an observe baseline are tracked, and the skill goes into it so
            // that observe does not log it again as NATIVE.
            if (known != null) {
                known.add(skill);
            }
        }
    }

    public static List<Entry> entries(ServerPlayer player) {
        ListTag list = player.getPersistentData().getList(DATA, Tag.TAG_COMPOUND);
        ArrayList<Entry> result = new ArrayList<>();
        // Walks from the newest row back to at most LIMIT rows.
        for (int i = list.size() - 1; i >= Math.max(0, list.size() - LIMIT); i--) {
            CompoundTag row = list.getCompound(i);
            try {
                // Kind.valueOf throws IllegalArgumentException for an unknown kind name, and such
                // rows are skipped; an empty skill becomes null.
                result.add(new Entry(Kind.valueOf(row.getString("kind")),
                        parse(row.getString("skill")), row.getInt("amount"),
                        row.getLong("level")));
            } catch (IllegalArgumentException ignored) {
            }
        }
        // The returned list cannot be modified.
        return List.copyOf(result);
    }

    public static ResourceLocation goal(ServerPlayer player) {
        return parse(player.getPersistentData().getString(GOAL));
    }

    public static void track(ServerPlayer player, ResourceLocation skill) {
        if (skill == null) {
            player.getPersistentData().remove(GOAL);
        } else {
            player.getPersistentData().putString(GOAL, skill.toString());
        }
    }

    private static ResourceLocation parse(String value) {
        // Empty strings give null, and tryParse also returns null for text that is not a valid id.
        return value.isEmpty() ? null : ResourceLocation.tryParse(value);
    }

    static void copy(CompoundTag source, CompoundTag target) {
        // With the same tag on both sides, the removals below would wipe the data before it could
        // be copied.
        if (source == target) {
            return;
        }
        // Both keys are cleared first so that a source without them leaves the target without
        // them.
        target.remove(DATA);
        target.remove(GOAL);
        if (source.contains(DATA, Tag.TAG_LIST)) {
            target.put(DATA, source.getList(DATA, Tag.TAG_COMPOUND).copy());
        }
        if (source.contains(GOAL, Tag.TAG_STRING)) {
            target.putString(GOAL, source.getString(GOAL));
        }
    }

    public static void observe(ServerPlayer player) {
        HashMap<ResourceLocation, ManasSkillInstance> current = new HashMap<>();
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        // Without skill storage the baseline is left as it was.
        if (storage == null) {
            return;
        }
        for (ManasSkillInstance instance : storage.getLearnedSkills()) {
            // Only owned skills that are not copy echoes count as learned here.
            if (ShopAcquisition.owned(instance) && !CopySystem.echo(instance)) {
                ResourceLocation id = instance.getSkillId();
                if (id != null) {
                    current.put(id, instance);
                }
            }
        }
        // The new set replaces the baseline; with no earlier baseline nothing is recorded on this
        // call.
        Set<ResourceLocation> previous = observed.put(player, new HashSet<>(current.keySet()));
        if (previous == null) {
            return;
        }
        // Sorting the new ids gives them a fixed journal order when several appear at once.
        for (ResourceLocation id : new TreeSet<>(current.keySet())) {
            if (previous.contains(id)) {
                continue;
            }
            CompoundTag tag = current.get(id).getTag();
            // Skills with no flag count as NATIVE; an admin grant takes precedence over manual
            // learning, and manual learning over sage learning.
            Kind kind = Kind.NATIVE;
            if (tag != null) {
                if (tag.getBoolean("TEA_AdminGranted")) {
                    kind = Kind.ADMIN_SKILL;
                } else if (tag.getBoolean("TEA_ManualLearning")) {
                    kind = Kind.MANUAL;
                } else if (tag.getBoolean("TEA_SageLearning")
                        || tag.getBoolean("TEA_SageActionLearning")) {
                    kind = Kind.SAGE;
                }
            }
            record(player, kind, id, 0, 0L);
        }
    }

    public static void forget(ServerPlayer player) {
        observed.remove(player);
    }
}
