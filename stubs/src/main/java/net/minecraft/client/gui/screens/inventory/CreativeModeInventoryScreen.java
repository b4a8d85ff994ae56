// Stand-in for the host: the creative inventory screen; it becomes the player's open container.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class CreativeModeInventoryScreen extends EffectRenderingInventoryScreen<AbstractContainerMenu> {
    private final boolean displayOperatorCreativeTab;
    private boolean hasClickedOutside;

    public CreativeModeInventoryScreen(LocalPlayer player, Object enabledFeatures, boolean displayOperatorCreativeTab) {
        // Uses the player's inventory menu; Minecraft's creative screen builds its own item-picker
        // menu and opens that instead.
        super(player.inventoryMenu, Component.empty());
        player.containerMenu = this.menu;
        this.imageWidth = 195;
        this.imageHeight = 136;
        this.displayOperatorCreativeTab = displayOperatorCreativeTab;
    }

    public boolean displayOperatorCreativeTab() {
        return displayOperatorCreativeTab;
    }

    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int guiLeft, int guiTop, int mouseButton) {
        hasClickedOutside = super.hasClickedOutside(mouseX, mouseY, guiLeft, guiTop, mouseButton);
        return hasClickedOutside;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }
}
