/*
 * Speeds up players' mastery gains based on racial affinities and human adaptations stored in
 * ProgressionData. register hooks onMastery into the skill mastery event, and onMastery scales
 * each positive gain by getAffinityMultiplier. refresh records the current race's intrinsic skills
 * as affinities, and adapt lets a human player mark a skill they hold, up to a slot limit. Outside
 * shop mode the multiplier is 1.0, so mastery is left unchanged, and refresh and adapt record
 * nothing while a character reset is pending.
 */
package com.pribefen.tensuraevolution.core;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class AffinitySystem {
    private AffinitySystem() {}

    public static void register() {
        SkillEvents.SKILL_MASTERY.register(AffinitySystem::onMastery);
    }

    /**
     * Only the gain is scaled, and the result is capped at max mastery: current 10, proposed 14
     * and multiplier 3 give 10 + 4×3 = 22. Losses and non-player entities are left untouched, and
     * the event is always passed on.
     */
    private static EventResult onMastery(ManasSkillInstance instance, LivingEntity entity, Changeable<Double> value) {
        if (!(entity instanceof ServerPlayer player)) return EventResult.pass();
        double multiplier = getAffinityMultiplier(player, instance.getSkill());
        if (multiplier <= 1.0) return EventResult.pass();

        double current = instance.getMastery();
        double proposed = value.get();
        double delta = Math.max(0.0, proposed - current);
        if (delta <= 0.0) return EventResult.pass();

        // A negative max mastery is treated as 0.
        double max = Math.max(0, instance.getSkill().getMaxMastery());
        value.set(Math.min(max, current + delta * multiplier));
        return EventResult.pass();
    }

    public static void refresh(ServerPlayer player) {
        // Nothing is recorded while a character reset is pending.
        if (CharacterReset.pending(player)) return;
        var raceOpt = RaceAPI.getRaceFrom(player).getRace();
        if (raceOpt.isEmpty()) return;
        ManasRaceInstance race = raceOpt.get();
        String raceId = race.getRaceId().toString();
        // Null skills and skills without a registry name are skipped.
        for (var skill : race.getIntrinsicSkills(player)) {
            if (skill != null && skill.getRegistryName() != null)
                ProgressionData.addRaceAffinity(player, raceId, skill.getRegistryName().toString());
        }
    }

    /** In shop mode: 3x with two or more racial affinity stages, 2x with one stage or an adaptation. */
    public static double getAffinityMultiplier(ServerPlayer player, ManasSkill skill) {
        if (!ShopMode.enabled() || skill == null || skill.getRegistryName() == null) return 1.0;
        String id = skill.getRegistryName().toString();
        int stages = ProgressionData.getRacialAffinityStages(player, id);
        // Racial stages take precedence, and an adaptation is consulted only when there are no
        // stages.
        if (stages >= 2) return ProgressionConfig.STRONG_AFFINITY_MULTIPLIER;
        if (stages == 1) return ProgressionConfig.NORMAL_AFFINITY_MULTIPLIER;
        if (ProgressionData.hasAdaptation(player, id)) return ProgressionConfig.NORMAL_AFFINITY_MULTIPLIER;
        return 1.0;
    }

    public static boolean isHuman(ServerPlayer player) {
        // A player counts as human when the race's class name contains ".race.human."; a player
        // with no race does not.
        return RaceAPI.getRaceFrom(player).getRace()
                .map(race -> race.getRace().getClass().getName().contains(".race.human."))
                .orElse(false);
    }

    /**
     * An already adapted skill returns true without using a slot. It returns false during a
     * pending reset, for non-humans, when the id fails to parse (the exception is caught), when
     * the skill is not held, or when all slots are full.
     */
    public static boolean adapt(ServerPlayer player, String skillId) {
        if (CharacterReset.pending(player)) return false;
        if (!isHuman(player)) return false;
        try {
            ResourceLocation id = ResourceLocation.parse(skillId);
            if (SkillAPI.getSkillsFrom(player).getSkill(id).isEmpty()) return false;
            if (ProgressionData.hasAdaptation(player, skillId)) return true;
            if (ProgressionData.getAdaptationCount(player) >= ProgressionConfig.HUMAN_ADAPTATION_SLOTS) return false;
            ProgressionData.addAdaptation(player, skillId);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void clearAdaptations(ServerPlayer player) {
        // Unlike adapt, this does not check for a pending reset.
        ProgressionData.clearAdaptations(player);
    }
}
