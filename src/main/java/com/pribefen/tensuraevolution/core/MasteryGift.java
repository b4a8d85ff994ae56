/*
 * Decides on the server whether a player may claim a one-time mastery gift, and carries out the
 * claim. Eligibility needs shop mode on, no pending character reset, and a race passing
 * raceEligible. It also needs either human affinity, or no counted affinity advantage and zero
 * adaptations. snapshot turns stored flags into the Gift state sent to clients. redeem checks the
 * client's review string against the current epoch and mastery, hands the claim to
 * MasteryGiftRules, marks skill storage dirty and refreshes the shop view on success.
 */
package com.pribefen.tensuraevolution.core;

import com.pribefen.tensuraevolution.network.ShopNetwork;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class MasteryGift {
    public static boolean raceEligible(ManasRace race, LivingEntity entity) {
        if (race == null || entity == null) return false;
        // Race classes under a ".race.human." package pass without inspecting skills.
        if (race.getClass().getName().contains(".race.human.")) return true;
        try {
            // Creates a default race instance to read its intrinsic skills for this entity, and
            // checks whether any has a registry name and positive max mastery.
            return MasteryGiftRules.raceEligible(false, race.createDefaultInstance().getIntrinsicSkills(entity).stream()
                .anyMatch(s -> s != null && s.getRegistryName() != null && s.getMaxMastery() > 0), false);
        } catch (RuntimeException | LinkageError incompatible) { return false; }
    }

    public static boolean eligible(ServerPlayer p) {
        if (!ShopMode.enabled() || CharacterReset.pending(p)) return false;
        ManasRaceInstance race = RaceAPI.getRaceFrom(p).getRace().orElse(null);
        if (race == null) return false;
        return raceEligible(race.getRace(), p)
            && (AffinitySystem.isHuman(p) || !historicalAdvantage(p) && ProgressionData.getAdaptationCount(p) == 0);
    }

    private static boolean historicalAdvantage(ServerPlayer p) {
        for (String key : p.getPersistentData().getAllKeys()) {
            // Only true flags under the TEA_Affinity| prefix are considered, and the skill id is
            // the text after the last '|'.
            if (key.startsWith("TEA_Affinity|") && p.getPersistentData().getBoolean(key)) {
                ResourceLocation id = ResourceLocation.tryParse(key.substring(key.lastIndexOf('|') + 1));
                SkillCatalog.Entry entry = id == null ? null : SkillCatalog.find(id);
                // Only affinities for known skills without mastery are ignored.
                if (entry != null && entry.skill().getMaxMastery() <= 0) continue;
                // Unparseable ids and skills not found in the catalog both count as an advantage.
                return true;
            }
        }
        return false;
    }

    public static LoadoutState.Gift snapshot(ServerPlayer p) {
        CompoundTag tag = p.getPersistentData();
        // The used flag outranks eligibility: 2 if used, else 1 if eligible, else 0. Missing tags
        // read as false, 0 or empty.
        return new LoadoutState.Gift(tag.getBoolean("TEA_MasteryGiftUsed") ? 2 : eligible(p) ? 1 : 0, tag.getLong("TEA_CharacterEpoch"), tag.getString("TEA_MasteryGiftSkill"));
    }

    public static boolean redeem(ServerPlayer p, String skill, String review) {
        ResourceLocation id = ResourceLocation.tryParse(skill);
        if (id == null) return false;
        SkillStorage storage = SkillAPI.getSkillsFrom(p);
        ManasSkillInstance i = storage.getSkill(id).orElse(null);
        if (i == null) return false;
        long epoch = p.getPersistentData().getLong("TEA_CharacterEpoch");
        double before = i.getMastery();
        // The client's review must equal the one computed from the current epoch and mastery, so a
        // claim made against a stale view fails.
        if (!MasteryGiftRules.review(epoch, before).equals(review)) return false;
        // Passes live mastery getter and setter, plus an action that adds the points still missing
        // up to max mastery; the actual grant rules sit in MasteryGiftRules.
        boolean ok = MasteryGiftRules.redeem(p.getPersistentData(), epoch, skill, before, i.getMaxMastery(), i.isTemporarySkill(),
            eligible(p), i.canInteractSkill(p) && !i.isMastered(p), i::getMastery, i::setMastery, () -> i.addMasteryPoint(p, i.getMaxMastery() - before));
        // Marked dirty whether or not the claim succeeded.
        i.markDirty(); storage.markDirty();
        // Only a successful claim pushes refreshed shop data.
        if (ok) ShopNetwork.refresh(p);
        return ok;
    }

    private MasteryGift() {}
}
