/*
 * Stores player progression as TEA_-prefixed keys in the player's persistent CompoundTag, with
 * static getters and setters that clamp counts at zero on write and, for the EP reward count, on
 * read too. Skill point changes go through ProgressionConfig.skillPointBalance, and the
 * starting-budget methods keep the balance and the recorded starting grant in step. Race
 * affinities and adaptations are boolean flags under composite keys, found by scanning every key
 * with a prefix. copy moves this whole set from one tag to another and hands the journal keys to
 * ProgressionJournal.
 */
package com.pribefen.tensuraevolution.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;

/** Player progression data persisted on the player. */
public final class ProgressionData {
    /**
     * The shared prefix keeps these keys apart from other persistent data, and the prefix scans
     * below rely on it.
     */
    private static final String PREFIX = "TEA_";
    private static final String SP = PREFIX + "SkillPoints";
    private static final String STARTING_SP_GRANTED = PREFIX + "StartingSkillPointsGranted";
    private static final String MILESTONE = PREFIX + "HighestMilestone";
    private static final String EP_REWARD_COUNT = PREFIX + "EpRewardCount";
    private static final String INITIALIZED = PREFIX + "Initialized";
    private static final String STARTER_UNIQUE_CHOSEN = PREFIX + "StarterUniqueChosen";
    private static final String STARTER_UNIQUE_ID = PREFIX + "StarterUniqueId";
    /**
     * Affinity keys take the form TEA_Affinity|<race>|<skill>; the pipe after the race id is what
     * getAffinityRaceIds splits on.
     */
    private static final String AFFINITY = PREFIX + "Affinity|";
    /**
     * Adaptation keys take the form TEA_Adapt|<skill>, one boolean flag per skill.
     */
    private static final String ADAPTATION = PREFIX + "Adapt|";

    private ProgressionData() {
    }

    private static CompoundTag data(Player player) {
        return player.getPersistentData();
    }

    /**
     * A missing key reads as 0, so a player with no stored balance has no points.
     */
    public static int getSkillPoints(Player player) {
        return data(player).getInt(SP);
    }

    /**
     * Negative values are stored as 0, so a request to set -5 leaves a balance of 0.
     */
    public static void setSkillPoints(Player player, int value) {
        data(player).putInt(SP, Math.max(0, value));
    }

    public static void addSkillPoints(Player player, int value) {
        // The new balance comes from ProgressionConfig.skillPointBalance applied to the current
        // value and the delta, and the setter then clamps it at zero.
        setSkillPoints(player, ProgressionConfig.skillPointBalance(getSkillPoints(player), value));
    }

    public static boolean spendSkillPoints(Player player, int value) {
        // A negative amount is refused because addSkillPoints(-value) would then credit points; a
        // short balance is refused too, so a balance of 3 and a cost of 5 return false with
        // nothing changed.
        if (value < 0 || getSkillPoints(player) < value) {
            return false;
        }
        addSkillPoints(player, -value);
        return true;
    }

    public static long getHighestMilestone(Player player) {
        return data(player).getLong(MILESTONE);
    }

    public static void setHighestMilestone(Player player, long value) {
        data(player).putLong(MILESTONE, value);
    }

    public static int getEpRewardCount(Player player) {
        // Clamps on read as well as on write, so a negative value already in the tag still reads
        // as 0.
        return Math.max(0, data(player).getInt(EP_REWARD_COUNT));
    }

    public static void setEpRewardCount(Player player, int value) {
        data(player).putInt(EP_REWARD_COUNT, Math.max(0, value));
    }

    public static boolean isInitialized(Player player) {
        return data(player).getBoolean(INITIALIZED);
    }

    public static void setInitialized(Player player, boolean value) {
        data(player).putBoolean(INITIALIZED, value);
    }

    public static void resetStartingBudget(Player player) {
        resetStartingBudget(data(player));
    }

    /**
     * Drops the status-curve key and sets the balance to the release starting value. It records
     * the larger of the two configured starting amounts as granted, so a later
     * upgradeStartingBudget finds nothing missing and adds 0.
     */
    static void resetStartingBudget(CompoundTag tag) {
        tag.remove(PREFIX + "SP_StatusCurve_v1");
        tag.putInt(SP, ReleaseConfig.STARTING_SP.get());
        tag.putInt(STARTING_SP_GRANTED, Math.max(
                ProgressionConfig.STARTING_SKILL_POINTS,
                ReleaseConfig.STARTING_SP.get()));
    }

