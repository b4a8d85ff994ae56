// Stand-in for the host: Tensura's plain menu button, with its own tooltip text.
package io.github.manasmods.tensura.client.screen.widgets;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class SimpleButton extends Button {
    private final Component tooltip;

    public SimpleButton(int x, int y, int width, int height, Component message, Component tooltip, OnPress onPress) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        this.tooltip = tooltip;
    }

    public Component tooltip() {
        return tooltip;
    }
}
