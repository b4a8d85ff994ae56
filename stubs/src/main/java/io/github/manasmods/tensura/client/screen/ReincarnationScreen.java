// Stand-in for the host: Tensura's race choice screen.
package io.github.manasmods.tensura.client.screen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ReincarnationScreen extends Screen {
    public ReincarnationScreen() {
        super(Component.translatable("tensura.reincarnation"));
    }
}
