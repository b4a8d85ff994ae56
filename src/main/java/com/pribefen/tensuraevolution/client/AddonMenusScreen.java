/*
 * Shows a fixed copy of integration widgets as page-sized rows of ModernButtons inside a centred
 * panel. Each button takes its label from MenuCompatibility and hands presses back to it. init()
 * recomputes the panel size, the rows per page and the clamped page from the current window. The
 * previous and next buttons change the page and call rebuildWidgets(), which runs init() again.
 * Back reopens the parent screen.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.UiText;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

/** Paginated mounting point for integration buttons. */
public final class AddonMenusScreen extends ModernScreen {
    private final Screen parent;
    private final List<AbstractWidget> widgets;
    private int x;
    private int y;
    private int w;
    private int h;
    private int page;

    public AddonMenusScreen(Screen parent, List<AbstractWidget> widgets) {
        super(UiText.tr("compat.addons.title"));
        this.parent = parent;
        // List.copyOf gives an unmodifiable snapshot, so later changes to the caller's list do not
        // shift pages, and a null element fails here.
        this.widgets = List.copyOf(widgets);
    }

    @Override
    protected void init() {
        w = Math.min(460, width - 12);
        h = Math.min(340, height - 12);
        x = (width - w) / 2;
        y = (height - h) / 2;
        // The panel reserves 94 pixels for the title and footer, and each row takes 32. For
        // example, h = 340 gives 246 / 32 = 7 rows, and very small windows still get one row.
        int rows = Math.max(1, (h - 94) / 32);
        // Ceiling division: 15 widgets at 7 rows is (15 + 6) / 7 = 3 pages, and an empty list
        // still counts as one page.
        int pages = Math.max(1, (widgets.size() + rows - 1) / rows);
        // Keeps the page valid after a resize changes the page count; for example, page 2 becomes
        // page 1 when only two pages remain.
        page = Math.max(0, Math.min(page, pages - 1));
        for (int row = 0; row < rows && page * rows + row < widgets.size(); row++) {
            AbstractWidget widget = widgets.get(page * rows + row);
            ModernButton button = new ModernButton(x + 14, y + 36 + row * 32, w - 28, 26,
                    MenuCompatibility.label(widget), ignored -> MenuCompatibility.press(widget));
            // The proxy mirrors the wrapped widget's enabled and visible state, but the wrapped
            // widget itself is never added to this screen.
            button.active = widget.active && widget.isActive();
            button.visible = widget.visible;
            addRenderableWidget(button);
        }
        (addRenderableWidget(new ModernButton(x + 10, y + h - 52, (w - 24) / 2, 18, UiText.tr("ui.previous"), ignored -> {
            page--;
            rebuildWidgets();
        }))).active = page > 0;
        (addRenderableWidget(new ModernButton(x + 14 + (w - 24) / 2, y + h - 52, (w - 24) / 2, 18,
                UiText.tr("ui.next"), ignored -> {
                    page++;
                    rebuildWidgets();
                }))).active = page + 1 < pages;
        addRenderableWidget(new ModernButton(x + 10, y + h - 28, w - 20, 20, UiText.tr("ui.back"), ignored -> onClose()));
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float tick) {
        renderBackground(g, mx, my, tick);
        ModernUI.panel(g, x, y, w, h);
        g.drawString(font, title, x + 12, y + 11, ModernUI.CYAN, false);
        super.render(g, mx, my, tick);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
