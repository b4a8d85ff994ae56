/*
 * Shows a searchable, scrollable list of entries from a copy snapshot and lets the player act on
 * the selected one. receive either refreshes an open screen for the same source or opens a new one
 * on top of the current screen. filter rebuilds the visible list, clamps scroll and selection,
 * then buttons recomputes which actions are allowed. The action buttons send a numbered request
 * through CopyNetwork, while the shop button opens a skill shop screen for the selected skill.
 * elapsed counts client ticks since the last snapshot and drives both the remaining-time text and
 * whether select is still enabled.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.network.CopyNetwork;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class CopyLibraryScreen extends ModernScreen {
    /**
     * Replaced whole by receive; entries, capacity and points are read only from the current
     * snapshot.
     */
    private CopyNetwork.Snapshot state;
    private EditBox search;
    private int scroll;
    /**
     * Index into visible, not into the snapshot's entries; -1 means nothing is selected.
     */
    private int selected = -1;
    /**
     * Ticks since the snapshot arrived. It is reset to zero on each refresh, so countdowns restart
     * from the server's seconds.
     */
    private int elapsed;
    private List<CopyNetwork.Entry> visible = List.of();
    private Button use, copy, forget, learn;
    private final Screen parent;
    /**
     * Display names are cached by skill id plus mode, so the registry and translation lookups run
     * once per key for as long as this screen lives.
     */
    private final Map<String, String> names = new HashMap<>();

    public CopyLibraryScreen(Screen parent, CopyNetwork.Snapshot state) {
        super(Component.translatable("skill.tensuraevolution.copy.library"));
        this.parent = parent; this.state = state;
    }

    public static void receive(CopyNetwork.Snapshot state) {
        Minecraft minecraft = Minecraft.getInstance();
        // Only a snapshot for the same source reuses the open screen, which keeps its search text,
        // scroll and selection and reapplies the filter to the new entries.
        if (minecraft.screen instanceof CopyLibraryScreen current && current.state.source().equals(state.source())) {
            current.state = state; current.elapsed = 0; current.filter();
        } else minecraft.setScreen(new CopyLibraryScreen(minecraft.screen, state));
    }

    @Override
    protected void init() {
        int x = left(), y = top(), w = panelWidth();
        // init runs again when the window is resized, so the typed query is carried into the new
        // box.
        String previous = search == null ? "" : search.getValue();
        search = addRenderableWidget(new EditBox(font, x + 12, y + 34, w - 24, 20,
                Component.translatable("skill.tensuraevolution.copy.search")));
        search.setHint(Component.translatable("skill.tensuraevolution.copy.search"));
        search.setMaxLength(120); search.setValue(previous);
        // Any edit jumps back to the top and clears the selection, because row indices change with
        // the filter.
        search.setResponder(value -> { scroll = 0; selected = -1; filter(); });
        // Three equal buttons fill the panel width minus 12 px margins on both sides and two 6 px
        // gaps, hence w - 36; for w = 636 each button is 200 px.
        int third = (w - 36) / 3, controls = y + panelHeight() - 76;
        use = addRenderableWidget(new ModernButton(x + 12, controls, third, 20,
                Component.translatable("skill.tensuraevolution.copy.select"), b -> request(0)));
        copy = addRenderableWidget(new ModernButton(x + 18 + third, controls, third, 20,
                Component.translatable("skill.tensuraevolution.copy.experiment"), b -> request(1)));
        forget = addRenderableWidget(new ModernButton(x + 24 + third * 2, controls, third, 20,
                Component.translatable("skill.tensuraevolution.copy.discard"), b -> request(2)));
        learn = addRenderableWidget(new ModernButton(x + 12, controls + 26, w - 112, 20,
                Component.translatable("skill.tensuraevolution.copy.shop"), b -> {
            CopyNetwork.Entry entry = chosen();
            if (entry != null) minecraft.setScreen(new TensuraSkillShopScreen(this, entry.skill()));
        }));
        addRenderableWidget(new ModernButton(x + w - 94, controls + 26, 82, 20,
                Component.translatable("gui.done"), b -> onClose()));
        filter();
    }

    private int panelWidth() { return Math.min(640, width - 24); }
    private int panelHeight() { return Math.min(420, height - 20); }
    private int left() { return (width - panelWidth()) / 2; }
    private int top() { return (height - panelHeight()) / 2; }
    /**
     * Rows are 28 px high and fill the space left after the header, search box and controls; a 420
     * px panel gives (420 - 162) / 28 = 9 rows, and there is never fewer than one.
     */
    private int rows() { return Math.max(1, (panelHeight() - 162) / 28); }

    private void filter() {
        String query = search == null ? "" : search.getValue().toLowerCase(Locale.ROOT);
        // Matches against the display name and skill id together, so an empty query keeps every
        // entry; copied entries sort first, then entries sort by lowercased name.
        visible = state.entries().stream()
                .filter(e -> (name(e) + " " + e.skill()).toLowerCase(Locale.ROOT).contains(query))
                .sorted(Comparator.comparing(CopyNetwork.Entry::copied).reversed()
                        .thenComparing(e -> name(e).toLowerCase(Locale.ROOT)))
                .toList();
        // Caps scroll so the last page stays full: 20 matches and 9 rows allow scroll values 0 to
        // 11.
        scroll = Math.clamp(scroll, 0, Math.max(0, visible.size() - rows()));
        if (selected >= visible.size()) selected = -1;
        buttons();
    }

    private String name(CopyNetwork.Entry entry) {
        return names.computeIfAbsent(entry.skill() + "/" + entry.mode(), key -> {
            try {
                ManasSkill skill = SkillAPI.getSkillRegistry().get(entry.skill());
                // Unknown skills, blank translations and any runtime failure all fall back to the
                // name sent with the entry.
                if (skill == null) return entry.name();
                // A non-negative mode on a Tensura skill shows the name of that mode instead of
                // the skill's own name.
                var label = skill instanceof TensuraSkill ts && entry.mode() >= 0
                        ? ts.getModeName(skill.createDefaultInstance(), entry.mode()) : skill.getName();
                String native_ = SkillDescriptions.nativeText(label, Minecraft.getInstance().options.languageCode);
                return native_.isBlank() ? entry.name() : native_;
            } catch (RuntimeException ignored) { return entry.name(); }
        });
    }

    private CopyNetwork.Entry chosen() {
        return selected >= 0 && selected < visible.size() ? visible.get(selected) : null;
    }

    private void buttons() {
        // Skips until init has created the buttons.
        if (use == null) return;
        CopyNetwork.Entry entry = chosen();
        // Select stays enabled only while the copy has time left: 30 seconds become 600 ticks, so
        // it switches off once elapsed reaches 600.
        use.active = entry != null && entry.copied() && entry.seconds() * 20 > elapsed;
        copy.active = entry != null && !entry.copied() && entry.allowed();
        forget.active = entry != null && entry.copied();
        learn.active = entry != null && entry.analyzed();
    }

    private void request(int action) {
        CopyNetwork.Entry entry = chosen();
        if (entry != null) {
            // Blocks repeat clicks while the request goes out; the next tick's buttons call
            // recomputes these three flags from the current snapshot.
            use.active = copy.active = forget.active = false;
            CopyNetwork.request(state, action, entry);
        }
    }

    @Override public void tick() { elapsed++; buttons(); }
    @Override public boolean isPauseScreen() { return false; }
    @Override public void onClose() { minecraft.setScreen(parent); }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The cast applies before the division, and truncation toward zero also maps the few
        // pixels above the list to row 0, which is why the check below requires my >= top + 66; a
        // click 60 px into the list gives row 2.
        int row = (int) (my - top() - 66.0d) / 28;
        if (button == 0 && mx >= left() + 12 && mx < left() + panelWidth() - 12
                && my >= top() + 66 && row < rows() && scroll + row < visible.size()) {
            selected = scroll + row; buttons(); UiSounds.play(UiSounds.Cue.SELECT); return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
        // Each wheel notch moves three rows whatever its magnitude, clamped the same way as in
        // filter.
        scroll = Math.clamp(scroll - (int) Math.signum(vertical) * 3, 0, Math.max(0, visible.size() - rows()));
        return true;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        renderBackground(g, mx, my, partial); int x = left(), y = top(), w = panelWidth();
        ModernUI.panel(g, x, y, w, panelHeight());
        g.drawString(font, title, x + 12, y + 12, ModernUI.ORANGE, false);
        g.drawString(font, Component.translatable("skill.tensuraevolution.copy.capacity",
                        state.capacity(), state.points()), x + 12, y + panelHeight() - 94,
                ModernUI.MUTED, false);
        for (int n = 0; n < rows() && scroll + n < visible.size(); n++) {
            CopyNetwork.Entry entry = visible.get(scroll + n); int ry = y + 66 + n * 28;
            ModernUI.row(g, x + 10, ry - 3, w - 20, 26, selected == scroll + n,
                    mx >= x + 10 && mx < x + w - 10 && my >= ry - 3 && my < ry + 23);
            // Copied entries show seconds left, floored at zero; analysed ones show their price;
            // all others show the creation option.
            String detail = entry.copied()
                    ? Component.translatable("skill.tensuraevolution.copy.remaining",
                            Math.max(0, entry.seconds() - elapsed / 20)).getString()
                    : entry.analyzed()
                    ? Component.translatable("skill.tensuraevolution.copy.analysis_price",
                            entry.price()).getString()
                    : Component.translatable("skill.tensuraevolution.copy.creation_option").getString();
            // Names are cut to leave 170 px for the detail column, which is itself cut to 146 px;
            // entries that are not allowed are drawn muted.
            g.drawString(font, font.plainSubstrByWidth(name(entry), w - 170), x + 14, ry,
                    entry.allowed() ? ModernUI.TEXT : ModernUI.MUTED, false);
            g.drawString(font, font.plainSubstrByWidth(detail, 146), x + w - 158, ry + 1,
                    ModernUI.MUTED, false);
        }
        // Widgets are drawn last, so the buttons and search box appear over the panel.
        super.render(g, mx, my, partial);
    }
}
