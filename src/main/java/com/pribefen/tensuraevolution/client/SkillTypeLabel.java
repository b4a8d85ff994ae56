/*
 * Labels a catalog entry with the first shop category other than ALL that matches its skill, or a
 * translated "other" label.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.ShopCategory;
import com.pribefen.tensuraevolution.core.SkillCatalog;
import com.pribefen.tensuraevolution.core.UiText;

import net.minecraft.network.chat.Component;

public final class SkillTypeLabel {

    public static Component component(SkillCatalog.Entry entry) {
        // A null entry gives an empty component, so callers get an empty string.
        if (entry == null) return Component.empty();
        for (var category : ShopCategory.values())
            if (category != ShopCategory.ALL && category.matches(entry.skill())) return category.displayName();
        return UiText.tr("compat.skill.other");
    }

    public static String of(SkillCatalog.Entry entry) {
        return component(entry).getString();
    }

    private SkillTypeLabel() { }
}
