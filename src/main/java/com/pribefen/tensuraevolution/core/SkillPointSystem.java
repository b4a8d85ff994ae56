/*
 * Handles the player side of Skill Points: reading EP, turning progression EP into paid levels and
 * SP, buying Shop Skills, and granting a one-time starter Unique. EP reads fall back to NaN on any
 * failure, so callers test the result before using it. `updateMilestones` uses the larger of two
 * paid-level records, so no level is paid twice. `buy` and `chooseStarterUnique` run the same gate
 * chain in a fixed order and stop at the first failure, messaging the player except while a
 * character reset is pending. Both store a receipt in persistent data that the refund code reads
 * later.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Central Skill Point milestone, Shop and starter Unique rules. */
public final class SkillPointSystem {
    private SkillPointSystem() {}

    /**
     * Returns NaN when no existence storage is found or any Throwable is raised, so a NaN result
     * means the EP is unknown, not zero.
     */
    public static double getCurrentEP(ServerPlayer player) {
        try {
            IExistence storage = TensuraStorages.getExistenceFrom(player);
            return storage == null ? Double.NaN : storage.getEP();
        } catch (Throwable ignored) { return Double.NaN; }
    }

    /**
     * Returns NaN on any Throwable; `updateMilestones` turns that into 0 only while seeding
     * migration data.
     */
    public static double getMaxEP(ServerPlayer player) {
        try { return EnergyHelper.getBaseMaxEP(player); } catch (Throwable ignored) { return Double.NaN; }
    }

    /** Returns the EP goal for the next level range, including already claimed levels. */
    public static double getNextMilestone(ServerPlayer player) {
        // Takes the larger paid count, so a level paid under either record is never offered again,
        // and adds one to target the first unpaid level. For example, paid counts of 3 and 5 give
        // a goal for level 6.
        final long level = Math.max(StatusData.paid(player),
                UnifiedSpRewards.paid(player.getPersistentData())) + 1L;
        return StatusRules.threshold(level,
                StatusConfig.FIRST_LEVEL_EP.get(),
                StatusConfig.LEVEL_COST_GROWTH.get());
    }

    public static void updateMilestones(ServerPlayer player) {
        // Milestones are frozen while a character reset is pending, so no SP is awarded mid-reset.
        if (CharacterReset.pending(player)) return;
        final CompoundTag root = player.getPersistentData();
        if (!UnifiedSpRewards.migrated(root)) {
            // Before migration, the proof of legacy progress is the highest stored milestone, with
            // negative values clamped to 0.
            double proof = Math.max(0, ProgressionData.getHighestMilestone(player));
            // When no milestone was stored but legacy rewards were counted, the proof is rebuilt
            // from the reward count on the legacy curve.
            if (proof == 0 && ProgressionData.getEpRewardCount(player) > 0)
                proof = LegacySpCurve.milestoneForRewardNumber(ProgressionData.getEpRewardCount(player));
            final double current = getMaxEP(player);
            // A NaN max EP is replaced by 0 because Math.max with NaN returns NaN, which would
            // discard the legacy proof.
            StatusData.progressionEP(player,
                    Math.max(Double.isFinite(current) ? current : 0, proof));
        }
        // The progression EP is obtained by passing the current max EP to StatusData; its result
        // drives the reward count.
        double progression = StatusData.progressionEP(player, getMaxEP(player));
        // The count is never allowed below the levels already paid, so a drop in EP cannot reduce
        // the rewardable total.
        long rewardable = Math.max(StatusData.paid(player), StatusRules.rewardCount(progression,
                StatusConfig.FIRST_LEVEL_EP.get(), StatusConfig.LEVEL_COST_GROWTH.get()));
        // The journal entry and chat message below fire only when this returns a positive amount.
        final int awarded = UnifiedSpRewards.award(root, rewardable,
                ReleaseConfig.SP_PER_MILESTONE.get());
        // The stored highest milestone is the threshold of the rewardable level count, truncated
        // to a long; a non-finite threshold leaves the stored value unchanged.
        final double targetMilestone = StatusRules.threshold(rewardable,
                StatusConfig.FIRST_LEVEL_EP.get(), StatusConfig.LEVEL_COST_GROWTH.get());
        if (Double.isFinite(targetMilestone))
            ProgressionData.setHighestMilestone(player, (long) targetMilestone);
        if (awarded > 0) {
            ProgressionJournal.record(player, ProgressionJournal.Kind.LEVEL_SP,
                    null, awarded, rewardable);
            player.sendSystemMessage(Component.translatable(
                    "tensuraevolution.status.level_sp", awarded,
                    ProgressionData.getSkillPoints(player)));
        }
    }

