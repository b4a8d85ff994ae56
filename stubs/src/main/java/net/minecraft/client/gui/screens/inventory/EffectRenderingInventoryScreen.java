// Stand-in for the host: an inventory screen that lists the player's mob effects right of its image.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public abstract class EffectRenderingInventoryScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {
    protected EffectRenderingInventoryScreen(T menu, Component title) {
        super(menu, title);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderEffects(graphics);
    }

    /**
     * With room (32 px) right of the image, the list is drawn unless a listener cancels it: names
     * where there are 120 px, else icons only (nothing to read).
     */
    private void renderEffects(GuiGraphics graphics) {
        int x = leftPos + imageWidth + 2, space = width - x;
        if (minecraft == null || minecraft.player == null || minecraft.player.getActiveEffects().isEmpty() || space < 32) return;
        var event = NeoForge.EVENT_BUS.post(new ScreenEvent.RenderInventoryMobEffects(this, space, space < 120, x));
        if (event.isCanceled() || event.isCompact()) return;
        int y = topPos;
        for (MobEffectInstance effect : minecraft.player.getActiveEffects()) {
            graphics.drawString(font, Component.translatable(effect.getDescriptionId()), event.getHorizontalOffset() + 28, y + 6, 0xFFFFFF);
            y += 33;
        }
    }
}
