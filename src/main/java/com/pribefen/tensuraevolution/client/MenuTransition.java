/*
 * Records when a gameplay screen starts opening so animation progress can be derived from elapsed
 * nanoseconds. opening should see each screen change, and clear resets the state.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.MenuTransitionRules;

import net.minecraft.client.gui.screens.Screen;

/** Client-only screen opening transition state. */
public final class MenuTransition {
    private static long opened;
    private static boolean active;
    public static void opening(Screen next) {
        boolean gameplay = MenuMovement.gameplay(next);
        // The clock restarts only on an inactive-to-active switch, so moving between gameplay
        // screens keeps the running animation.
        if (gameplay && !active) opened = System.nanoTime();
        active = gameplay;
        if (!active) opened = 0L;
    }

    public static float progress() {
        // Returns 1.0 when inactive or when animations are disabled.
        return active && UiConfig.value(UiConfig.ANIMATIONS)
                ? MenuTransitionRules.progress(System.nanoTime() - opened) : 1.0f;
    }

    public static void clear() { active = false; opened = 0L; }
    private MenuTransition() {}
}
