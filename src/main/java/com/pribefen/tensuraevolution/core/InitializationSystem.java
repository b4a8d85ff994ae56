/*
 * Handles a player's first-time progression setup and later top-ups, and removes skills that were
 * not acquired through an allowed path.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public final class InitializationSystem {

    private InitializationSystem() {}

    /** Remove habilidades que não foram adquiridas por uma via permitida. */
    public static void cleanForbiddenSkills(ServerPlayer player) {
        // Cleaning runs only when restrictions are on and the shop-only mode is active.
        if (!ReleaseConfig.RESTRICTIONS.get() || !ShopMode.shopOnly()) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        // Iterates over a copy because forgetSkill changes the learned set during the loop.
        for (var instance : List.copyOf(storage.getLearnedSkills())) {
            // Skills being learned through the sage or manual learning, natively acquired skills
            // and temporary skills are never cleaned.
            if (instance.getOrCreateTag().getBoolean("TEA_SageLearning")
                    || ManualLearning.pending(instance)) continue;
            if (instance.getOrCreateTag().getBoolean("TEA_NativeAcquired")) continue;
            if (instance.isTemporarySkill()) continue;
            boolean adminGranted = instance.getOrCreateTag().getBoolean("TEA_AdminGranted");
            boolean purchased = instance.getOrCreateTag().getBoolean("TEA_Purchased");
            // AcquisitionRules decides from the id and the two flags. For example, a skill with
            // neither flag set is forgotten only if that rule says so.
            if (AcquisitionRules.shouldClean(instance.getSkillId().toString(), adminGranted, purchased))
                storage.forgetSkill(instance.getSkillId());
        }
    }

    /** Inicializa um novo personagem com o orçamento inicial de SP. */
    public static void initializePlayer(ServerPlayer player) {
        // A character awaiting reset is skipped entirely, so no budget or flags are touched until
        // the reset finishes.
        if (CharacterReset.pending(player)) return;
        if (ProgressionData.isInitialized(player)) {
            // Already-initialized players may receive only the difference up to the current
            // starting budget. This is journaled when positive, and announced only in shop mode.
            int added = ProgressionData.upgradeStartingBudget(player);
            if (added > 0) {
                ProgressionJournal.record(player, ProgressionJournal.Kind.STARTING_SP, null, added, 0);
            }
            if (added > 0 && ShopMode.enabled()) {
                player.sendSystemMessage(LocalizedText.component(
                        "[Tensura RPG System] +" + added
                                + " SP: complemento único do orçamento inicial de 20 SP."));
            }
            AffinitySystem.refresh(player);
            remindStarterUnique(player);
            return;
        }

        // First initialization: set the budget, journal any starting SP, and zero the milestone
        // and reward counters before marking the player initialized.
        ProgressionData.resetStartingBudget(player);
        if (ProgressionData.getSkillPoints(player) > 0) {
            ProgressionJournal.record(player, ProgressionJournal.Kind.STARTING_SP, null,
                    ProgressionData.getSkillPoints(player), 0);
        }
        ProgressionData.setHighestMilestone(player, 0);
        ProgressionData.setEpRewardCount(player, 0);
        ProgressionData.setInitialized(player, true);
        AffinitySystem.refresh(player);

        if (ShopMode.enabled()) {
            player.sendSystemMessage(LocalizedText.component(
                    "[Tensura RPG System] Progressão ativada. Você começa com "
                            + ReleaseConfig.STARTING_SP.get() + " Skill Points"
                            + (ReleaseConfig.STARTER_UNIQUE.get() ? " + 1 Unique Skill inicial gratuita." : ".")));
        }
        remindStarterUnique(player);
    }

    /**
     * Repeats on every login until a starter Unique is chosen, but only in shop mode with the
     * starter option enabled.
     */
    private static void remindStarterUnique(ServerPlayer player) {
        if (ShopMode.enabled() && ReleaseConfig.STARTER_UNIQUE.get()
                && !ProgressionData.hasChosenStarterUnique(player)) {
            player.sendSystemMessage(LocalizedText.component(
                    "[Tensura RPG System] Escolha sua Unique inicial: /tensurarpg skills starter list e depois /tensurarpg skills starter choose <namespace:id>."));
        }
    }
}
