/*
 * Tells JEI which screen regions to keep its overlay out of, for the mod's own inventory screen
 * and the vanilla creative inventory. The inventory screen also reports its layout bounds to JEI.
 * Each handler asks the screen, or a creative-panel helper, for rectangles on every query, so the
 * areas follow the screen's current layout.
 */
package com.pribefen.tensuraevolution.compat;

import com.pribefen.tensuraevolution.client.CreativeInventoryPanels;
import com.pribefen.tensuraevolution.client.EvolutionInventoryScreen;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.gui.handlers.IGuiProperties;
import mezz.jei.api.registration.IGuiHandlerRegistration;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.resources.ResourceLocation;

@JeiPlugin
public final class JeiInventoryPlugin implements IModPlugin {
    @Override
    public ResourceLocation getPluginUid() {
        // JEI uses this id to identify the plugin, so it must stay unique and stable.
        return ResourceLocation.parse("tensurarpg:inventory_layout");
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        // The screen computes its own exclusion rectangles, so the plugin keeps no layout state.
        registration.addGuiContainerHandler(EvolutionInventoryScreen.class,
                new IGuiContainerHandler<>() {
                    @Override
                    public List<Rect2i> getGuiExtraAreas(EvolutionInventoryScreen screen) {
                        return screen.jeiExclusionAreas();
                    }
                });
        // The creative screen is vanilla, so its extra panel areas come from a static helper that
        // reads the screen passed in.
        registration.addGuiContainerHandler(CreativeModeInventoryScreen.class,
                new IGuiContainerHandler<>() {
                    @Override
                    public List<Rect2i> getGuiExtraAreas(CreativeModeInventoryScreen screen) {
                        return CreativeInventoryPanels.exclusionAreas(screen);
                    }
                });
        // Report the custom inventory bounds so JEI can lay out around it; skipped until the screen is sized.
        registration.addGuiScreenHandler(EvolutionInventoryScreen.class, inventory -> {
            // Returning null tells JEI there are no properties for the screen yet.
            if (inventory.width <= 0 || inventory.height <= 0) {
                return null;
            }
            Rect2i bounds = inventory.jeiGuiBounds();
            // The gui rectangle comes from the screen's own bounds method, while the screen width
            // and height are the full window size JEI lays out against.
            return new Properties(inventory.getClass(), bounds.getX(), bounds.getY(), bounds.getWidth(),
                    bounds.getHeight(), inventory.width, inventory.height);
        });
    }

    /**
     * An immutable holder that implements IGuiProperties through the record accessors, whose names
     * match the interface methods.
     */
    private record Properties(Class<? extends Screen> screenClass, int guiLeft, int guiTop,
            int guiXSize, int guiYSize, int screenWidth, int screenHeight) implements IGuiProperties {
    }
}
