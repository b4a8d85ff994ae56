package com.pribefen.tensuraevolution.client;

import net.neoforged.fml.ModList;

/** Client-only JEI compatibility checks. */
public final class JeiLayoutSupport {
    private JeiLayoutSupport() {}

    /** Whether JEI is loaded; false while the mod list is not yet available. */
    public static boolean present() {
        ModList mods = ModList.get();
        return mods != null && mods.isLoaded("jei");
    }
}
