// Stand-in for the host: Tensura's main menu.
package io.github.manasmods.tensura.client.screen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class MainScreen extends Screen {
    protected int imageWidth = 256;
    protected int imageHeight = 180;
    protected int guiLeft;
    protected int guiTop;

    public MainScreen() {
        super(Component.translatable("tensura.main_menu"));
    }

    @Override
    protected void init() {
        guiLeft = (width - imageWidth) / 2;
        guiTop = (height - imageHeight) / 2;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
