/*
 * Holds the rules for copied echo skills. It names the tag keys and decides which skills can copy
 * and which cannot be copied, using exact ids plus substring matches. It also gives the numbers
 * for capacity, duration, power, cost and theft timing, each of which depends on mastery.
 */
package com.pribefen.tensuraevolution.core;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class CopyRules {
    public static final String ECHO = "TEA_Echo", EXPIRES = "TEA_EchoExpires", MODE = "TEA_EchoMode", SOURCE = "TEA_EchoSource",
            POWER = "TEA_EchoPower", COST = "TEA_EchoCost", OWNER = "TEA_EchoOwner";
    public static final Set<String> SOURCES = Set.of("tensura:pride", "tensura:predator", "tensura:gluttony", "tensura:usurper",
            "tensura:creator", "tensura:degenerate", "tensura:great_sage", "tensura:analyst", "tensura:seeker", "tensura:starved",
            "tensura:gourmet", "tensura:drain", "stextras:imitator", "traddon:total_reflection",
            "tno_tensura_extras:all_rounder", "tensuramoreskills:i_want_to_be_just_like_you",
            "foxablazeultimate:ciel", "foxablazeultimate:raphael", "foxablazeultimate:beelzebub",
            "foxablazeultimate:shub_niggurath", "foxablazeultimate:yog_sothoth", "tennogamenolife:reisen",
            "trmysticism:hidden_ruler", "tensuramoreskills:ronova",
            "tensuramoreskills:kronairos_lord_of_the_endless", "trnightmare:stealer");
    private static final List<String> FORBIDDEN = List.of("copy", "steal", "plunder", "predat", "glutton", "usurper", "creator",
            "creation", "degenerate", "absorb", "harvest", "evolution", "growth", "experience", "ep_gain", "skill_points",
            "mastery", "researcher", "great_sage", "analyst", "seeker", "chosen_one", "gourmet", "starved", "drain",
            "ciel", "raphael", "beelzeb", "shub_niggurath", "yog_sothoth", "imitator", "reflection", "all_rounder",
            "just_like_you", "anti_skill", "survivor", "resurrection", "cook", "chef", "tuner", "craftsman", "researcher",
            "rewind", "time_travel");
    private static final List<String> UNSAFE_MODES = List.of("copy", "rob", "takeover", "creation", "predation", "analysis",
            "appraisal", "stomach", "storage", "receive", "provide", "synthes", "separate", "mimic", "solar_surface", "impenetrable",
            "quicksand", "oxygen", "blood_control", "blood", "armor", "phase", "aura", "evolution", "transform", "summon", "clone", "craft", "refine", "enchant", "gui");
    /**
     * A skill is a source if its full id is listed, or if its lowercased path contains one of the
     * fragments. For example, a path of skill_copy_plus matches through skill_copy.
     */
    public static boolean source(ResourceLocation id) { if (id == null) return false; String p = id.getPath().toLowerCase(Locale.ROOT); return SOURCES.contains(id.toString()) || List.of("predator", "plunder", "skill_steal", "skillsteal", "skill_copy", "skillcopy", "skill_absorb", "skillabsorb", "duplicate_skill").stream().anyMatch(p::contains); }
    /**
     * Standard sources are those outside the fixed base set named here, so all twelve tensura base
     * sources return false.
     */
    public static boolean standard(ResourceLocation id) { return source(id) && !Set.of("tensura:pride", "tensura:predator", "tensura:gluttony", "tensura:usurper", "tensura:creator", "tensura:degenerate", "tensura:great_sage", "tensura:analyst", "tensura:seeker", "tensura:starved", "tensura:gourmet", "tensura:drain").contains(id.toString()); }
    /**
     * A null id is treated as forbidden. Every source is also forbidden, so a copying skill can
     * never itself be copied.
     */
    public static boolean forbidden(ResourceLocation id) { if (id == null) return true; String path = id.getPath().toLowerCase(Locale.ROOT); return source(id) || FORBIDDEN.stream().anyMatch(path::contains); }
    /**
     * In Java, && binds before ||. So a UNIQUE skill needs mastery, an ULTIMATE one needs mastery
     * and closed, and the six listed categories always pass.
     */
    public static boolean category(String category, boolean mastered, boolean closed) { return Set.of("COMMON", "EXTRA", "INTRINSIC", "MAGIC", "ASPECTUAL_MAGIC", "BATTLEWILL").contains(category) || "UNIQUE".equals(category) && mastered || "ULTIMATE".equals(category) && mastered && closed; }
    /**
     * Null or blank modes are rejected. Matching is by substring, so blood_lance is rejected
     * because it contains blood.
     */
    public static boolean mode(String mode) { String id = mode == null ? "" : mode.toLowerCase(Locale.ROOT); return !id.isBlank() && UNSAFE_MODES.stream().noneMatch(id::contains); }
    public static int capacity(boolean mastery) { return mastery ? 3 : 1; }
    public static int duration(boolean mastery) { return mastery ? 180 : 90; }
    public static double power(boolean mastery) { return mastery ? 0.85 : 0.70; }
    public static double cost(boolean mastery) { return mastery ? 1.25 : 1.50; }
    /**
     * The comparison is strict, so an echo whose expiry equals now is already dead.
     */
    public static boolean live(long now, long expires) { return expires > now; }
    /**
     * Takes 90 percent, rounded down, with both the base and the result kept at 1 or more. The
     * long cast stops base * 90 from overflowing an int. For example, 10 gives 9, and both 1 and 0
     * give 1.
     */
    public static int analyzedCost(int base) { return Math.max(1, (int) ((long) Math.max(1, base) * 90 / 100)); }
    public static int theftDuration(boolean mastery) { return mastery ? 15 : 10; }
    public static int theftCooldown(boolean mastery) { return mastery ? 120 : 180; }
    private CopyRules() {}
}
