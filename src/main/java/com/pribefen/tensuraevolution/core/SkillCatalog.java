/*
 * Builds the list of registered skills, each with a category and a point cost, and works out those
 * costs. all() walks the skill registry, drops ids that NightmareContentRules marks internal,
 * labels each skill with categoryOf and prices it with costOf. It then caches the sorted,
 * unmodifiable list until invalidate() clears it. find() prices a single id without the cache. The
 * private costOf tries sources in a fixed order, from exact id tables through SkillBalanceDatabase
 * to keyword heuristics, and applyAddonFloor raises costs for the listed addon namespaces.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.ability.magic.summon.SummoningMagic;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

public final class SkillCatalog {
    /**
     * Null means not built yet or invalidated. all() reads the field once into a local, so a
     * concurrent invalidate cannot make it return null. Concurrent first calls may each build a
     * list, and the last store wins.
     */
    private static volatile List<Entry> cached;

    private SkillCatalog() {}

    /**
     * The next all() reads the registry again and recomputes every entry's cost.
     */
    public static void invalidate() {
        cached = null;
    }

    /**
     * One catalog row: category is the categoryOf label, and cost is the costOf result computed
     * when the row was built.
     */
    public record Entry(ManasSkill skill, ResourceLocation id, String category, int cost) {
    }

    public static List<Entry> all() {
        List<Entry> existing = cached;
        if (existing != null) {
            return existing;
        }

        List<Entry> result = new ArrayList<>();
        for (ManasSkill skill : SkillAPI.getSkillRegistry()) {
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(skill);
            // Skips skills for which the registry returns no id, and ids kept out of the catalog
            // as internal.
            if (id == null || NightmareContentRules.internal(id)) {
                continue;
            }

            String category = categoryOf(skill);
            result.add(new Entry(skill, id, category, costOf(skill, category)));
        }
        // Sorting by the full id string gives a stable order whatever order the registry iterates
        // in, e.g. "a:z" comes before "b:a".
        result.sort(Comparator.comparing(e -> e.id().toString()));
        // The unmodifiable copy is what gets cached and handed to every caller, so no caller can
        // change the list the others see.
        List<Entry> built = List.copyOf(result);
        cached = built;
        return built;
    }

    /**
     * Bypasses the cache and the internal-id filter, and computes cost fresh each time. Returns
     * null for an id that is not registered. A legacy alias gives the entry of its registered id.
     */
    public static Entry find(ResourceLocation id) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        if (skill == null) {
            return null;
        }

        String category = categoryOf(skill);
        return new Entry(skill, SkillAPI.getSkillRegistry().getId(skill), category, costOf(skill, category));
    }

    /**
     * Magic and battlewill types are tested before the generic Skill type, so a skill that matches
     * several types gets the first label. Other Skill instances get the name of their type
     * constant, which costOf matches against labels such as UNIQUE.
     */
    public static String categoryOf(ManasSkill skill) {
        if (skill instanceof AspectualMagic) return "ASPECTUAL_MAGIC";
        if (skill instanceof SpiritualMagic) return "SPIRITUAL_MAGIC";
        if (skill instanceof SummoningMagic) return "SUMMONING_MAGIC";
        if (skill instanceof Battlewill) return "BATTLEWILL";
        if (skill instanceof Skill tensuraSkill) {
            return tensuraSkill.getType().name();
        }
        return "OTHER";
    }

    /**
     * Current-table cost, used by all() and find().
     */
    public static int costOf(ManasSkill skill, String category) {
        return costOf(skill, category, false);
    }

    /**
     * Computes the cost using the legacy balance table.
     */
    public static int legacyCostOf(ManasSkill skill, String category) {
        return costOf(skill, category, true);
    }

    /**
     * The first rule that applies returns: the five fixed ids, the regeneration table, exceptional
     * floors, nullification and resistance keywords, the balance database, the summon table, and
     * then a category heuristic. Only the database and heuristic results go through
     * applyAddonFloor. With no registry name the path is empty, so no path-based table or keyword
     * can match.
     */
    private static int costOf(ManasSkill skill, String category, boolean legacy) {
        ResourceLocation id = skill.getRegistryName();
        String path = id == null ? "" : id.getPath().toLowerCase(Locale.ROOT);
        // These five ids cost 150 outright, ahead of every other rule.
        if (id != null && (id.toString().equals("tensurarpg:fire")
                || id.toString().equals("tensurarpg:water")
                || id.toString().equals("tensurarpg:air")
                || id.toString().equals("tensurarpg:earth")
                || id.toString().equals("tensurarpg:lightning"))) {
            return 150;
        }
        // Exact paths in the tensura namespace. Any other path maps to 0 and falls through.
        if (id != null && "tensura".equals(id.getNamespace())) {
            int regeneration = switch (path) {
                case "self_regeneration" -> 10;
                case "speed_regeneration" -> 25;
                case "ultraspeed_regeneration" -> 60;
                case "infinite_regeneration" -> 120;
                default -> 0;
            };
            if (regeneration > 0) {
                return regeneration;
            }
        }

        // Takes the larger of the exceptional floor and the audited cost, e.g. floor 100 with
        // audit 120 gives 120, and with no audit gives 100. Addon floors are not applied on this
        // path.
        if ((id != null && ExceptionalSkillRules.costFloor(id) > 0)) {
            SkillBalanceDatabase.Balance audited = legacy
                    ? SkillBalanceDatabase.findLegacy(id) : SkillBalanceDatabase.find(id);
            return Math.max(ExceptionalSkillRules.costFloor(id),
                    audited == null ? 0 : audited.cost());
        }

        // Later keyword checks overwrite earlier ones, so the last matching group sets the cost:
        // "magic_nullification" gives 140, and a path containing both "thermal" and "physical"
        // gives 200. Nullification is tested before resistance, so a path containing both words
        // uses this scale.
        if (path.contains("nullification")) {
            int cost = 85;
            if (containsAny(path, "corrosion", "spatial", "thermal", "gravity")) cost = 105;
            if (containsAny(path, "abnormal")) cost = 115;
            if (containsAny(path, "magic", "spiritual")) cost = 140;
            if (containsAny(path, "physical")) cost = 200;
            return cost;
        }
        // Same overwrite order on a lower scale, e.g. "abnormal_condition_resistance" costs 45.
        if (path.contains("resistance")) {
            int cost = 30;
            if (containsAny(path, "corrosion", "spatial", "thermal", "gravity")) cost = 40;
            if (containsAny(path, "abnormal")) cost = 45;
            if (containsAny(path, "magic", "spiritual")) cost = 55;
            if (containsAny(path, "physical")) cost = 75;
            return cost;
        }

        // A database entry beats the summon table and the heuristic, but addon floors can still
        // raise it.
        SkillBalanceDatabase.Balance known = legacy
                ? SkillBalanceDatabase.findLegacy(id) : SkillBalanceDatabase.find(id);
        if (known != null) {
            return applyAddonFloor(id, category, known.cost());
        }

        // Only the listed summon paths get a table price. Other summoning magic falls to the
        // heuristic base of 25.
        if ("SUMMONING_MAGIC".equals(category)) {
            int summon = summonCost(path);
            if (summon > 0) {
                return summon;
            }
        }

        // Heuristic base by category label. Labels not listed, such as OTHER, start at 8.
        int cost = switch (category) {
            case "COMMON" -> 3;
            case "INTRINSIC" -> 4;
            case "EXTRA" -> 6;
            case "UNIQUE" -> 18;
            case "ULTIMATE" -> 80;
            case "BATTLEWILL" -> 6;
            case "ASPECTUAL_MAGIC", "SPIRITUAL_MAGIC" -> 10;
            case "SUMMONING_MAGIC" -> 25;
            default -> 8;
        };

        // Matching is by substring, and each keyword group adds its bonus at most once however
        // many of its words match. For example, "absolute_domination" on an ULTIMATE skill gets 80
        // + 4 = 84.
        if (containsAny(path, "regeneration", "healing", "restore", "recovery")) cost += 3;
        if (containsAny(path, "teleport", "warp", "spatial", "flight", "clone",
                "double", "summon", "transform")) cost += 3;
        if (containsAny(path, "domination", "manipulation", "control", "absolute",
                "universal", "future", "fate")) cost += 4;
        if (containsAny(path, "ep_", "growth", "evolution", "mastery", "harvest")) cost += 5;
        if (containsAny(path, "kill", "death", "revive", "resurrection", "immortal", "invincible")) {
            cost += 6;
        }
        if (containsAny(path, "bypass", "severance", "true_damage")) cost += 4;
        if (containsAny(path, "copy", "steal", "plunder", "absorb", "predator")) cost += 8;

        // Mastery caps below 1 count as 1. A cap of 300 or more adds 2, and 600 or more adds 4 in
        // total. For example, a UNIQUE skill at "predator" with cap 600 gets 18 + 8 + 2 + 2 = 30.
        int maxMastery = Math.max(1, skill.getMaxMastery());
        if (maxMastery >= 300) cost += 2;
        if (maxMastery >= 600) cost += 2;

        // Clamped to 1..260 for ULTIMATE, 1..90 for UNIQUE and 1..50 otherwise; addon floors
        // applied afterwards can lift the cost past these caps.
        int max = "ULTIMATE".equals(category) ? 260 : "UNIQUE".equals(category) ? 90 : 50;
        return applyAddonFloor(id, category, Math.max(1, Math.min(max, cost)));
    }

    /**
     * Exact path prices for summoning magic; 0 means the path is not listed.
     */
    private static int summonCost(String path) {
        return switch (path) {
            case "summon_hound_dog" -> 20;
            case "summon_basilisk" -> 30;
            case "summon_medium_elemental" -> 35;
            case "summon_greater_elemental" -> 60;
            case "summon_daemon" -> 75;
            case "summon_otherworlder" -> 90;
            default -> 0;
        };
    }

    /**
     * Raises the cost of skills from known addons to explicit floors.
     *
     * Nightmares skills get floors by class, path list or category; the other
     * listed addons get floors by category.
     */
    private static int applyAddonFloor(ResourceLocation id, String category, int cost) {
        // Each step raises the cost with Math.max, so a floor never lowers a higher computed
        // price.
        if (id == null) return cost;

        String namespace = id.getNamespace().toLowerCase(Locale.ROOT);
        String path = id.getPath().toLowerCase(Locale.ROOT);

        // Applies the path-specific floor, then exactly one floor from the first matching branch.
        // Class paths are tested before categories, so a god-class path gets 250 in any category.
        // For example, "beast_domination" in EXTRA with cost 10 gets 50 from the specific floor,
        // which beats the EXTRA floor of 25.
        if (isNightmaresNamespace(namespace)) {
            cost = Math.max(cost, nightmareSpecificFloor(path));
            if (isNightmareGodClass(path)) {
                cost = Math.max(cost, 250);
            } else if (isNightmareKingClass(path)) {
                cost = Math.max(cost, 200);
            } else if (isNightmareDragonClass(path)) {
                cost = Math.max(cost, 180);
            } else if ("ULTIMATE".equals(category) || isNightmareUltimatePath(path)) {
                cost = Math.max(cost, 140);
            } else if ("UNIQUE".equals(category) || isNightmareUniquePath(path)) {
                cost = Math.max(cost, 55);
            } else if ("SUMMONING_MAGIC".equals(category)) {
                cost = Math.max(cost, 90);
            } else if ("EXTRA".equals(category)) {
                cost = Math.max(cost, 25);
            } else if ("INTRINSIC".equals(category) || isNightmareIntrinsicPath(path)) {
                cost = Math.max(cost, 20);
            } else if ("COMMON".equals(category)) {
                cost = Math.max(cost, 10);
            } else if ("BATTLEWILL".equals(category)) {
                cost = Math.max(cost, 18);
            } else if ("ASPECTUAL_MAGIC".equals(category)
                    || "SPIRITUAL_MAGIC".equals(category)) {
                cost = Math.max(cost, 25);
            } else {
                cost = Math.max(cost, 20);
            }
        }

        // Category floors for this namespace; categories not listed keep their cost.
        if ("tensuramoreskills".equals(namespace)) {
            if ("ULTIMATE".equals(category)) cost = Math.max(cost, 120);
            if ("UNIQUE".equals(category)) cost = Math.max(cost, 35);
            if ("INTRINSIC".equals(category)) cost = Math.max(cost, 12);
            if ("EXTRA".equals(category)) cost = Math.max(cost, 15);
        }

        // The same category floors, plus 20 for SPIRITUAL_MAGIC.
        if ("mysticism".equals(namespace) || "trmysticism".equals(namespace)) {
            if ("ULTIMATE".equals(category)) cost = Math.max(cost, 120);
            if ("UNIQUE".equals(category)) cost = Math.max(cost, 35);
            if ("INTRINSIC".equals(category)) cost = Math.max(cost, 12);
            if ("EXTRA".equals(category)) cost = Math.max(cost, 15);
            if ("SPIRITUAL_MAGIC".equals(category)) cost = Math.max(cost, 20);
        }

        // The same category floors as the tensuramoreskills block.
        if ("foxablazeultimate".equals(namespace) || "tennogamenolife".equals(namespace)) {
            if ("ULTIMATE".equals(category)) cost = Math.max(cost, 120);
            if ("UNIQUE".equals(category)) cost = Math.max(cost, 35);
            if ("INTRINSIC".equals(category)) cost = Math.max(cost, 12);
            if ("EXTRA".equals(category)) cost = Math.max(cost, 15);
        }

        return cost;
    }

    /**
     * Exact names are tested before the substring rules, so "beast_unification" gets 60 rather
     * than 55. Domination is tested before unification, so a path containing both gets 50. A
     * result of 0 means no specific floor.
     */
    private static int nightmareSpecificFloor(String path) {
        if (path.equals("daemon_army") || path.equals("demon_army")) return 130;
        if (path.equals("deadly_poison")) return 85;
        if (path.equals("death_god")) return 65;
        if (path.equals("assault_mode")) return 45;
        if (path.equals("avalon")) return 45;
        if (path.equals("beast_domination")) return 50;
        if (path.equals("beast_unification")) return 60;
        if (path.equals("aquatic_regeneration")) return 25;
        if (path.equals("godspeed_regeneration")) return 45;
        if (path.equals("auto_battle_mode")) return 40;
        if (path.startsWith("divine_protection")) return 35;
        if (path.contains("domination")) return 50;
        if (path.contains("unification")) return 55;
        return 0;
    }

    /**
     * Matches any namespace containing "nightmare" or starting with "trnight"; the caller has
     * already lower-cased it.
     */
    private static boolean isNightmaresNamespace(String namespace) {
        return namespace.contains("nightmare")
                || namespace.equals("trnightmare")
                || namespace.startsWith("trnight");
    }

    private static boolean isNightmareIntrinsicPath(String path) {
        return switch (path) {
            case "anchor_wave", "apotheosis", "assault_mode", "black_flame_thunder",
                    "calamity_chi_release", "chaos_strikes", "caos_strikes",
                    "dark_chi", "dark_magic_release", "demonic_power",
                    "dream_manipulation", "giant_dance", "goddess_incarnation",
                    "heavy_metal", "lock", "restoration" -> true;
            default -> false;
        };
    }

    private static boolean isNightmareUniquePath(String path) {
        return switch (path) {
            case "acceleration", "arelkos", "babylon", "breaker", "cadence",
                    "carnation", "cessation", "changing_star",
                    "coffin_of_darkness", "cultist", "deadly_poison",
                    "deal_maker", "deluge", "designer", "divide", "domicile",
                    "dominator", "elegy", "elementalist", "ending", "endorse",
                    "freezing_flame", "gift", "glorious", "handler", "hearth",
                    "imaginator", "imitator", "infinity", "inversion",
                    "investigator", "lemegeton", "lord_of_magewolves",
                    "lunatic", "processor", "projection_sorcery", "robotnic",
                    "saint", "scavenger", "sentient_being", "snatch",
                    "soul_shrine", "stasis", "stripes", "sunshine", "tempter",
                    "the_don", "time_traveler", "witchs_envy", "witch_s_envy",
                    "witchs_greed", "witch_s_greed" -> true;
            default -> false;
        };
    }

    private static boolean isNightmareUltimatePath(String path) {
        return switch (path) {
            case "acnologia", "agni", "alternative", "amaterasu", "amatsumara",
                    "artist", "asmodeus", "astarte", "astraea", "astral_light",
                    "azazel", "azrael", "beelzebub", "beelzebuth", "belial",
                    "belphegor", "faust", "gabriel", "galatine", "gilgamesh",
                    "grimoire", "haniel", "hastur", "hestia", "leviathan",
                    "lilith", "little_hive_king_of_living_veins", "livyatan",
                    "lucifer", "mammon", "metatron", "michael", "mood_maker",
                    "necronomicon", "raguel", "raphael", "raziel",
                    "samael", "sandalphon", "sariel", "satanael",
                    "susanoo", "susano_o", "tsukiyomi", "uriel",
                    "yog_sothoth" -> true;
            default -> false;
        };
    }

    /**
     * King-class paths floor at 200. applyAddonFloor tests them after the god class and before the
     * dragons.
     */
    private static boolean isNightmareKingClass(String path) {
        return switch (path) {
            case "abbadon", "abaddon", "astaroth", "cthugha", "cthulhu",
                    "gilgamesh_king", "hamiel", "nyarlathotep", "shub_niggurath",
                    "surya", "tantalus", "true_hero" -> true;
            default -> false;
        };
    }

    private static boolean isNightmareDragonClass(String path) {
        return path.equals("veldora")
                || path.equals("velgaia")
                || path.equals("velgrynd")
                || path.equals("velzard");
    }

    /**
     * Most checks are substring tests, so a path that wraps these fragments in a prefix or suffix
     * still counts as god class.
     */
    private static boolean isNightmareGodClass(String path) {
        return path.contains("akashic_records")
                || path.equals("azathoth")
                || path.contains("nodens")
                || path.contains("tenebrosum")
                || path.contains("yog_sotohort")
                || path.contains("yog_sothoth")
                || path.contains("zehirete");
    }

    /**
     * Plain substring search that returns on the first hit; with no needles it returns false.
     */
    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) return true;
        }
        return false;
    }
}
