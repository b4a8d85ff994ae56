// Stand-in for the host: Tensura's menu helpers; the tab names.
package io.github.manasmods.tensura.util.client;

import net.minecraft.network.chat.Component;

public final class ScreenHelper {
    private ScreenHelper() {
    }

    public static Component getMenuName(int tab) {
        return Component.translatable("tensura.main_menu.tab." + tab);
    }
}
