/*
 * Records every player and server value that the shop's quotes are computed from: catalog, points,
 * starter choice, configured policy, learned skills with mastery, race and intrinsic skills, max
 * EP, reset state, affinity flags, copy analyses, spirit levels and truly-unique owners.
 * ShopNetwork compares a fresh capture with the one its quote job was built from, using record
 * equality, and rebuilds all quotes only when some component differs. Collections are stored as
 * immutable copies and the compound tag is copied, so a snapshot's equality reflects the moment of
 * capture.
 */
package com.pribefen.tensuraevolution.network;

import com.pribefen.tensuraevolution.core.CharacterReset;
import com.pribefen.tensuraevolution.core.MoreUtilsShopPolicy;
import com.pribefen.tensuraevolution.core.ProgressionData;
import com.pribefen.tensuraevolution.core.ReleaseConfig;
import com.pribefen.tensuraevolution.core.ShopAcquisition;
import com.pribefen.tensuraevolution.core.SkillCatalog;
import com.pribefen.tensuraevolution.core.SkillPointSystem;
import com.pribefen.tensuraevolution.core.SkillsConfig;
import com.pribefen.tensuraevolution.core.TrulyUniqueShop;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.spirit.ISpiritWielder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

record ShopQuoteInputs(List<SkillCatalog.Entry> catalog, int points, boolean starterChosen,
                               String starterId, List<?> policy,
                               Map<ResourceLocation, ShopQuoteInputs.Knowledge> skills, ResourceLocation race,
                               List<ResourceLocation> intrinsicSkills, double ep, boolean resetting,
                               Set<String> affinities, CompoundTag analyses, List<Integer> spirits,
                               boolean trulyUnique,
                               Map<ResourceLocation, TrulyUniqueShop.Ownership> owners) {
    /**
     * Per learned skill; mastery is truncated to an int before comparison.
     */
    record Knowledge(boolean owned, boolean mastered, int mastery, int maximum) {
    }

    static ShopQuoteInputs capture(ServerPlayer player) {
        List<SkillCatalog.Entry> catalog = SkillCatalog.all();
        HashMap<ResourceLocation, Knowledge> skills = new HashMap<>();
        // Keyed by skill id, so a second instance with the same id overwrites the first.
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            skills.put(instance.getSkillId(), new Knowledge(ShopAcquisition.owned(instance), instance.isMastered(player),
                    (int) instance.getMastery(), instance.getSkill().getMaxMastery()));
        }
        // A player without a race gets a null race id and an empty intrinsic list.
        ManasRaceInstance race = RaceAPI.getRaceFrom(player).getRace().orElse(null);
        ArrayList<ResourceLocation> intrinsic = new ArrayList<>();
        if (race != null) {
            for (ManasSkill skill : race.getIntrinsicSkills(player)) {
                if (skill != null && skill.getRegistryName() != null) {
                    intrinsic.add(skill.getRegistryName());
                }
            }
        }
        // Sorting makes equality independent of the order the race returns its skills.
        intrinsic.sort(Comparator.naturalOrder());
        CompoundTag data = player.getPersistentData();
        HashSet<String> affinities = new HashSet<>();
        for (String key : data.getAllKeys()) {
            // Only keys with this prefix whose boolean value is true count; false flags are left
            // out.
            if (key.startsWith("TEA_Affinity|") && data.getBoolean(key)) {
                affinities.add(key);
            }
        }
        ArrayList<Integer> spirits = new ArrayList<>();
        ISpiritWielder spiritStorage = TensuraStorages.getSpiritFrom(player);
        // One level per common element in that element order; the list stays empty when no spirit
        // storage exists.
        if (spiritStorage != null) {
            for (Element element : Element.getCommonElemental()) {
                spirits.add(spiritStorage.getSpiritLevelId(element));
            }
        }
        HashMap<ResourceLocation, TrulyUniqueShop.Ownership> owners = new HashMap<>();
        boolean trulyUnique = TrulyUniqueShop.enabled(player.getServer());
        // Owners are gathered only in truly-unique mode and only for UNIQUE category entries;
        // entries whose owner id is null are left out.
        if (trulyUnique) {
            for (SkillCatalog.Entry entry : catalog) {
                if (!entry.category().equals("UNIQUE")) {
                    continue;
                }
                TrulyUniqueShop.Ownership owner = TrulyUniqueShop.owner(player, entry.skill());
                if (owner.id() != null) {
                    owners.put(entry.id(), owner);
                }
            }
        }
        return new ShopQuoteInputs(catalog, ProgressionData.getSkillPoints(player),
                ProgressionData.hasChosenStarterUnique(player), ProgressionData.getStarterUniqueId(player),
                quotePolicy(), Map.copyOf(skills), race == null ? null : race.getRaceId(), List.copyOf(intrinsic),
                SkillPointSystem.getMaxEP(player), CharacterReset.pending(player), Set.copyOf(affinities),
                data.getCompound("TEA_CopyAnalyses").copy(), List.copyOf(spirits), trulyUnique, Map.copyOf(owners));
    }

    /**
     * Bundles the relevant config values into one list so that changing any of them makes a new
     * capture unequal and forces a full requote; the config lists are copied so their contents at
     * capture time are compared.
     */
    private static List<?> quotePolicy() {
        return List.<Object>of(ReleaseConfig.RESTRICTIONS.get(),
                ReleaseConfig.RACE_RESTRICTIONS.get(),
                ReleaseConfig.PREREQUISITES.get(),
                ReleaseConfig.MASTERY_REQUIREMENTS.get(),
                ReleaseConfig.STARTER_UNIQUE.get(),
                ReleaseConfig.AFFINITY_DISCOUNTS.get(),
                ReleaseConfig.RACIAL_DISCOUNT.get(),
                ReleaseConfig.PRICE_MULTIPLIER.get(),
                List.copyOf(ReleaseConfig.DISABLED_SHOP_CATEGORIES.get()),
                List.copyOf(SkillsConfig.value(SkillsConfig.PRICES)),
                List.copyOf(SkillsConfig.value(SkillsConfig.REQUIREMENTS)),
                List.copyOf(SkillsConfig.value(SkillsConfig.SHOP_BLACKLIST)),
                MoreUtilsShopPolicy.snapshot());
    }
}
