/*
 * Shows the local player's resource snapshot from PlayerOverviewState and skill points from
 * ShopState, both keyed by the player's UUID. init requests both snapshots and tick repeats the
 * requests about once a second, so render draws whatever the latest replies left in those states.
 * The skill-point line is only drawn when it fits above the back button, which returns to the
 * parent screen.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.PlayerOverviewState;
import com.pribefen.tensuraevolution.core.ShopState;
import com.pribefen.tensuraevolution.core.UiText;
import com.pribefen.tensuraevolution.network.PlayerOverviewNetwork;
import com.pribefen.tensuraevolution.network.StatusNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

/**
 * Shows the player's resource snapshot and skill points.
 */
public final class PlayerResourcesScreen extends ModernScreen {
    private final Screen parent;
    private int x, y, w, h, poll;

    public PlayerResourcesScreen(Screen parent) {
        super(UiText.tr("ui.profile.title"));
        this.parent = parent;
    }

    /** Closes an open container screen before opening this one. */
    public static void open(Screen parent) {
        Minecraft mc = Minecraft.getInstance();
        // Closes a container screen first so its own close handling runs before it is replaced.
        if (mc.screen instanceof AbstractContainerScreen) mc.screen.onClose();
        mc.setScreen(new PlayerResourcesScreen(parent));
    }

    @Override
    protected void init() {
        // Panel capped at 340 by 240, with an 8-pixel margin each side.
        w = Math.min(340, width - 16);
        h = Math.min(240, height - 16);
        x = (width - w) / 2;
        y = (height - h) / 2;
        addRenderableWidget(new ModernButton(x + 6, y + h - 22, w - 12, 18, Component.translatable("gui.back"), b -> onClose()));
        PlayerOverviewNetwork.request();
        StatusNetwork.request();
        // With the post-decrement in tick, the next pair of requests goes out 21 ticks later.
        poll = 20;
    }

    @Override
    public void tick() {
        // Re-request the snapshots periodically.
        if (poll-- <= 0) { PlayerOverviewNetwork.request(); StatusNetwork.request(); poll = 20; }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        ModernUI.background(g, width, height);
        ModernUI.panel(g, x, y, w, h);
        g.drawString(font, title, x + 8, y + 8, ModernUI.CYAN, false);
        var player = minecraft.player;
        // No snapshot while no player exists; ProfilePresentation receives null in that case.
        var s = player == null ? null : PlayerOverviewState.client(player.getUUID());
        // Panels under 210 pixels tall switch to the dense resource layout, which also changes its
        // height.
        boolean dense = h < 210;
        ProfilePresentation.resources(g, font, s, x + 8, y + 26, w - 16, dense);
        int yy = y + 26 + ProfilePresentation.resourceHeight(dense);
        // Draws the 12-pixel skill-point line only if it ends above the bottom 24 pixels held by
        // the back button.
        if (yy + 12 < y + h - 24) {
            var sp = player == null ? null : ShopState.client(player.getUUID());
            g.drawString(font, ModernUI.trim(font,
                    UiText.text("ui.profile.sp_only", sp == null ? "—" : sp.points()), w - 16), x + 8, yy, ModernUI.ORANGE, false);
        }
        super.render(g, mx, my, partial);
    }

    @Override public void onClose() { minecraft.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
}
