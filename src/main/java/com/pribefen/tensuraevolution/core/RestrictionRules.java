/*
 * Decides whether a skill id is restricted by checking exemptions first and then the restriction
 * sources, in a fixed order. The exemptions are the copy source, the config toggle, drain and an
 * advanced acquisition path. The restriction sources are the balance database, the exact id set
 * and finally substring matches on the path.
 */
package com.pribefen.tensuraevolution.core;

import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** 本地限制清單：快速獨有技、技能複製/盜取與吞噬相關技能。 */
public final class RestrictionRules {
    private RestrictionRules() {
    }

    /**
     * Holds full namespace:path ids in lowercase, matched against the lowercased id string.
     */
    private static final Set<String> EXACT = Set.of(
            "tensura:predator", "tensura:pride", "tensura:usurper",
            "tensura:gluttony", "tensura:degenerate", "tensura:great_sage", "tensura:chosen_one",
            "tensura:starved", "tensura:gourmet", "tensura:seeker", "tensura:analyst", "tensura:creator",
            "tensura:unyielding",
            "tensura:drain",
            "tensuramoreskills:satella", "tensuramoreskills:witch_of_envy_satella",
            "foxablazeultimate:ciel", "foxablazeultimate:raphael", "foxablazeultimate:beelzebub",
            "foxablazeultimate:shub_niggurath", "foxablazeultimate:yog_sothoth",
            "tennogamenolife:reisen",
            "tno_tensura_extras:all_rounder", "traddon:total_reflection", "trmysticism:hidden_ruler",
            "stextras:imitator", "tensuramoreskills:ronova", "tensuramoreskills:kronairos_lord_of_the_endless",
            "tensuramoreskills:i_want_to_be_just_like_you");

    public static boolean isRestricted(ResourceLocation id) {
        // 複製來源的技能永不受限制。
        if (CopyRules.source(id)) return false;
        if (!ReleaseConfig.RESTRICTIONS.get()) return false;
        // This check runs after the toggle, so drain is unrestricted even though it appears in
        // EXACT.
        if (id.toString().equals("tensura:drain")) return false;
        // 具備進階取得路線的技能不受限制。
        if (PrerequisiteRules.hasAdvancedAcquisitionPath(id)) return false;
        if (SkillBalanceDatabase.isRestricted(id)) return true;
        String key = id.toString().toLowerCase(java.util.Locale.ROOT);
        if (EXACT.contains(key)) return true;
        // Only the path is scanned, so any namespace matches; for example,
        // othermod:skill_copy_plus is restricted by its skill_copy fragment.
        String path = id.getPath().toLowerCase(java.util.Locale.ROOT);
        return path.contains("predator") || path.contains("plunder")
                || path.contains("skill_steal") || path.contains("skillsteal")
                || path.contains("skill_copy") || path.contains("skillcopy")
                || path.contains("skill_absorb") || path.contains("skillabsorb")
                || path.contains("duplicate_skill");
    }
}
