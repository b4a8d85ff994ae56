/*
 * Client screen that lists the skills a pet mob can hold and lets the player buy them or switch
 * their automatic use, always paying with that mob's own SP. All data comes from the snapshot that
 * `MobShopState.client(uuid)` returns; `refresh` reacts only when that snapshot object changes,
 * and then it clears finished transactions and rebuilds the filtered list. `tick` drives polling,
 * the search delay and the timeout for a transaction still awaiting a reply. `init` builds the
 * widgets and sends the first request. `render` and the mouse handlers read the same `visible`,
 * `scroll` and `selected` state that `filter` maintains.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.LocalizedText;
import com.pribefen.tensuraevolution.core.MobShopState;
import com.pribefen.tensuraevolution.core.MobShopView;
import com.pribefen.tensuraevolution.core.MobSkillMastery;
import com.pribefen.tensuraevolution.core.MobSkillRules;
import com.pribefen.tensuraevolution.core.MobStatusState;
import com.pribefen.tensuraevolution.core.ShopCategory;
import com.pribefen.tensuraevolution.core.ShopLayout;
import com.pribefen.tensuraevolution.core.ShopMode;
import com.pribefen.tensuraevolution.core.ShopSort;
import com.pribefen.tensuraevolution.core.SkillCatalog;
import com.pribefen.tensuraevolution.core.SkillSearch;
import com.pribefen.tensuraevolution.core.UiText;
import com.pribefen.tensuraevolution.network.MobShopNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public final class MobSkillShopScreen extends ModernScreen {
    /**
     * `view` is 0 for compatible skills, 1 for the mob's own skills and 2 for all skills.
     * `pending` holds the id of the transaction awaiting a reply, or -1 when none is in flight.
     * `cooldown`, `age`, `searchDelay` and `syncWait` are tick counters. `indexGeneration` starts
     * at -1, so the first tick clears the document cache.
     */
    private final Screen parent; private final int entity; private final UUID uuid; private final List<SkillCatalog.Entry> all = new ArrayList<>(), visible = new ArrayList<>(); private final Map<ResourceLocation, SkillSearch.Document> documents = new HashMap<>(); private EditBox search; private ShopSort sort = ShopSort.RELEVANCE; private Button buy, toggle, tree, detail; private ShopLayout layout; private int x, y, w, h, left, rows, scroll, view, cooldown, pending = -1, age, searchDelay, syncWait; private ResourceLocation selected, confirmation; private ShopCategory category = ShopCategory.ALL; private long confirmationRevision, indexGeneration = -1; private MobShopState.Snapshot lastState; private String notice = "";
    public MobSkillShopScreen(Screen parent, int entity, UUID uuid) { this(parent, entity, uuid, false); }
    /**
     * A `learnedOnly` value of true opens the screen on view 1, which lists only skills the mob
     * already has.
     */
    public MobSkillShopScreen(Screen parent, int entity, UUID uuid, boolean learnedOnly) { super(LocalizedText.component("Loja de skills do mob")); view = learnedOnly ? 1 : 0; this.parent = parent; this.entity = entity; this.uuid = uuid; }
    /**
     * `init` runs again on every resize and when the tree screen returns here, and it replaces the
     * search box each time. The typed query is read first so it survives.
     */
    @Override protected void init() {
        String query = search == null ? "" : search.getValue();
        // `rows` is how many 22-pixel rows fit between the list top and the footer. For example, a
        // gap of 230 pixels after the 12-pixel margin gives 10 rows, and a negative gap gives 0.
        layout = ShopLayout.of(width, height); w = layout.width(); h = layout.height(); x = layout.x(); y = layout.y(); left = layout.wide() ? layout.listWidth() : w - 24; rows = Math.max(0, (layout.footer() - 12 - listY()) / 22);
        int sortWidth = Math.min(150, Math.max(106, w / 4));
        // Changing the sort order also drops any armed confirmation and returns to the top, so the
        // player never confirms a row they cannot see.
        ModernButton sortButton = addRenderableWidget(new ModernButton(x + w - 8 - sortWidth, y + offset(44, 34), sortWidth, offset(18, 16), UiText.tr("ui.shop.sort." + sort.key), b -> { sort = sort.next(); b.setMessage(UiText.tr("ui.shop.sort." + sort.key)); confirmation = null; scroll = 0; filter(state()); }));
        sortButton.setTooltip(Tooltip.create(UiText.tr("ui.shop.sort_hint")));
        search = new EditBox(font, x + 8, y + offset(44, 34), w - 20 - sortWidth, offset(18, 16), LocalizedText.component("Pesquisar skills"));
        // Typing only sets a three-tick delay. `tick` runs `filter` once the delay reaches zero,
        // rather than on every keystroke.
        search.setMaxLength(120); search.setHint(LocalizedText.component("Nome, descrição, categoria ou mod...")); search.setValue(query); search.setResponder(q -> { searchDelay = 3; scroll = 0; confirmation = null; }); addRenderableWidget(search);
        int bw = layout.wide() ? (left - 12) / 3 : (w - 138) / 3; String[] labels = {"Compatíveis", "Do mob", "Todas"};
        // The loop index is copied into `id` so each lambda captures its own view number.
        for (int i = 0; i < 3; i++) { int id = i; addRenderableWidget(new ModernButton(x + 8 + i * (bw + 4), y + offset(68, 54), bw, offset(20, 18), labels[i], b -> { view = id; scroll = 0; confirmation = null; filter(state()); }).selected(() -> view == id)); }
        // These page buttons move by a whole page of `rows` and stay between 0 and `maxScroll()`.
        if (layout.wide()) addRenderableWidget(ModernButton.build(LocalizedText.component("▲"), b -> scroll = Math.max(0, scroll - rows), x + left - 48, y + h - 30, 20, 20)); if (layout.wide()) addRenderableWidget(ModernButton.build(LocalizedText.component("▼"), b -> scroll = Math.min(maxScroll(), scroll + rows), x + left - 24, y + h - 30, 20, 20));
        // In the narrow layout the list and the details share one area. Back therefore first
        // clears the selection to show the list again, and closes the screen only on a second
        // press.
        addRenderableWidget(ModernButton.build(LocalizedText.component("Voltar"), b -> { if (!layout.wide() && selected != null) { selected = null; confirmation = null; } else onClose(); }, x + 8, y + h - 30, 70, 20));
        buy = addRenderableWidget(ModernButton.build(LocalizedText.component("Revisar compra"), b -> purchase(), layout.wide() ? x + left + 16 : x + 90, y + h - 30, layout.wide() ? w - left - 24 : w - 100, 20));
        toggle = addRenderableWidget(ModernButton.build(LocalizedText.component("Uso automático"), b -> toggle(), layout.wide() ? x + left + 16 : x + w - 115, y + offset(68, 54), layout.wide() ? w - left - 24 : 105, 20));
        // Each button spans from one boundary to the next, and the boundaries come from cumulative
        // integer division. With `w - 16` at 200 and four categories they fall at 0, 50, 100, 150
        // and 200, so the widths add up exactly. Setting `searchDelay` to 0 cancels a pending
        // search refilter, because `filter` runs here already.
        ShopCategory[] categories = ShopCategory.values(); for (int i = 0; i < categories.length; i++) { ShopCategory c = categories[i]; int start = x + 8 + (w - 16) * i / categories.length; int end = x + 8 + (w - 16) * (i + 1) / categories.length; addRenderableWidget(new CategoryIconButton(start, y + offset(94, 76), end - start - 1, c, () -> category == c, b -> { category = c; scroll = 0; confirmation = null; searchDelay = 0; filter(state()); })); }
        // Setting `lastState` to null makes the next `refresh` treat the current snapshot as new.
        // The catalog is reloaded before the first `filter` and the server request.
        int detailButtonWidth = (layout.detailWidth() - 4) / 2; tree = addRenderableWidget(new ModernButton(layout.detailX(), listY(), detailButtonWidth, 20, "Árvore", b -> openTree())); detail = addRenderableWidget(new ModernButton(layout.detailX() + detailButtonWidth + 4, listY(), layout.detailWidth() - detailButtonWidth - 4, 20, "Descrição", b -> { SkillCatalog.Entry e = selected == null ? null : SkillCatalog.find(selected); if (e != null) minecraft.setScreen(new SkillDescriptionScreen(this, e)); })); ((ModernButton) buy).featured(true).sound(UiSounds.Cue.CONFIRM); SkillIcons.clear(); all.clear(); all.addAll(SkillCatalog.all()); lastState = null; filter(state()); request(); }
    private MobShopState.Snapshot state() { return MobShopState.client(uuid); }
    /**
     * Each request resets `cooldown` to 40, so `tick` polls again only after that many idle ticks.
     */
    private void request() { MobShopNetwork.request(entity, uuid); cooldown = 40; }
    /**
     * Panels shorter than 200 pixels use the compact spacing.
     */
    private int offset(int normal, int compact) { return h < 200 ? compact : normal; }
    private int listY() { return y + offset(120, 102); }
    /**
     * For example, 25 visible skills with 10 rows give a maximum scroll of 15, and a list shorter
     * than `rows` gives 0.
     */
    private int maxScroll() { return Math.max(0, visible.size() - rows); }

    private void filter(MobShopState.Snapshot s) {
        // A missing or invalid snapshot empties the list and resets the selection, because no item
        // data is available.
        visible.clear(); if (s == null || !s.valid()) { selected = null; confirmation = null; scroll = 0; return; }
        String query = SkillSearch.normalize(search == null ? "" : search.getValue()); Map<ResourceLocation, Integer> scores = new HashMap<>();
        // A skill is skipped when the snapshot has no item for it or when it fails the category
        // test. In view 0 it is also skipped unless it is present or supported, and in view 1
        // unless it is present. An empty query gives every row a score of 0. A negative score
        // hides the row. Search documents are built once per id and cached until the index
        // generation changes.
        for (SkillCatalog.Entry e : all) { MobShopState.Item q = s.items().get(e.id()); if (q == null || !category.matches(e.skill()) || view == 0 && !q.exists() && !q.supported() || view == 1 && !q.exists()) continue; int score = query.isEmpty() ? 0 : SkillSearch.scoreNormalized(query, documents.computeIfAbsent(e.id(), id -> MultilingualSkillIndex.document(e))); if (score >= 0) { visible.add(e); scores.put(e.id(), score); } }
        // The comparator gets key functions for name, cost, search score, presence (present skills
        // first) and id. After sorting, `scroll` is clamped because the list may have shrunk.
        visible.sort(sort.comparator(MultilingualSkillIndex::name, e -> s.items().get(e.id()).cost(), e -> scores.getOrDefault(e.id(), 0), e -> s.items().get(e.id()).exists() ? 0 : 1, e -> e.id().toString())); scroll = Math.min(scroll, maxScroll());
        // A selection that the new filter hides is cleared along with its confirmation.
        if (selected != null && visible.stream().noneMatch(e -> e.id().equals(selected))) { selected = null; confirmation = null; }
    }

    // The first click arms a confirmation for the current revision; a second click at the same revision sends the purchase.
    private void purchase() { if (!ShopMode.enabled()) return; MobShopState.Snapshot s = state(); refresh(s); MobShopState.Item q = MobShopView.item(s, selected); if (s == null || !s.valid() || q == null || !q.purchasable(s.points()) || pending >= 0) return; if (!selected.equals(confirmation) || confirmationRevision != s.revision()) { confirmation = selected; confirmationRevision = s.revision(); notice = "Revise preço e requisitos; clique novamente para confirmar."; return; } pending = MobStatusState.nextTransaction(); age = 0; notice = "Confirmando compra com os SP do mob..."; MobShopNetwork.buy(entity, uuid, selected, s.revision(), pending); confirmation = null; }
    /**
     * Only purchased skills can be toggled, and only while no other transaction is pending. The
     * request carries the inverse of the current automatic flag, with no confirmation step.
     */
    private void toggle() { MobShopState.Snapshot s = state(); refresh(s); MobShopState.Item q = MobShopView.item(s, selected); if (s == null || !s.valid() || q == null || !q.purchased() || pending >= 0) return; pending = MobStatusState.nextTransaction(); age = 0; notice = "Enviando comando..."; MobShopNetwork.toggle(entity, uuid, selected, s.revision(), pending, !q.automatic()); }

    /**
     * The identity check means `refresh` does real work only when a new snapshot object arrives. A
     * snapshot echoing the pending transaction id completes that transaction and shows its notice.
     * An armed confirmation is dropped when the item is gone, is already present, or the revision
     * has moved. This forces a fresh review against the new price.
     */
    private void refresh(MobShopState.Snapshot s) { if (s == lastState) return; if (s != null && pending >= 0 && s.transaction() == pending) { pending = -1; notice = s.notice(); } MobShopState.Item q = MobShopView.item(s, selected); if (s == null || !s.valid()) { pending = -1; notice = ""; confirmation = null; } if (q == null || q.exists()) confirmation = null; if (s != null && confirmationRevision != s.revision()) confirmation = null; lastState = s; filter(s); }
    /**
     * `refresh` runs first, so a reply that has just arrived clears `pending` before the 200-tick
     * timeout check. `cooldown` is decremented only while nothing is pending, and the
     * post-decrement means a request goes out on the tick it reaches 0. When the multilingual
     * index changes, cached documents are dropped. The list is refiltered only for a non-blank
     * query, since only search scores depend on them.
     */
    @Override public void tick() { MobShopState.Snapshot s = state(); refresh(s); if (s == null) syncWait = Math.min(1000, syncWait + 1); else syncWait = 0; if (searchDelay > 0 && --searchDelay == 0) filter(s); if (indexGeneration != MultilingualSkillIndex.generation()) { indexGeneration = MultilingualSkillIndex.generation(); documents.clear(); if (search != null && !search.getValue().isBlank()) filter(s); } if (pending >= 0 && ++age > 200) { pending = -1; notice = "Sem confirmação. Atualizando o saldo..."; request(); } if (pending < 0 && cooldown-- <= 0) request(); updateButtons(s); }
    /**
     * The buy label starts with CONFIRM only when the selected skill is the armed one. A skill
     * that is already present cannot be bought and keeps its label saying it is preserved. For a
     * skill that is not purchased, the toggle label names regeneration when the id has a
     * regeneration rank above 0.
     */
    private void updateButtons(MobShopState.Snapshot s) { MobShopState.Item q = MobShopView.item(s, selected); buy.active = ShopMode.enabled() && s != null && s.valid() && pending < 0 && q != null && q.purchasable(s.points()); buy.setMessage(LocalizedText.component(q == null ? "Selecione uma skill" : q.exists() ? "Skill já presente — preservada" : (selected.equals(confirmation) ? "CONFIRMAR — " : "REVISAR — ") + q.cost() + " SP do mob")); detail.visible = tree.visible = selected != null; detail.active = tree.active = s != null && s.valid() && q != null; toggle.visible = layout.wide() || selected != null; toggle.active = s != null && s.valid() && pending < 0 && q != null && q.purchased(); toggle.setMessage(LocalizedText.component(q != null && q.purchased() ? "Automático: " + (q.automatic() ? "SIM — desativar" : "NÃO — ativar") : q != null && selected != null && MobSkillRules.regenerationRank(selected.toString()) > 0 ? "Regeneração automática" : "Skills próprias usam sua IA nativa")); }

    @Override public void render(GuiGraphics g, int mx, int my, float partial) {
        // The snapshot can change between ticks, so each frame refreshes it and the buttons before
        // drawing.
        MobShopState.Snapshot s = state(); refresh(s); updateButtons(s); renderBackground(g, mx, my, partial); ModernUI.panel(g, x, y, w, h);
        // After more than 900 ticks without a snapshot (`syncWait` is capped at 1000), the header
        // reports no server response instead of syncing.
        text(g, s == null ? syncWait > 900 ? "Loja do mob | Sem resposta do servidor" : "Loja do mob | Sincronizando..." : !s.valid() ? "Loja do mob | Pet indisponível" : "Loja de " + LocalizedText.data(s.name()), x + 10, y + 10, w - 20, 0xffffff);
        text(g, s == null ? syncWait > 900 ? "Reabra a loja perto do pet; confira se cliente e servidor usam a mesma versão." : "Consultando o servidor..." : !s.valid() ? "Compras e comandos indisponíveis. Você pode voltar à tela anterior." : "SP do mob: " + s.points() + " | +" + s.perLevel() + " SP por nível conquistado | " + category.label + " | " + visible.size() + " skills", x + 10, y + 28, w - 20, 0xffd080);
        // The list is drawn when the layout is wide or nothing is selected. Badges mark a bought
        // skill with ✓, a native skill with ★ and an unsupported skill with ×.
        if (layout.wide() || selected == null) for (MobShopView.Row row : MobShopView.page(s, visible, scroll, rows)) { SkillCatalog.Entry e = row.entry(); MobShopState.Item q = row.item(); int ry = listY() + row.index() * 22; g.fill(x + 8, ry, x + left + 4, ry + 21, e.id().equals(selected) ? 0xff3a4f66 : 0xff202834); SkillIcons.draw(g, e.skill(), x + 12, ry + 2, 18); String badge = q.exists() ? (q.purchased() ? "✓ " : "★ ") : q.supported() ? "" : "× "; text(g, badge + MultilingualSkillIndex.name(e), x + 35, ry + 2, left - 99, q.exists() ? 0x77ff99 : 0xffffff); text(g, q.exists() ? "Presente" : q.cost() + " SP", x + left - 60, ry + 2, 64, 0xffd080); text(g, q.exists() ? (q.purchased() ? "Comprada | " : "Nativa | ") + MobSkillMastery.label(q) : q.supported() ? e.category() + " | " + e.id().getNamespace() : "Uso por IA ainda não integrado", x + 35, ry + 12, left - 39, 0xacc7dc); }
        int dx = layout.detailX(), dy = listY() + 28, dw = layout.detailWidth(); SkillCatalog.Entry e = selected == null ? null : SkillCatalog.find(selected); MobShopState.Item q = MobShopView.item(s, selected);
        // Each `wrapped` call returns the y below its last line, so the detail sections stack up.
        // All of them stop 56 pixels above the panel bottom.
        if (e != null && q != null && (layout.wide() || selected != null)) { dy = wrapped(g, MultilingualSkillIndex.name(e), dx, dy, dw, y + h - 56, 0xffffff); dy = wrapped(g, q.exists() ? (q.purchased() ? "Comprada | " : "Própria do mob / nativa | ") + MobSkillMastery.label(q) : "Preço: " + q.cost() + " SP do mob", dx, dy + 3, dw, y + h - 56, 0xffd080); dy = wrapped(g, q.exists() ? (q.purchased() ? UiText.text(q.automatic() ? "ui.mob_skill.automatic_enabled" : "ui.mob_skill.automatic_disabled") : MobSkillRules.regenerationRank(e.id().toString()) > 0 ? "Regeneração nativa adaptada; habilidade e Mastery preservados." : "Mantém a IA nativa desta habilidade.") : q.blocked().isEmpty() ? q.requirements() : q.blocked(), dx, dy + 3, dw, y + h - 56, 0xacc7dc); if (q.exists() && MobSkillRules.regenerationRank(e.id().toString()) > 0) dy = wrapped(g, q.blocked().isEmpty() ? q.requirements() : q.blocked(), dx, dy + 3, dw, y + h - 56, 0xffcc88); wrapped(g, description(e), dx, dy + 3, dw, y + h - 56, 0xbebebe); }
        else if (layout.wide() || visible.isEmpty()) wrapped(g, s == null ? "Aguardando os dados da loja..." : !s.valid() ? "Este pet não está disponível. Ele pode ter morrido, saído do alcance ou mudado de dono. " + s.notice() : "Escolha uma skill. ★ identifica skills próprias do mob. Todas as compras usam exclusivamente o saldo deste pet.", dx, dy, dw, y + h - 56, 0xacc7dc);
        // A local notice takes precedence over the snapshot's notice, which takes precedence over
        // the default text. The tooltip is drawn after `super.render` so it appears above the
        // widgets.
        text(g, !notice.isEmpty() ? notice : s != null && !s.notice().isEmpty() ? s.notice() : "Skills e SP do jogador são independentes. Skills próprias permanecem intactas.", x + 10, y + h - 44, w - 20, 0xffd080); super.render(g, mx, my, partial); if (e != null && q != null && mx >= dx && mx < x + w - 8 && my >= listY() && my < y + h - 50) g.renderTooltip(font, font.split(LocalizedText.component(e.id() + "\n" + MobSkillMastery.label(q) + "\n" + q.requirements() + "\n" + q.blocked() + "\nAbra Descrição para ler o texto completo."), Math.min(340, width - 24)), mx, my);
    }
    /**
     * The tree screen calls this method to jump to a skill. Switching to view 2, the ALL category
     * and an empty search makes the target pass the filter, unless the snapshot has no item for
     * it. `setScreen(this)` then runs `init` again.
     */
    private void openRelated(ResourceLocation id) { view = 2; category = ShopCategory.ALL; search.setValue(""); selected = id; confirmation = null; scroll = 0; filter(state()); notice = "Skill aberta pela árvore. A compra usa SP do próprio mob."; minecraft.setScreen(this); }
    /**
     * The status function gives each tree node a live price, presence or block reason from the
     * current snapshot. `request` is passed so the tree can ask for fresh data.
     */
    private void openTree() { if (selected != null) minecraft.setScreen(new SkillTreeScreen(this, selected, true, this::openRelated, id -> { MobShopState.Item q = MobShopView.item(state(), id); return q == null ? "Consultando..." : q.exists() ? "Presente | " + MobSkillMastery.label(q) : q.cost() + " SP | " + (q.blocked().isEmpty() ? "Confira requisitos" : q.blocked()); }, this::request)); }
    /**
     * A description that throws, including a linkage failure, falls back to a fixed message with
     * the skill id.
     */
    private String description(SkillCatalog.Entry entry) { try { return SkillDescriptions.overview(entry.skill()); } catch (RuntimeException | LinkageError error) { return "Descrição indisponível: " + entry.id(); } }
    /**
     * The text is cut to fit `pixels`. The width is kept at least 1 so a narrow layout never
     * passes a zero or negative width.
     */
    private void text(GuiGraphics g, String s, int tx, int ty, int pixels, int color) { LocalizedDraw.drawPreparedString(g, font, font.plainSubstrByWidth(LocalizedText.text(s), Math.max(1, pixels)), tx, ty, color); }
    /**
     * Lines are 10 pixels apart. Drawing stops when a 9-pixel line would pass `end`, which clips
     * long text instead of overflowing.
     */
    private int wrapped(GuiGraphics g, String s, int tx, int ty, int pixels, int end, int color) { for (FormattedCharSequence line : font.split(LocalizedText.component(s), pixels)) { if (ty + 9 > end) break; LocalizedDraw.drawString(g, font, line, tx, ty, color); ty += 10; } return ty; }
    /**
     * The clicked index is `scroll` plus the row under the cursor. With `scroll` at 5 and a click
     * 50 pixels below the list top, it is 5 + 2 = 7. Any new selection clears the armed
     * confirmation.
     */
    @Override public boolean mouseClicked(double mx, double my, int button) { MobShopState.Snapshot s = state(); refresh(s); updateButtons(s); if (button == 0 && (layout.wide() || selected == null) && mx >= x + 8 && mx < x + left + 4 && my >= listY() && my < listY() + rows * 22) { int i = scroll + (int) (my - listY()) / 22; if (i < visible.size() && MobShopView.item(s, visible.get(i).id()) != null) { selected = visible.get(i).id(); confirmation = null; notice = ""; return true; } } return super.mouseClicked(mx, my, button); }
    /**
     * Each whole unit of sy moves one row. The cast truncates, so a fractional delta such as 0.5
     * does not scroll.
     */
    @Override public boolean mouseScrolled(double mx, double my, double sx, double sy) { refresh(state()); if ((layout.wide() || selected == null) && mx >= x + 8 && mx < x + left + 4 && my >= listY() && my < listY() + rows * 22) { scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) sy)); return true; } return super.mouseScrolled(mx, my, sx, sy); }
    /**
     * Closing returns to `parent` rather than to the game. The screen does not pause, so ticking
     * and polling continue.
     */
    @Override public void onClose() { minecraft.setScreen(parent); } @Override public boolean isPauseScreen() { return false; }
}