    public static int upgradeStartingBudget(Player player) {
        return upgradeStartingBudget(data(player));
    }

    /** Tops up an initialized player's starting grant to 20 SP and returns the amount added. */
    static int upgradeStartingBudget(CompoundTag tag) {
        // Players not yet initialized are left untouched and get 0.
        if (!tag.getBoolean(INITIALIZED)) {
            return 0;
        }
        // An absent or non-int grant record is read as the legacy starting amount; a negative
        // stored grant counts as 0.
        int credited = tag.contains(STARTING_SP_GRANTED, Tag.TAG_INT)
                ? Math.max(0, tag.getInt(STARTING_SP_GRANTED))
                : ProgressionConfig.LEGACY_STARTING_SKILL_POINTS;
        // For example, a credited 10 against a target of 20 gives 10 missing; a credit at or above
        // the target gives 0.
        int missing = Math.max(0, ProgressionConfig.STARTING_SKILL_POINTS - credited);
        int before = Math.max(0, tag.getInt(SP));
        // The current balance is clamped at zero before the top-up so a corrupt negative value is
        // not carried forward.
        int after = ProgressionConfig.skillPointBalance(before, missing);
        tag.putInt(SP, after);
        // Recording the target as granted makes a second call find nothing missing and return 0.
        tag.putInt(STARTING_SP_GRANTED, Math.max(credited, ProgressionConfig.STARTING_SKILL_POINTS));
        // Returns the real change in balance, which can differ from missing if skillPointBalance
        // limits the result.
        return after - before;
    }

    public static boolean hasChosenStarterUnique(Player player) {
        return data(player).getBoolean(STARTER_UNIQUE_CHOSEN);
    }

    public static String getStarterUniqueId(Player player) {
        return data(player).getString(STARTER_UNIQUE_ID);
    }

    /**
     * With available true the choice flag is cleared and the stored id emptied so a starter can be
     * picked again; with false the flag is set and any stored id is kept.
     */
    public static void starterPass(Player player, boolean available) {
        data(player).putBoolean(STARTER_UNIQUE_CHOSEN, !available);
        if (available) {
            data(player).putString(STARTER_UNIQUE_ID, "");
        }
    }

    public static void setStarterUnique(Player player, String skillId) {
        data(player).putBoolean(STARTER_UNIQUE_CHOSEN, true);
        // A null id is stored as an empty string, which getStarterUniqueId then returns.
        data(player).putString(STARTER_UNIQUE_ID, skillId == null ? "" : skillId);
    }

    private static String affinityPrefix(String raceId) {
        return AFFINITY + raceId + "|";
    }

    private static String affinityKey(String raceId, String skillId) {
        return affinityPrefix(raceId) + skillId;
    }

    private static String adaptationKey(String skillId) {
        return ADAPTATION + skillId;
    }

    /** Intentionally does nothing. */
    public static void clearRaceAffinity(Player player, String raceId) {
    }

    public static void addRaceAffinity(Player player, String raceId, String skillId) {
        data(player).putBoolean(affinityKey(raceId, skillId), true);
    }

    /**
     * Each race that has granted affinity for this skill adds one stage; keys are matched by the
     * trailing |skill and flags set to false are not counted.
     */
    public static int getRacialAffinityStages(Player player, String skillId) {
        int stages = 0;
        String suffix = "|" + skillId;
        for (String key : data(player).getAllKeys()) {
            if (key.startsWith(AFFINITY) && key.endsWith(suffix) && data(player).getBoolean(key)) {
                stages++;
            }
        }
        return stages;
    }

    /**
     * A TreeSet gives the race ids sorted and without repeats, even when one race has affinity
     * keys for several skills.
     */
    public static List<String> getAffinityRaceIds(Player player) {
        Set<String> races = new TreeSet<>();
        for (String key : data(player).getAllKeys()) {
            if (!key.startsWith(AFFINITY)) {
                continue;
            }
            // Finds the pipe that ends the race id; for TEA_Affinity|slime|x:y it yields slime.
            int split = key.indexOf('|', AFFINITY.length());
            // Skips keys with no second pipe (split is -1) and keys with an empty race id.
            if (split > AFFINITY.length()) {
                races.add(key.substring(AFFINITY.length(), split));
            }
        }
        return new ArrayList<>(races);
    }

