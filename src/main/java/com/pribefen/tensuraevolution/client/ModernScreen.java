/*
 * Gives the mod's screens a shared base. render draws only the registered renderables in the order
 * they were added and paints no background, so subclasses call renderBackground first.
 */
package com.pribefen.tensuraevolution.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Base screen that draws its widgets over the mod's own background and never pauses the game. */
public abstract class ModernScreen extends Screen {
    protected ModernScreen(Component title) {
        super(title);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        for (Renderable element : this.renderables) {
            element.render(g, mx, my, partial);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partial) {
        // Blur is applied only inside a world and when the UI setting enables it; the mod
        // background is drawn either way.
        if (this.minecraft != null && this.minecraft.level != null
                && UiConfig.value(UiConfig.BLUR)) {
            this.renderBlurredBackground(partial);
        }
        ModernUI.background(g, width, height);
    }
}
