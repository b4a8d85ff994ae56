/*
 * Shows one race evolution branch in a scrollable panel, with buttons to cycle branches, open the
 * native evolution screen, request an evolution and go back. The snapshot is read from
 * RaceEvolutionState for the local player whenever it is needed. init requests it over the network
 * and tick requests it again at a fixed tick interval. refresh rebuilds the wrapped lines and
 * button states, and it must run after init has created the buttons, because it writes to them.
 * Scrolling, key handling and render all share offset and the visible row count.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.RaceEvolutionAction;
import com.pribefen.tensuraevolution.core.RaceEvolutionState;
import com.pribefen.tensuraevolution.core.UiText;
import com.pribefen.tensuraevolution.network.RaceEvolutionActionNetwork;
import com.pribefen.tensuraevolution.network.RaceEvolutionNetwork;

import io.github.manasmods.tensura.client.screen.EvolutionScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

public final class RaceEvolutionScreen extends ModernScreen {
    private final Screen parent;
    private int selected, offset, poll;
    private int x, y, w, h;
    private List<FormattedCharSequence> lines = List.of();
    private ModernButton previous, next, evolve;

    public RaceEvolutionScreen(Screen parent, int selected) {
        super(UiText.tr("ui.race.title"));
        this.parent = parent;
        this.selected = selected;
    }

    public static void open(Screen parent, int selected) {
        var mc = Minecraft.getInstance();
        // An open container screen is closed through its own onClose before the new screen
        // replaces it.
        if (mc.screen instanceof AbstractContainerScreen) mc.screen.onClose();
        mc.setScreen(new RaceEvolutionScreen(parent, selected));
    }

    public static void openNative() {
        if (!MenuCompatibility.nativeMenuReady()) return;
        var mc = Minecraft.getInstance();
        if (mc.screen instanceof AbstractContainerScreen) mc.screen.onClose();
        mc.setScreen(new EvolutionScreen());
    }

    private RaceEvolutionState.Snapshot state() {
        return minecraft.player == null ? null : RaceEvolutionState.client(minecraft.player.getUUID());
    }

    @Override
    protected void init() {
        // The panel is the window size minus 12 pixels, clamped to 100–700 wide and 100–440 tall,
        // then centred.
        w = Math.max(100, Math.min(700, width - 12));
        h = Math.max(100, Math.min(440, height - 12));
        x = (width - w) / 2;
        y = (height - h) / 2;
        // Switching branches resets scrolling to the top, since the new branch has different
        // lines.
        previous = addRenderableWidget(new ModernButton(x + 8, y + 30, 24, 18, Component.literal("‹"), b -> {
            selected--;
            offset = 0;
            refresh();
        }));
        next = addRenderableWidget(new ModernButton(x + w - 32, y + 30, 24, 18, Component.literal("›"), b -> {
            selected++;
            offset = 0;
            refresh();
        }));
        int bw = (w - 32) / 3;
        addRenderableWidget(new ModernButton(x + 8, y + h - 26, bw, 18, UiText.tr("ui.race.native"), b -> openNative()));
        evolve = addRenderableWidget(new ModernButton(x + 16 + bw, y + h - 26, bw, 18, UiText.tr("ui.race.evolve"),
                b -> RaceEvolutionActionNetwork.evolve(state(), selected)).featured(true));
        addRenderableWidget(new ModernButton(x + 24 + 2 * bw, y + h - 26, bw, 18, UiText.tr("ui.back"), b -> onClose()));
        RaceEvolutionNetwork.request();
        // The poll counter is reset so tick waits before sending the next request.
        poll = 20;
        refresh();
    }

    private int visible() {
        // 106 pixels go to the header and footer, and each row is 13 pixels high; for example, h =
        // 440 gives (440 - 106) / 13 = 25 rows. The result is never fewer than 1.
        return Math.max(1, (h - 106) / 13);
    }

    private void refresh() {
        var s = state();
        evolve.active = RaceEvolutionActionNetwork.ready(s, selected);
        // While an evolution is pending for this player, the button reads "evolving" instead of
        // "evolve".
        evolve.setMessage(UiText.tr(minecraft.player != null && RaceEvolutionAction.pending(minecraft.player.getUUID()) ? "ui.race.evolving" : "ui.race.evolve"));
        boolean multiple = s != null && s.branches().size() > 1;
        previous.active = next.active = multiple;
        if (s != null && !s.branches().isEmpty()) {
            // selected is normalised in place, so the "(n/total)" counter in render and the evolve
            // request match the branch that is shown.
            selected = Math.floorMod(selected, s.branches().size());
        }
        var result = new ArrayList<FormattedCharSequence>();
        for (var line : RaceEvolutionPresentation.details(s, selected)) {
            // Each detail line is wrapped to the panel width minus 24 pixels.
            result.addAll(font.split(line, w - 24));
        }
        lines = List.copyOf(result);
        // offset is clamped after every rebuild, so a shorter line list never leaves the view
        // scrolled past the end.
        offset = Math.max(0, Math.min(offset, Math.max(0, lines.size() - visible())));
    }

    @Override
    public void tick() {
        // The counter is post-decremented, so starting from 20 the request fires on the 21st tick
        // and then the counter is reset.
        if (poll-- <= 0) {
            RaceEvolutionNetwork.request();
            poll = 20;
        }
        refresh();
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // One wheel notch moves three lines. Scrolling up (positive sy) lowers offset, clamped
        // between 0 and the last full page.
        offset = Math.max(0, Math.min(Math.max(0, lines.size() - visible()), offset - (int) Math.signum(sy) * 3));
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_PAGE_UP) {
            // Page keys move by a whole page of visible rows; arrow keys move by one line.
            offset = Math.max(0, offset - (key == GLFW.GLFW_KEY_PAGE_UP ? visible() : 1));
            return true;
        }
        if (key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_PAGE_DOWN) {
            offset = Math.min(Math.max(0, lines.size() - visible()), offset + (key == GLFW.GLFW_KEY_PAGE_DOWN ? visible() : 1));
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        renderBackground(g, mx, my, partial);
        ModernUI.panel(g, x, y, w, h);
        g.drawString(font, title, x + 10, y + 10, ModernUI.CYAN, false);
        var s = state();
        // The header shows the branch name and its 1-based position; with no branches it shows the
        // current race.
        String name = s == null
                ? UiText.text("ui.sync")
                : s.branches().isEmpty()
                ? s.race().getString()
                : s.branches().get(Math.floorMod(selected, s.branches().size()))
                .name()
                .getString()
                + " (" + (selected + 1) + "/" + s.branches().size() + ")";
        g.drawString(font, ModernUI.trim(font, name, w - 84), x + 42, y + 35, ModernUI.ORANGE, false);
        for (int i = 0; i < visible() && offset + i < lines.size(); i++) {
            g.drawString(font, lines.get(offset + i), x + 12, y + 57 + i * 13, ModernUI.TEXT, false);
        }
        if (lines.size() > visible()) {
            int track = h - 106;
            // The thumb size is proportional to the visible share of the lines, with a minimum of
            // 8 pixels. Its position scales offset over the maximum offset, and Math.max(1, …)
            // avoids dividing by zero.
            int bar = Math.max(8, track * visible() / lines.size());
            int by = y + 55 + (track - bar) * offset / Math.max(1, lines.size() - visible());
            g.fill(x + w - 6, by, x + w - 3, by + bar, 0xff000000 | ModernUI.CYAN);
        }
        Component action =
                minecraft.player == null ? Component.empty() : RaceEvolutionAction.message(minecraft.player.getUUID());
        g.drawString(font, ModernUI.trim(font, action.getString(), w - 24), x + 12, y + h - 42, ModernUI.ORANGE, false);
        super.render(g, mx, my, partial);
    }

    @Override
    public void onClose() {
        // When the parent is the evolution inventory, the inventory is reopened through
        // InventoryNavigation instead of reusing that parent instance.
        if (parent instanceof EvolutionInventoryScreen) InventoryNavigation.inventory();
        else minecraft.setScreen(parent);
    }
}
