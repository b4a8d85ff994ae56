/*
 * Decides whether a skill may not be bought in the shop. A skill is blocked when any entry in the
 * configured shop blacklist names it, or when MoreUtilsShopPolicy blocks it. Both the entry and
 * the skill id go through LegacyIds.canonical before they are compared.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.manascore.skill.api.ManasSkill;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** Lista nominal da loja. */
public final class ShopSkillBlacklist {
    private ShopSkillBlacklist() {}
    /**
     * Only accepts a string with a colon that is neither first nor last, and that
     * ResourceLocation.tryParse accepts. For example "mod:skill" passes, while ":skill", "mod:"
     * and "skill" fail.
     */
    public static boolean validId(final Object value) {if (!(value instanceof String s)) return false; final String id = s.trim(); final int colon = id.indexOf(':'); return colon > 0 && colon < id.length() - 1 && ResourceLocation.tryParse(id) != null;}
    /**
     * Malformed blacklist entries are skipped rather than failing the check, and a null id is
     * never blocked.
     */
    public static boolean blocked(final ResourceLocation id, final List<? extends String> blacklist) {return id != null && blacklist.stream().anyMatch(value -> validId(value) && LegacyIds.canonical(ResourceLocation.tryParse(value.trim())).equals(LegacyIds.canonical(id)));}
    public static boolean blocked(final ResourceLocation id) {return blocked(id, SkillsConfig.value(SkillsConfig.SHOP_BLACKLIST)) || MoreUtilsShopPolicy.blocked(LegacyIds.canonical(id));}
    public static boolean blocked(final ManasSkill skill) {return skill != null && blocked(skill.getRegistryName());}
    public static String explanation() {return "A compra desta skill está desativada pela blacklist do servidor.";}
}
