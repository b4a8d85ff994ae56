/*
 * Holds fixed rules for the skills a mob can get through the shop and how some of them behave. It
 * holds the tag keys for purchased and automatic skills, and tier ranks for the regeneration and
 * strength lines. It also maps between regeneration tiers and effect amplifiers and keeps an
 * allow-list tying each skill id to the exact class that implements it.
 */
package com.pribefen.tensuraevolution.core;

public final class MobSkillRules {
    public static final String PURCHASED = "TEA_MobPurchased";
    public static final String AUTO = "TEA_MobAuto";
    private static final String ROOT = "io.github.manasmods.tensura.ability.skill.";

    private MobSkillRules() {
    }

    /**
     * Tiers rank 1 to 4 from lowest to highest; 0 means the id is not a regeneration skill.
     */
    public static int regenerationRank(String id) {
        return switch (id) {
            case "tensura:self_regeneration" -> 1;
            case "tensura:speed_regeneration" -> 2;
            case "tensura:ultraspeed_regeneration" -> 3;
            case "tensura:infinite_regeneration" -> 4;
            default -> 0;
        };
    }

    public static int regenerationAmplifier(String id, boolean mastered,
                                             int self, int masteredSelf) {
        return switch (regenerationRank(id)) {
            // Only the lowest tier takes its level from the caller. Example: self 2 with mastered
            // false gives amplifier 1, and a level of 0 or less clamps to 0. Ids outside the
            // regeneration line return -1.
            case 1 -> Math.max(0, (mastered ? masteredSelf : self) - 1);
            case 2 -> mastered ? 9 : 4;
            case 3 -> mastered ? 24 : 11;
            case 4 -> mastered ? 54 : 26;
            default -> -1;
        };
    }

    /** Maps a regeneration amplifier back to the regeneration tier that produces it. */
    public static String regenerationForAmplifier(String source, int amplifier) {
        if (regenerationRank(source) == 0) return source;
        // Inverts the fixed amplifiers of tiers 2 to 4: source self_regeneration with amplifier 9
        // yields speed_regeneration. Any other amplifier, including tier 1's caller-chosen ones,
        // returns the source unchanged, as does a non-regeneration source.
        return switch (amplifier) {
            case 4, 9 -> "tensura:speed_regeneration";
            case 11, 24 -> "tensura:ultraspeed_regeneration";
            case 26, 54 -> "tensura:infinite_regeneration";
            default -> source;
        };
    }

    public static boolean contact(String id) {
        return "tensura:poison".equals(id) || "tensura:paralysis".equals(id)
                || "tensura:corrosion".equals(id);
    }

    public static int attackBuffRank(String id) {
        return switch (id) {
            case "tensura:strength" -> 1;
            case "tensura:steel_strength" -> 2;
            default -> 0;
        };
    }

    public static boolean audited(String id, String implementation) {
        if (id == null || implementation == null) return false;
        // Ids accepted by MobAbilityRules skip the namespace and class checks below.
        if (MobAbilityRules.audited(id, implementation)) return true;
        if (!id.startsWith("tensura:")) return false;
        // Any top-level class in the resist package passes; a name with $, as nested or anonymous
        // classes have, does not.
        if (implementation.startsWith(ROOT + "resist.") && !implementation.contains("$")) {
            return true;
        }
        // Everything else needs an exact id-to-class match, so the same id backed by another class
        // is refused; speed_regeneration alone accepts two classes.
        return switch (id) {
            case "tensura:self_regeneration" ->
                    implementation.equals(ROOT + "common.SelfRegenerationSkill");
            case "tensura:speed_regeneration" ->
                    implementation.equals(ROOT + "extra.SpeedRegenerationSkill")
                    || implementation.equals(
                    "com.pribefen.tensuraevolution.skill.SpeedRegenerationSkill");
            case "tensura:ultraspeed_regeneration" ->
                    implementation.equals(ROOT + "extra.UltraspeedRegenerationSkill");
            case "tensura:infinite_regeneration" ->
                    implementation.equals(ROOT + "extra.InfiniteRegenerationSkill");
            case "tensura:strength" -> implementation.equals(ROOT + "common.StrengthSkill");
            case "tensura:steel_strength" ->
                    implementation.equals(ROOT + "extra.SteelStrengthSkill");
            case "tensura:strengthen_body" ->
                    implementation.equals(ROOT + "extra.StrengthenBodySkill");
            case "tensura:poison" -> implementation.equals(ROOT + "common.PoisonSkill");
            case "tensura:paralysis" -> implementation.equals(ROOT + "common.ParalysisSkill");
            case "tensura:corrosion" -> implementation.equals(ROOT + "common.CorrosionSkill");
            default -> false;
        };
    }
}
