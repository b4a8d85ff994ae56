package com.pribefen.tensuraevolution.core;

import net.minecraft.resources.ResourceLocation;

/** Keeps internal Nightmare components out of player-facing trees. */
public final class NightmareContentRules {
    /**
     * Matches whole paths only. For example, "spell_arcane_3" is hidden but "spell_arcane_tome" is
     * not.
     */
    public static boolean internal(ResourceLocation id) {
        // Exact internal control/generic spellbooks must remain hidden, but real named
        // Nightmare books must not be mistaken for them by a broad path prefix.
        return id != null && id.getNamespace().equals("trnightmare") && (
                id.getPath().equals("manas_host") || id.getPath().matches("spell_(aspectual|spiritual|arcane)_\\d+"));
    }
    /**
     * Checks for the class file as a resource without loading the class.
     */
    public static boolean modern() { return NightmareContentRules.class.getClassLoader().getResource("com/github/hvnbael/trnightmare/ability/skill/unique/AccelerationSkill.class") != null; }
    private NightmareContentRules() {}
}
