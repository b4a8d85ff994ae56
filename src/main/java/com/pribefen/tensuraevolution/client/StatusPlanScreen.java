/*
 * Shows a build-planning screen over a parent StatusScreen, with two tabs that share one panel and
 * one scroll offset. The preview tab draws the parent's preview rows by hand every frame,
 * optionally narrowed to one stat, while the suggestions tab builds one button per build model
 * that asks the parent to apply that model. All data (state, preview rows, spent points, whether
 * suggesting is possible) is read live from the parent, so this screen keeps only layout, tab,
 * focus and scroll state. Switching tabs or scrolling the suggestion list rebuilds the widgets
 * through init.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.LocalizedText;
import com.pribefen.tensuraevolution.core.StatusBuildPlans;
import com.pribefen.tensuraevolution.core.StatusPreview;
import com.pribefen.tensuraevolution.core.StatusPreviewView;
import com.pribefen.tensuraevolution.core.StatusRules;
import com.pribefen.tensuraevolution.core.StatusState;
import com.pribefen.tensuraevolution.core.UiText;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class StatusPlanScreen extends ModernScreen {
    private final StatusScreen parent;
    private boolean suggestions;
    /**
     * Index into StatusRules.Stat.values() that filters the preview rows to one stat; -1 shows
     * every row.
     */
    private int focusStat = -1;

    private int x;
    private int y;
    private int w;
    private int h;
    private int scroll;

    public StatusPlanScreen(StatusScreen parent) {
        super(UiText.tr("ui.build.title"));
        this.parent = parent;
    }

    public StatusPlanScreen(StatusScreen parent, int focusStat) {
        this(parent);
        this.focusStat = focusStat;
    }

    @Override
    protected void init() {
        // The panel is the window minus a 6px border on each side, capped at 620x390 and never
        // below 1, then centred.
        w = Math.max(1, Math.min(width - 12, 620));
        h = Math.max(1, Math.min(height - 12, 390));
        x = (width - w) / 2;
        y = (height - h) / 2;
        // Two tab buttons split the inner width with 8px outer margins and a 4px gap; for w=620,
        // bw=300 and the second button spans x+312 to x+612.
        int bw = (w - 20) / 2;
        addRenderableWidget(new ModernButton(x + 8, y + 40, bw, 20,
                UiText.tr("ui.build.preview"), b -> tab(false)).selected(() -> !suggestions));
        addRenderableWidget(new ModernButton(x + 12 + bw, y + 40, bw, 20,
                UiText.tr("ui.build.suggestions"), b -> tab(true)).selected(() -> suggestions));
        addRenderableWidget(new ModernButton(x + 8, y + h - 28, w - 16, 20,
                UiText.tr("ui.build.back"), b -> onClose()));
        if (suggestions) {
            StatusBuildPlans.Model[] models = StatusBuildPlans.Model.values();
            // Re-clamped here because the visible row count depends on the current height; for
            // example, a resize can shrink it.
            scroll = Math.clamp(scroll, 0, Math.max(0, models.length - visible()));
            for (int i = 0; i < visible() && i + scroll < models.length; i++) {
                StatusBuildPlans.Model model = models[i + scroll];
                ModernButton button = addRenderableWidget(new ModernButton(x + 8, y + 83 + i * rowHeight(),
                        w - 16, 30, UiText.tr("ui.build.model." + model.key()), b -> {
                    // The screen stays open when the parent reports that the model was not
                    // applied.
                    if (parent.useModel(model)) onClose();
                }));
                button.active = parent.canSuggest();
                button.setTooltip(Tooltip.create(modelTooltip(model)));
            }
        }
    }

    private void tab(boolean value) {
        suggestions = value;
        // Leaving a tab drops the stat focus, so a focused preview is only reachable from the
        // two-argument constructor.
        focusStat = -1;
        scroll = 0;
        rebuildWidgets();
    }

    private int rowHeight() {
        return suggestions ? 34 : 22;
    }

    private int visible() {
        // 122px is reserved for the header and footer; with h=390 this gives 268/34=7 suggestion
        // rows or 268/22=12 preview rows, and at least 1 row.
        return Math.max(1, (h - 122) / rowHeight());
    }

    private List<StatusPreviewView.Value> rows() {
        return parent.previewRows().stream()
                .filter(row -> focusStat < 0 || row.stat() == focusStat).toList();
    }

    private Component modelTooltip(StatusBuildPlans.Model model) {
        MutableComponent text = UiText.tr("ui.build.model." + model.key() + ".hint")
                .append("\n").append(UiText.tr("ui.build.suggestion_hint"));
        StatusState.Snapshot s = parent.state();
        if (s != null) {
            // Shows the draft the model would produce from the current allocation and points,
            // pairing draft index i with the i-th stat.
            int[] draft = StatusBuildPlans.suggest(model, s.allocated(), s.points());
            for (int i = 0; i < draft.length; i++) {
                text.append("\n").append(LocalizedText.component(StatusRules.Stat.values()[i].label))
                        .append(": +" + draft[i]);
            }
            text.append("\n").append(UiText.tr("ui.build.unspent", s.points() - StatusBuildPlans.spent(draft)));
        }
        return text;
    }

    @Override
    public void tick() {
        parent.tick();
        if (suggestions) {
            // Only the model buttons in the list area follow the suggestion availability
            for (var child : children()) {
                if (child instanceof ModernButton button && button.getY() >= y + 83 && button.getY() < y + h - 40) {
                    button.active = parent.canSuggest();
                }
            }
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Horizontal-only scrolling is passed on; any vertical scroll is consumed even when the
        // offset does not move.
        if (sy == 0.0D) return super.mouseScrolled(mx, my, sx, sy);
        int count = suggestions ? StatusBuildPlans.Model.values().length : rows().size();
        // Scrolling down (negative sy) moves one row forward, clamped so the last page stays full.
        int next = Math.clamp(scroll + (sy < 0.0D ? 1 : -1), 0, Math.max(0, count - visible()));
        if (next != scroll) {
            scroll = next;
            // Only the suggestion list needs a rebuild, because its rows are widgets; preview rows
            // are redrawn from scroll every frame.
            if (suggestions) rebuildWidgets();
        }
        return true;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        renderBackground(g, mx, my, partial);
        ModernUI.panel(g, x, y, w, h);
        text(g, !suggestions && focusStat >= 0
                ? UiText.tr("ui.status.focus_preview",
                LocalizedText.component(StatusRules.Stat.values()[focusStat].label))
                : title, y + 10, ModernUI.CYAN);
        StatusState.Snapshot state = parent.state();
        // The balance shows an ellipsis for points until the parent has a state snapshot.
        text(g, UiText.tr("ui.build.balance", state == null ? "…" : state.points(), parent.spent()), y + 25, ModernUI.ORANGE);
        MutableComponent hint = UiText.tr(suggestions ? "ui.build.suggestion_hint" : "ui.build.preview_hint");
        text(g, hint, y + 67, ModernUI.MUTED);
        // The hint line also gives a tooltip while hovered, unless a hovered preview row replaces
        // it further down.
        Component tooltip = mx >= x + 8 && mx < x + w - 8 && my >= y + 65 && my < y + 79 ? hint : null;

        int count = StatusBuildPlans.Model.values().length;
        if (!suggestions) {
            List<StatusPreviewView.Value> rows = rows();
            count = rows.size();
            // Clamped again because the filtered row list can shrink between frames.
            scroll = Math.clamp(scroll, 0, Math.max(0, count - visible()));
            if (rows.isEmpty()) text(g, UiText.tr("ui.build.loading"), y + 87, ModernUI.MUTED);
            for (int i = 0; i < visible() && i + scroll < rows.size(); i++) {
                StatusPreviewView.Value row = rows.get(i + scroll);
                int yy = y + 83 + i * rowHeight();
                boolean hover = mx >= x + 8 && mx < x + w - 8 && my >= yy && my < yy + 20;
                // A row is highlighted only when both values are known and differ.
                boolean changed = row.current() != null && row.projected() != null
                        && Double.compare(row.current(), row.projected()) != 0;
                ModernUI.row(g, x + 8, yy, w - 16, 20, changed, hover);
                int labelWidth = Math.max(1, (w - 28) / 2);
                g.drawString(font, ModernUI.trim(font, UiText.text("ui.build.metric." + row.key()), labelWidth - 4),
                        x + 12, yy + 6, ModernUI.TEXT, false);
                g.drawString(font, ModernUI.trimPrepared(font,
                        StatusPreviewPresentation.values(row, w < 420), w - labelWidth - 28),
                        x + 16 + labelWidth, yy + 6, changed ? 0x8EE2AF : ModernUI.ORANGE, false);
                if (hover) tooltip = StatusPreviewPresentation.tooltip(row);
            }
        }
        if (count > visible()) {
            // For example, scroll=0, 12 visible rows and 20 rows give the range 1 to 12 of 20.
            text(g, UiText.tr("ui.build.scroll", scroll + 1, Math.min(count, scroll + visible()), count),
                    y + h - 42, ModernUI.MUTED);
        }
        // Widgets are drawn after the rows and before the tooltip, so the tooltip stays on top.
        super.render(g, mx, my, partial);
        if (tooltip != null) {
            g.renderTooltip(font, font.split(tooltip, Math.max(1, Math.min(w - 20, 360))), mx, my);
        }
    }

    private void text(GuiGraphics g, Component text, int yy, int color) {
        g.drawString(font, ModernUI.trim(font, text.getString(), w - 20), x + 10, yy, color, false);
    }

    static String values(StatusPreview.Row row) {
        String unit = row.attribute() ? "" :
                row.key().equals("passive_hp") ? " HP/s" : "×";
        return StatusPreviewPresentation.number(row.current()) + unit + " → "
                + StatusPreviewPresentation.number(row.projected()) + unit;
    }

    @Override
    public void onClose() {
        // Closing returns to the parent screen instead of leaving the GUI.
        minecraft.setScreen(parent);
    }
}
