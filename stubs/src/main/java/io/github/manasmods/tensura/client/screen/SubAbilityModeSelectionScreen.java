// Stand-in for the host: Tensura's ability mode selection screen.
package io.github.manasmods.tensura.client.screen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SubAbilityModeSelectionScreen extends Screen {
    public SubAbilityModeSelectionScreen() {
        super(Component.translatable("tensura.ability_mode"));
    }
}
