package com.pribefen.tensuraevolution.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

/** Adds navigation to the Tensura pages inside every inventory presentation. */
public final class InventoryNavigation {
    /**
     * Order matches the destination indices in target(); "native" at 7 falls to the default
     * branch, like any other unknown index.
     */
    public static final String[] KEYS = {"shop", "loadout", "status", "attributes", "social", "appearance", "radial", "native"};

    /** Creates the page for the given destination index, falling back to Tensura's original menu. */
    public static Screen target(int destination, Screen parent) {
        return switch (destination) {
            case 0 -> ShopModeClient.learning(parent);
            case 1 -> new DirectSkillLoadoutScreen(parent, null);
            case 2 -> new StatusScreen(parent);
            case 3 -> new EquipmentAttributesScreen(parent);
            case 4 -> new SocialScreen(parent);
            case 5 -> new InterfaceSettingsScreen(parent);
            case 6 -> new RadialNavigationScreen(parent);
            default -> MenuCompatibility.nativeScreen(parent, () -> new NativeTensuraMenuScreen(parent));
        };
    }

    /** Closes an open container screen before switching to the selected page. */
    public static void open(int destination, Screen parent) {
        Minecraft mc = Minecraft.getInstance();
        Screen next = target(destination, parent);
        // nativeScreen returns the parent while Tensura's menu config is not loaded, and then the
        // current screen is left as is.
        if (next == parent) return;
        // An open container screen is closed through its own onClose before it is replaced.
        if (mc.screen instanceof AbstractContainerScreen<?>) mc.screen.onClose();
        mc.setScreen(next);
    }

    /** Opens the creative inventory, the replacement inventory, or the native Minecraft inventory when the toggle is off. */
    public static void inventory() {
        Minecraft mc = Minecraft.getInstance();
        // Without a player there is no inventory to open.
        if (mc.player == null) return;
        if (mc.screen instanceof AbstractContainerScreen<?>) mc.screen.onClose();
        mc.setScreen(mc.player.isCreative()
                ? new CreativeModeInventoryScreen(mc.player, mc.player.connection.enabledFeatures(), mc.options.operatorItemsTab().get())
                : UiConfig.value(UiConfig.REPLACE_INVENTORY) && !UiConfig.value(UiConfig.VANILLA_INVENTORY) ? new EvolutionInventoryScreen(mc.player) : new InventoryScreen(mc.player));
    }

    private InventoryNavigation() {
    }
}
