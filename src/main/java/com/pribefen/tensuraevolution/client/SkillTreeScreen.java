/*
 * Screen that shows one selected skill between the skills it requires and the skills that follow
 * it, each as a button passing its id to the open callback. init builds the dependency graph once
 * from SkillCatalog and PrerequisiteRules, adding mob regeneration dependencies in pet mode, then
 * rebuild lays out buttons for the rows in the current scroll window. render draws headers and, on
 * wide layouts, connector lines between visible nodes that the graph links. tick calls sync every
 * 40 ticks and rebuilds so the status labels refresh.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.LocalizedText;
import com.pribefen.tensuraevolution.core.MenuFrame;
import com.pribefen.tensuraevolution.core.MobRegenerationRules;
import com.pribefen.tensuraevolution.core.PrerequisiteRules;
import com.pribefen.tensuraevolution.core.ShopLayout;
import com.pribefen.tensuraevolution.core.SkillCatalog;
import com.pribefen.tensuraevolution.core.SkillPaths;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

public final class SkillTreeScreen extends ModernScreen {
    private final Screen parent; private final ResourceLocation selected; private final boolean pet; private final Consumer<ResourceLocation> open;
    /**
     * status supplies the state text shown on each button and tooltip; sync is called on the tick
     * interval.
     */
    private final Function<ResourceLocation, String> status; private final Runnable sync; private int cooldown; private SkillPaths graph;
    /**
     * before and after are set once with the graph and both scroll together under the single
     * scroll offset.
     */
    private List<ResourceLocation> before, after; private ShopLayout box; private int scroll, visibleRows;
    /**
     * Position and width of each drawn button, used to anchor connector lines.
     */
    private record Node(ResourceLocation id, int x, int y, int width) { }
    private final List<Node> nodes = new ArrayList<>();

    public SkillTreeScreen(Screen parent, ResourceLocation selected, boolean pet, Consumer<ResourceLocation> open, Function<ResourceLocation, String> status, Runnable sync) {
        super(LocalizedText.component("Árvore de skills"));
        this.parent = parent; this.selected = selected; this.pet = pet; this.open = open; this.status = status; this.sync = sync;
    }

    @Override protected void init() {
        box = MenuFrame.of(width, height, 840, 430).shop();
        SkillIcons.clear();
        // init runs again on resize, and the null check keeps the graph and lists from being
        // rebuilt then.
        if (graph == null) {
            var rules = new LinkedHashMap<ResourceLocation, List<ResourceLocation>>();
            for (var e : SkillCatalog.all()) {
                var ids = new LinkedHashSet<>(PrerequisiteRules.requiredSkillIds(e.id()));
                // The LinkedHashSet drops duplicate dependencies while keeping prerequisite order
                // first.
                if (pet) for (var id : MobRegenerationRules.dependencies(e.id().toString())) ids.add(ResourceLocation.parse(id));
                rules.put(e.id(), List.copyOf(ids));
            }
            graph = new SkillPaths(rules); before = graph.ancestors(selected); after = graph.successors(selected);
        }
        // Rows are 30 pixels, with 124 pixels reserved on wide layouts and 188 on narrow ones.
        // Example: height 430 on a wide layout gives (430-124)/30 = 10 rows. scroll is clamped
        // because a resize can lower the maximum.
        visibleRows = Math.max(1, (box.height() - (box.wide() ? 124 : 188)) / 30); scroll = Math.min(scroll, maxScroll());
        rebuild();
    }

    /**
     * Example: 14 prerequisites, 3 successors and 10 rows allow 4 rows of scrolling.
     */
    private int maxScroll() { return Math.max(0, Math.max(before.size(), after.size()) - visibleRows); }

    private void rebuild() {
        // Widgets and nodes are cleared first, so repeated rebuilds from scrolling and ticks do
        // not stack buttons.
        clearWidgets(); nodes.clear(); int x = box.x(), y = box.y(), w = box.width();
        addRenderableWidget(new ModernButton(x + 10, box.footer(), 80, 20, "Voltar", b -> onClose()));
        addRenderableWidget(new ModernButton(x + 94, box.footer(), w - 104, 20, "Abrir skill selecionada na loja", b -> open.accept(selected)));
        if (box.wide()) {
            // Three equal columns with the selected skill in the middle. Example: w 840 gives cw
            // 260, so the columns start at x+10, x+290 and x+570.
            int cw = (w - 60) / 3; node(selected, x + 30 + cw, y + 76, cw);
            for (int i = 0; i < visibleRows; i++) { int index = scroll + i, ny = y + 76 + i * 30;
                if (index < before.size()) node(before.get(index), x + 10, ny, cw);
                if (index < after.size()) node(after.get(index), x + 50 + cw * 2, ny, cw); }
        } else {
            // Narrow layout puts the selected skill full width on top and splits the lists into
            // two half-width columns below.
            node(selected, x + 10, y + 55, w - 20); int half = (w - 28) / 2;
            for (int i = 0; i < visibleRows; i++) { int index = scroll + i, ny = y + 103 + i * 30;
                if (index < before.size()) node(before.get(index), x + 10, ny, half);
                if (index < after.size()) node(after.get(index), x + 18 + half, ny, half); }
        }
    }

    private void node(ResourceLocation id, int x, int y, int w) {
        // Ids missing from the catalog get neither a button nor a Node, so no connector can reach
        // them.
        var e = SkillCatalog.find(id); if (e == null) return; nodes.add(new Node(id, x, y, w));
        var button = new ModernButton(x, y, w, 26, MultilingualSkillIndex.name(e), b -> open.accept(id)).skill(e.skill(), status.apply(id));
        button.setTooltip(Tooltip.create(LocalizedText.component(MultilingualSkillIndex.name(e) + "\n" + status.apply(id) + "\n" + PrerequisiteRules.explanation(id) + "\nClique para ver descrição e comprar na loja.")));
        addRenderableWidget(button);
    }

    @Override public void render(GuiGraphics g, int mx, int my, float partial) {
        renderBackground(g, mx, my, partial); ModernUI.panel(g, box.x(), box.y(), box.width(), box.height()); int x = box.x(), y = box.y(), w = box.width();
        LocalizedDraw.drawString(g, font, "ÁRVORE DE SKILLS", x + 10, y + 12, ModernUI.CYAN, false);
        LocalizedDraw.drawPreparedString(g, font, ModernUI.trim(font, "Clique nos ícones/nomes para abrir e comprar. Roda: mais caminhos.", w - 20), x + 10, y + 37, ModernUI.MUTED, false);
        // Column width must match the one rebuild uses so headers line up with the buttons.
        int cw = box.wide() ? (w - 60) / 3 : (w - 28) / 2;
        LocalizedDraw.drawString(g, font, "REQUISITOS / ROTAS (" + before.size() + ")", x + 10, y + (box.wide() ? 59 : 88), ModernUI.ORANGE, false);
        LocalizedDraw.drawPreparedString(g, font, ModernUI.trim(font, "PRÓXIMAS SKILLS (" + after.size() + ")", cw), box.wide() ? x + 50 + cw * 2 : x + 18 + cw, y + (box.wide() ? 59 : 88), ModernUI.CYAN, false);
        // Connectors are drawn only on wide layouts, and only when the required skill is also
        // visible.
        if (box.wide()) for (var target : nodes) for (var dependency : graph.requirements(target.id())) {
            var source = nodes.stream().filter(n -> n.id().equals(dependency)).findFirst().orElse(null); if (source == null) continue;
            int color = 0x995393AB, fromY = source.y() + 13, toY = target.y() + 13;
            // Source and target in the same column: the line leaves the right edge, bends 6 pixels
            // out and returns to the target's right edge.
            if (source.x() == target.x()) { int bend = source.x() + source.width() + 6; g.hLine(source.x() + source.width(), bend, fromY, color); g.vLine(bend, Math.min(fromY, toY), Math.max(fromY, toY), color); g.hLine(target.x() + target.width(), bend, toY, color); }
            else { int fromX = source.x() + source.width(), toX = target.x(), bend = (fromX + toX) / 2;
                g.hLine(fromX, bend, fromY, color); g.vLine(bend, Math.min(fromY, toY), Math.max(fromY, toY), color); g.hLine(bend, toX, toY, color);
                LocalizedDraw.drawString(g, font, "›", toX - 7, toY - 4, ModernUI.CYAN, false); }
        }
        if (before.isEmpty()) LocalizedDraw.drawString(g, font, "Nenhuma skill anterior.", x + 10, y + (box.wide() ? 80 : 108), ModernUI.MUTED, false);
        if (after.isEmpty()) LocalizedDraw.drawPreparedString(g, font, ModernUI.trim(font, "Sem evolução mapeada.", cw), box.wide() ? x + 50 + cw * 2 : x + 18 + cw, y + (box.wide() ? 80 : 108), ModernUI.MUTED, false);
        // The hint is drawn only when the panel is at least 210 pixels tall.
        if (box.height() >= 210) LocalizedDraw.drawPreparedString(g, font, ModernUI.trim(font, "Rotas alternativas não exigem todas as skills. Confira o requisito completo ao abrir.", w - 20), x + 10, box.footer() - 15, ModernUI.MUTED, false);
        super.render(g, mx, my, partial);
    }

    /**
     * Each wheel event moves one row in the sign's direction, clamped to 0 through maxScroll.
     */
    @Override public boolean mouseScrolled(double mx, double my, double dx, double dy) { scroll = Math.clamp(scroll + (dy > 0 ? -1 : dy < 0 ? 1 : 0), 0, maxScroll()); rebuild(); return true; }
    /**
     * cooldown starts at 0, so the first tick syncs at once, then every 40 ticks after that.
     */
    @Override public void tick() { if (cooldown-- <= 0) { sync.run(); cooldown = 40; rebuild(); } }
    @Override public void onClose() { minecraft.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
}
