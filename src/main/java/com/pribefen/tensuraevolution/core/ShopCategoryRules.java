/*
 * Normalizes category names, validates entries in the disabled_categories config list and tells
 * the shop whether a category, or a skill's category, is disabled.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.magic.Magic;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Category validation for config parsing and the shop. */
public final class ShopCategoryRules {
    public static final String BLOCKED_MESSAGE = "Compras desta categoria desativadas neste servidor.";
    // Category names accepted in the disabled_categories config list.
    private static final Set<String> CATEGORIES = Set.of("resistance", "intrinsic", "common", "extra",
            "unique", "ultimate", "aspectual", "spiritual", "summoning", "misc", "battlewill", "other");

    private ShopCategoryRules() {
    }

    /**
     * Null becomes an empty string; otherwise the name is trimmed, lowercased and stripped of one
     * trailing _magic, so " Spiritual_Magic " becomes spiritual.
     */
    public static String normalize(String category) {
        return category == null ? "" : category.trim().toLowerCase(Locale.ROOT)
                .replaceFirst("_magic$", "");
    }

    /**
     * Takes Object because it serves as the config list's element validator, and it rejects
     * anything that is not a string.
     */
    public static boolean validCategory(Object value) {
        return value instanceof String category && CATEGORIES.contains(normalize(category));
    }

    public static boolean blocked(String category, List<? extends String> disabled) {
        String normalized = normalize(category);
        // Both sides are normalized, so "UNIQUE" in the list blocks unique, and an empty list
        // blocks nothing.
        return disabled.stream().map(ShopCategoryRules::normalize).anyMatch(normalized::equals);
    }

    public static boolean blocked(ManasSkill skill) {
        // A null skill counts as blocked.
        if (skill == null) return true;
        // Magic skills use their type's enum name, which normalize then lowercases; other skills
        // use SkillCatalog's category.
        String category = (Object) skill instanceof Magic magic ? magic.getType().name() : SkillCatalog.categoryOf(skill);
        return blocked(category, ReleaseConfig.DISABLED_SHOP_CATEGORIES.get());
    }
}
