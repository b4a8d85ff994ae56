/*
 * Draws an eight-sector ring menu centred on the screen and opens one of the mod's screens when a
 * sector is clicked or a number key 1–8 is pressed. init rasterises the ring into one-pixel-high
 * horizontal spans tagged with their sector, so render only has to fill rectangles. sector maps a
 * point to its slot, both when building those spans and when hit-testing the mouse. KEYS, the
 * label angles and open all use the same order: sector 0 at the top, then clockwise.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.UiText;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

public final class RadialNavigationScreen extends ModernScreen {
    private final Screen parent;
    private int cx, cy, radius;
    private int hover = -1;

    private record Span(int x, int y, int width, int sector) {
    }

    private final List<Span> spans = new ArrayList<>();
    private static final String[] KEYS = {
            "inventory", "shop", "loadout", "status", "attributes", "social", "appearance", "close"
    };

    public RadialNavigationScreen(Screen parent) {
        super(UiText.tr("ui.radial.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        cx = width / 2;
        cy = height / 2;
        // The radius is half the smaller screen dimension minus an 8-pixel margin, clamped to
        // 50–150.
        radius = Math.max(50, Math.min(150, (Math.min(width, height) - 16) / 2));
        spans.clear();
        // Precompute one-pixel-high rows per sector, leaving thin gaps at the sector borders.
        for (int yy = -radius; yy <= radius; yy++) {
            int start = -radius;
            int last = -1;
            // The loop runs one column past the radius and marks it -1, so the last open run in
            // each row is flushed into a span.
            for (int xx = -radius; xx <= radius + 1; xx++) {
                int part = xx <= radius ? sector(xx, yy, radius) : -1;
                if (part >= 0) {
                    // This is the position within the sector, counted in sector widths. Pixels
                    // whose fractional part lies within 0.015 of a border, about 0.68 degrees, are
                    // dropped.
                    double a = (Math.atan2(yy, xx)
                            + Math.PI / 2
                            + Math.PI / 8)
                            / (Math.PI / 4);
                    double fraction = a - Math.floor(a);
                    if (fraction < .015 || fraction > .985) part = -1;
                }
                if (part != last) {
                    if (last >= 0) spans.add(new Span(start, yy, xx - start, last));
                    start = xx;
                    last = part;
                }
            }
        }
    }

    public static int sector(double dx, double dy, double radius) {
        double length = Math.hypot(dx, dy);
        // The inner hole is 38% of the radius; with radius 150, points closer than 57 or farther
        // than 150 return -1.
        if (length < radius * .38 || length > radius) return -1;
        double angle = Math.atan2(dy, dx) + Math.PI / 2 + Math.PI / 8;
        // Adding π/2 puts sector 0 at the top, because screen y grows downward, and π/8 centres it
        // there. floorMod wraps negative angles, so the upper-left region becomes 7.
        return Math.floorMod((int) Math.floor(angle / (Math.PI / 4)), 8);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        renderBackground(g, mx, my, partial);
        int next = sector(mx - cx, my - cy, radius);
        // The hover sound plays only when the pointer enters a different sector.
        if (next >= 0 && next != hover) UiSounds.play(UiSounds.Cue.HOVER);
        hover = next;
        for (Span span : spans) {
            int color = UiConfig.alpha(
                    span.sector() == hover
                            ? UiConfig.theme().raised
                            : UiConfig.theme().background,
                    span.sector() == hover
                            ? 95
                            : UiConfig.value(UiConfig.OPACITY));
            g.fill(cx + span.x(), cy + span.y(), cx + span.x() + span.width(), cy + span.y() + 1, color);
        }
        for (int i = 0; i < 8; i++) {
            double a = -Math.PI / 2 + i * Math.PI / 4;
            int lx = cx + (int) (Math.cos(a) * radius * .70);
            int ly = cy + (int) (Math.sin(a) * radius * .70);
            // Below radius 100, labels become digits that match the number keys.
            String label = radius < 100 ? Integer.toString(i + 1) : UiText.text("ui.nav." + KEYS[i]);
            g.drawCenteredString(
                    font, label, lx, ly - 4, i == hover ? ModernUI.CYAN : ModernUI.TEXT);
        }
        g.drawCenteredString(
                font,
                UiText.tr(hover < 0 ? "ui.radial.title" : "ui.nav." + KEYS[hover]),
                cx,
                cy - 4,
                ModernUI.CYAN);
        super.render(g, mx, my, partial);
    }

    private void open(int index) {
        switch (index) {
            case 0 -> InventoryNavigation.inventory();
            case 1 -> minecraft.setScreen(ShopModeClient.learning(parent));
            case 2 -> minecraft.setScreen(new DirectSkillLoadoutScreen(parent, null));
            case 3 -> minecraft.setScreen(new StatusScreen(parent));
            case 4 -> minecraft.setScreen(new EquipmentAttributesScreen(parent));
            case 5 -> minecraft.setScreen(new SocialScreen(parent));
            case 6 -> minecraft.setScreen(new InterfaceSettingsScreen(parent));
            // Index 7, the last sector or key 8, closes the menu.
            default -> onClose();
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        int index = sector(mx - cx, my - cy, radius);
        if (button == 0 && index >= 0) {
            UiSounds.play(UiSounds.Cue.SELECT);
            open(index);
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Keys 1–8 map to indices 0–7, the same as the sectors.
        if (key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_8) {
            open(key - GLFW.GLFW_KEY_1);
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