    /**
     * Returns true only after the Skill is learned and paid for; every earlier rejection returns
     * false and leaves SP untouched.
     */
    public static boolean buy(ServerPlayer player, ResourceLocation skillId) {
        if (!ShopMode.enabled()) {
            player.sendSystemMessage(Component.translatable("tensuraevolution.shop_mode.disabled"));
            return false;
        }
        if (CharacterReset.pending(player)) return false;

        SkillCatalog.Entry entry = SkillCatalog.find(skillId);
        if (entry == null) { player.sendSystemMessage(LocalizedText.component("Skill não encontrada: " + skillId)); return false; }
        // Swaps in the catalog's canonical id, so every later check, receipt and journal entry
        // uses the same key.
        skillId = entry.id();
        if (NightmareContentRules.internal(skillId)) {
            player.sendSystemMessage(UiText.tr("compat.nightmare.native_only")); return false; }
        if (ShopSkillBlacklist.blocked(skillId)) {
            ProgressionJournal.record(player, ProgressionJournal.Kind.BLACKLIST, skillId, 0, 0);
            player.sendSystemMessage(UiText.tr("shop.blacklisted"));
            return false;
        }
        if (RestrictionRules.isRestricted(skillId)) { player.sendSystemMessage(LocalizedText.component("Esta Skill é Restricted / Special Acquisition e não pode ser comprada com SP.")); return false; }
        if (ShopCategoryRules.blocked(entry.skill())) {
            player.sendSystemMessage(LocalizedText.component("Compras desta categoria desativadas neste servidor."));
            return false;
        }

        Skills skills = SkillAPI.getSkillsFrom(player);
        // Only an instance that ShopAcquisition counts as owned blocks the purchase; an instance
        // that is merely present does not.
        if (skills.getSkill(skillId).filter(ShopAcquisition::owned).isPresent()) {
            player.sendSystemMessage(LocalizedText.component("Você já possui " + entry.skill().getName().getString() + "."));
            return false;
        }

        // An empty string means all prerequisites are met; anything else is shown to the player as
        // the reason.
        String missingRequirement = PrerequisiteRules.missingRequirement(player, skillId);
        if (!missingRequirement.isEmpty()) { player.sendSystemMessage(LocalizedText.component(missingRequirement)); return false; }
        var uniqueBlocked = TrulyUniqueShop.missing(player, entry.skill());
        if (!uniqueBlocked.isEmpty()) {
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal(uniqueBlocked));
            return false;
        }

        int cost = BuildAffinityPricing.effectiveCost(player, entry);
        // Points are taken before learning, so a failed learn must return exactly this cost.
        if (!ProgressionData.spendSkillPoints(player, cost)) {
            player.sendSystemMessage(LocalizedText.component("Skill Points insuficientes. Custo: " + cost + " | disponível: " + ProgressionData.getSkillPoints(player)));
            return false;
        }

