// Stand-in for the host: Tensura's race evolution screen.
package io.github.manasmods.tensura.client.screen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class EvolutionScreen extends Screen {
    public EvolutionScreen() {
        super(Component.translatable("tensura.evolution"));
    }
}