    public static boolean hasAdaptation(Player player, String skillId) {
        return data(player).getBoolean(adaptationKey(skillId));
    }

    /**
     * Counts only flags set to true, so adaptations cleared by clearAdaptations are not counted
     * even though their keys remain.
     */
    public static int getAdaptationCount(Player player) {
        int count = 0;
        for (String key : data(player).getAllKeys()) {
            if (key.startsWith(ADAPTATION) && data(player).getBoolean(key)) {
                count++;
            }
        }
        return count;
    }

    public static void addAdaptation(Player player, String skillId) {
        data(player).putBoolean(adaptationKey(skillId), true);
    }

    public static void clearAdaptations(Player player) {
        // Iterates over a copied list of keys so that the writes to the tag below do not run
        // against its live key view.
        List<String> keys = new ArrayList<>(data(player).getAllKeys());
        for (String key : keys) {
            if (key.startsWith(ADAPTATION)) {
                // Flags are set to false rather than removed, which hasAdaptation and
                // getAdaptationCount both read as absent.
                data(player).putBoolean(key, false);
            }
        }
    }

    public static void copy(Player from, Player to) {
        copy(data(from), data(to));
    }

    /**
     * Makes the target's progression match the source. The journal keys are copied first, then
     * each compound is deep-copied so the two tags do not share mutable children. Optional keys
     * missing from the source are removed from the target so no stale value survives.
     */
    static void copy(CompoundTag source, CompoundTag target) {
        ProgressionJournal.copy(source, target);
        target.putInt(SP, source.getInt(SP));
        for (String key : List.of("TEA_CopyAnalyses", "TEA_CopyCooldowns", "TEA_AnalyzedPrey")) {
            if (source.contains(key, Tag.TAG_COMPOUND)) {
                target.put(key, source.getCompound(key).copy());
            } else {
                target.remove(key);
            }
        }
        if (source.contains(PREFIX + "SkillPurchases_v1", Tag.TAG_COMPOUND)) {
            target.put(PREFIX + "SkillPurchases_v1",
                    source.getCompound(PREFIX + "SkillPurchases_v1").copy());
        } else {
            target.remove(PREFIX + "SkillPurchases_v1");
        }
        if (source.contains(PREFIX + "SP_StatusCurve_v1", Tag.TAG_LONG)) {
            target.putLong(PREFIX + "SP_StatusCurve_v1",
                    source.getLong(PREFIX + "SP_StatusCurve_v1"));
        } else {
            target.remove(PREFIX + "SP_StatusCurve_v1");
        }
        // Scalars are copied unconditionally; a value absent in the source is written as 0, false
        // or an empty string.
        target.putLong(PREFIX + "CharacterEpoch", source.getLong(PREFIX + "CharacterEpoch"));
        target.putBoolean(PREFIX + "CharacterResetPending",
                source.getBoolean(PREFIX + "CharacterResetPending"));
        target.putBoolean(PREFIX + "MasteryGiftUsed",
                source.getBoolean(PREFIX + "MasteryGiftUsed"));
        target.putString(PREFIX + "MasteryGiftSkill",
                source.getString(PREFIX + "MasteryGiftSkill"));
        if (source.contains(STARTING_SP_GRANTED, Tag.TAG_INT)) {
            target.putInt(STARTING_SP_GRANTED, source.getInt(STARTING_SP_GRANTED));
        } else {
            target.remove(STARTING_SP_GRANTED);
        }
        target.putLong(MILESTONE, source.getLong(MILESTONE));
        target.putInt(EP_REWARD_COUNT, source.getInt(EP_REWARD_COUNT));
        target.putBoolean(INITIALIZED, source.getBoolean(INITIALIZED));
        target.putBoolean(STARTER_UNIQUE_CHOSEN, source.getBoolean(STARTER_UNIQUE_CHOSEN));
        target.putString(STARTER_UNIQUE_ID, source.getString(STARTER_UNIQUE_ID));
        // Only keys present in the source are written; any other affinity or adaptation keys
        // already on the target are left as they were.
        for (String key : source.getAllKeys()) {
            if (key.startsWith(AFFINITY) || key.startsWith(ADAPTATION)) {
                target.putBoolean(key, source.getBoolean(key));
            }
        }
    }

}