        boolean learned = ShopAcquisition.learn(player, entry.skill());
        if (!learned) {
            // Gives back the same cost spent above, so a failed acquisition leaves the balance
            // unchanged.
            ProgressionData.addSkillPoints(player, cost);
            player.sendSystemMessage(LocalizedText.component("A aquisição de " + entry.skill().getName().getString() + " falhou. SP reembolsados; confira o log para detalhes."));
            return false;
        }
        // Stores the cost with the overworld game time and marks this Skill as the latest
        // purchase. SkillRefundRules only refunds the latest purchase, and only within 24,000
        // ticks of that time.
        SkillRefundRules.purchase(player.getPersistentData(), skillId.toString(), cost,
                player.server.overworld().getGameTime());
        ProgressionJournal.record(player, ProgressionJournal.Kind.PURCHASE, skillId, -cost, 0);
        player.sendSystemMessage(LocalizedText.component("Adquiriu " + entry.skill().getName().getString() + " por " + cost + " SP. Restante: " + ProgressionData.getSkillPoints(player)));
        return true;
    }

    /**
     * A null entry, Shop mode off, the starter flag off, a non-Unique category, a blacklisted id
     * or a restricted id each make the entry ineligible.
     */
    public static boolean isStarterEligible(SkillCatalog.Entry entry) {
        return ShopMode.enabled() && ReleaseConfig.STARTER_UNIQUE.get() && entry != null
                && "UNIQUE".equals(entry.category()) && !ShopSkillBlacklist.blocked(entry.id())
                && !RestrictionRules.isRestricted(entry.id());
    }

    /** Grants the starter Unique without spending SP. */
    public static boolean chooseStarterUnique(ServerPlayer player, ResourceLocation skillId) {
        // Runs the same gates as `buy` but spends no SP; the starter flag is set only at the end,
        // so any rejection leaves the choice unused.
        if (!ShopMode.enabled()) {
            player.sendSystemMessage(Component.translatable("tensuraevolution.shop_mode.disabled"));
            return false;
        }
        if (CharacterReset.pending(player)) return false;
        // Allows one starter per character; the message shows the id already stored.
        if (ProgressionData.hasChosenStarterUnique(player)) {
            player.sendSystemMessage(LocalizedText.component("Sua Unique inicial já foi escolhida: "
                    + ProgressionData.getStarterUniqueId(player)));
            return false;
        }
        SkillCatalog.Entry entry = SkillCatalog.find(skillId);
        // An unknown id and a non-Unique category are rejected with the same message, before the
        // id is canonicalized.
        if (entry == null || !"UNIQUE".equals(entry.category())) {
            player.sendSystemMessage(LocalizedText.component("A escolha inicial precisa ser uma Unique Skill.")); return false; }
        skillId = entry.id();
        if (ShopSkillBlacklist.blocked(skillId)) {
            ProgressionJournal.record(player, ProgressionJournal.Kind.BLACKLIST, skillId, 0, 0);
            player.sendSystemMessage(UiText.tr("shop.blacklisted"));
            return false;
        }
        if (RestrictionRules.isRestricted(skillId)) {
            player.sendSystemMessage(LocalizedText.component("Esta Unique é Restricted / Special Acquisition e não pode ser escolhida como Unique inicial.")); return false; }
        if (SkillAPI.getSkillsFrom(player).getSkill(skillId).filter(ShopAcquisition::owned).isPresent()) {
            player.sendSystemMessage(LocalizedText.component("Você já possui essa Skill; escolha outra Unique inicial."));
            return false;
        }
        String missing = PrerequisiteRules.missingRequirement(player, skillId);
        // `isStarterEligible` checks the config flag and category again; when no prerequisite text
        // is returned, the failure came from eligibility, for example with STARTER_UNIQUE turned
        // off.
        if (!missing.isEmpty() || !isStarterEligible(entry)) {
            player.sendSystemMessage(LocalizedText.component(missing.isEmpty() ? "Esta Skill não é elegível ao passe inicial." : missing));
            return false;
        }
        var blocked = TrulyUniqueShop.missing(player, entry.skill());
        if (!blocked.isEmpty()) {
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal(blocked));
            return false;
        }
        boolean learned = ShopAcquisition.learnStarter(player, entry.skill());
        if (!learned) {
            player.sendSystemMessage(LocalizedText.component(
                    "Falha ao adquirir a Unique inicial " + skillId + ". Nenhuma escolha foi consumida."));
            return false;
        }
        // Records a price of 0 without marking it latest. `eligible` requires a price above 0, so
        // the starter can never be refunded, and the previous latest purchase keeps its refund
        // window.
        SkillRefundRules.record(player.getPersistentData(), skillId.toString(), 0);
        // Set only after a successful learn, so a failed grant can be retried.
        ProgressionData.setStarterUnique(player, skillId.toString());
        ProgressionJournal.record(player, ProgressionJournal.Kind.STARTER, skillId, 0, 0);
        player.sendSystemMessage(LocalizedText.component("[Tensura RPG System] Unique inicial escolhida: "
                + entry.skill().getName().getString() + ". Seus Skill Points não foram gastos."));
        return true;
    }
}
