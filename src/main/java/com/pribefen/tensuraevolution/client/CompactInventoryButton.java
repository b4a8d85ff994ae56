/*
 * A fixed 16x16 button that shows its message text, centered, as an icon over a themed surface and
 * cyan outline, and plays a UI select cue when pressed.
 */
package com.pribefen.tensuraevolution.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

/** Small 16x16 icon button. */
public final class CompactInventoryButton extends Button {
    public CompactInventoryButton(Component icon, OnPress press) {
        // Starts at the origin, so placement is left to whoever adds it.
        super(0, 0, 16, 16, icon, press, Button.DEFAULT_NARRATION);
    }

    @Override protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial) {
        int x = getX(), y = getY();
        Font font = Minecraft.getInstance().font;
        ModernUI.surface(g, x, y, 16, 16, ModernUI.buttonBackground(false, isHoveredOrFocused(), false));
        ModernUI.outline(g, x, y, 16, 16, 0x90000000 | ModernUI.CYAN, false);
        String icon = getMessage().getString();
        // Centers horizontally: a 6-pixel-wide icon gets offset (16-6)/2 = 5; icons wider than 16
        // get a negative offset and spill left.
        g.drawString(font, icon, x + (16 - font.width(icon)) / 2, y + 4, ModernUI.TEXT, false);
    }

    /**
     * Replaces the default click sound with the select cue.
     */
    @Override public void playDownSound(SoundManager sounds) { UiSounds.play(UiSounds.Cue.SELECT); }
}
