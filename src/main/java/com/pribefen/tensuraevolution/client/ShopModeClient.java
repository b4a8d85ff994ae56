/*
 * Applies the shop mode sent by the server to the client config and screens. If the config spec is
 * not loaded yet, receive stores the mode in pending, and applyPending replays it later. A real
 * mode change clears cached shop, mob shop and loadout state, then either swaps the open screen
 * for the native ability menu or re-initialises it.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.LoadoutState;
import com.pribefen.tensuraevolution.core.MobShopState;
import com.pribefen.tensuraevolution.core.ReleaseConfig;
import com.pribefen.tensuraevolution.core.ShopMode;
import com.pribefen.tensuraevolution.core.ShopState;

import io.github.manasmods.tensura.client.screen.AbilityCategoriesScreen;
import io.github.manasmods.tensura.client.screen.AbilitySelectionScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ShopModeClient {
    private static ShopMode.Mode lastMode;
    private static ShopMode.Mode pending;

    private ShopModeClient() {
    }

    public static void clear() {
        lastMode = null;
        pending = null;
    }

    public static void applyPending() {
        if (pending != null && ReleaseConfig.SPEC.isLoaded()) receive(pending);
    }

    public static Screen learning(Screen parent) {
        return ShopMode.enabled()
                ? new TensuraSkillShopScreen(parent)
                : MenuCompatibility.nativeScreen(parent, () -> new AbilityCategoriesScreen(AbilityCategoriesScreen.AbilityType.SKILL));
    }

    public static void receive(boolean enabled) {
        // The boolean form maps true to EXCLUSIVE and false to NATIVE.
        receive(enabled ? ShopMode.Mode.EXCLUSIVE : ShopMode.Mode.NATIVE);
    }

    public static void receive(ShopMode.Mode mode) {
        if (!ReleaseConfig.SPEC.isLoaded()) {
            pending = mode;
            return;
        }
        pending = null;
        boolean enabled = mode.shopEnabled();
        boolean changed = lastMode != mode;
        lastMode = mode;
        // The config values are written even when the mode is unchanged; only the cache clearing
        // and screen handling depend on a change.
        ReleaseConfig.SHOP_ENABLED.set(enabled);
        ReleaseConfig.SHOP_ONLY.set(mode.shopOnly());
        if (!changed) return;
        ShopState.clearClient();
        MobShopState.clear();
        LoadoutState.clear();
        Minecraft mc = Minecraft.getInstance();
        Screen screen = mc.screen;
        if (screen == null) return;
        // && binds tighter than ||, so an AbilitySelectionScreen is replaced whatever the mode,
        // while shop screens are replaced only when the shop is disabled.
        if (!enabled
                && (screen instanceof TensuraSkillShopScreen || screen instanceof CategoryActionScreen)
                || screen instanceof AbilitySelectionScreen) {
            mc.setScreen(MenuCompatibility.nativeScreen(null, () -> new AbilityCategoriesScreen(AbilityCategoriesScreen.AbilityType.SKILL)));
        } else if (screen instanceof ModernScreen || screen instanceof EvolutionInventoryScreen) {
            // Re-running init rebuilds the widgets under the new mode at the current scaled window
            // size.
            screen.init(mc, mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        }
    }
}
