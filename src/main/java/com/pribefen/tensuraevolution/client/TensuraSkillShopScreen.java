/*
 * Shows a skill shop: catalog entries are filtered by view (one category, all, or the free starter
 * pick), an optional racial-affinity toggle and a debounced text search, then sorted by a cycling
 * sort mode. A detail pane shows the selected entry's cost, requirements and description. Buying
 * takes two clicks (review, then confirm), sends a network request tagged with a transaction
 * number, and tick polls for the answer for up to 200 ticks. refresh re-derives button state from
 * the client ShopState snapshot on every tick and render, and rebuilds the index and filter when
 * the snapshot revision changes. init must run first because refresh and render use the widgets it
 * creates.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.ExceptionalSkillRules;
import com.pribefen.tensuraevolution.core.LocalizedText;
import com.pribefen.tensuraevolution.core.MenuFrame;
import com.pribefen.tensuraevolution.core.ProgressionGuideState;
import com.pribefen.tensuraevolution.core.ShopCategory;
import com.pribefen.tensuraevolution.core.ShopLayout;
import com.pribefen.tensuraevolution.core.ShopSort;
import com.pribefen.tensuraevolution.core.ShopState;
import com.pribefen.tensuraevolution.core.SkillCatalog;
import com.pribefen.tensuraevolution.core.SkillSearch;
import com.pribefen.tensuraevolution.core.UiText;
import com.pribefen.tensuraevolution.network.ProgressionGuideNetwork;
import com.pribefen.tensuraevolution.network.ShopNetwork;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.client.screen.AbilityCategoriesScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.glfw.GLFW;

/** Compact, keyboard-aware shop with server-validated purchases. */
public final class TensuraSkillShopScreen extends ModernScreen {
    /**
     * Row height in pixels for normal layouts; rowHeight() uses 24 instead when the shop area is
     * under 200 px tall.
     */
    private static final int ROW = 30;
    private final Screen parent;
    private ShopLayout layout;
    private MenuFrame frame;
    private Button buy, tree, detail, track, categoryToggle;
    private ModernButton starter;
    private AbilityCategoriesScreen.AbilityType abilityType;
    private Skill.SkillType skillFilter;
    private Magic.MagicType magicFilter;
    private ShopCategory category;
    /**
     * CATEGORY limits the list to the current category and ALL shows every entry. STARTER lists
     * entries for the free unique pick, shows prices as a pass and sends chooseStarter instead of
     * buy.
     */
    private enum View { CATEGORY, ALL, STARTER }
    private View view = View.CATEGORY;
    private boolean compatibleOnly;
    private String notice = "";
    /**
     * all holds the whole catalog reloaded in init; catalog is the filtered, sorted subset that
     * rows and scroll index into.
     */
    private final List<SkillCatalog.Entry> all = new ArrayList<>(), catalog = new ArrayList<>();
    /**
     * Search document per skill: the multilingual base document, merged with snapshot text when
     * that text is not blank.
     */
    private final Map<ResourceLocation, SkillSearch.Document> index = new HashMap<>();
    /**
     * Scores from the last filter() pass, fed to the sort comparator as its relevance key.
     */
    private final Map<ResourceLocation, Integer> scores = new HashMap<>();
    private EditBox search;
    private ShopSort sort = ShopSort.RELEVANCE;
    private ModernButton sortButton;
    /**
     * Caches the last race-tags plus requirements string per id, so the dynamic part is re-indexed
     * only when that text changes.
     */
    private final Map<ResourceLocation, String> dynamicText = new HashMap<>();
    /**
     * Remembers which base document instance was used per id; rebuildIndex compares by reference
     * to decide whether to re-merge.
     */
    private final Map<ResourceLocation, SkillSearch.Document> bases = new HashMap<>();
    private final Map<ResourceLocation, SkillSearch.Document> dynamicDocuments = new HashMap<>();
    /**
     * Generation of the multilingual index that was last used; tick rebuilds when it differs.
     */
    private long indexGeneration = -1L;
    /**
     * Countdown in ticks after a keystroke; filter() runs when it reaches zero, so typing only
     * re-filters 3 ticks after the last key.
     */
    private int searchDelay;
    /**
     * confirmation is the id armed by the first buy click. Any filter, selection or sort change
     * clears it, so a second click cannot confirm a stale review.
     */
    private ResourceLocation selected, confirmation;
    private String initialSearch = "";
    /**
     * Item and starter-redeemed flag captured at review time; refresh drops the confirmation if
     * ShopState.reviewChanged reports a difference.
     */
    private ShopState.Item reviewed;
    private boolean reviewedStarter;
    /**
     * pending is the transaction awaiting a server answer, or -1 for none. actionCooldown blocks
     * buying for 15 ticks after a send. syncCooldown counts down to the next catalog request.
     */
    private int scroll, syncCooldown, pending = -1, pendingTicks, actionCooldown;
    /**
     * revision -1 forces a rebuild on the first snapshot seen; selectedAt and answeredAt are
     * System.nanoTime stamps for the seal and answer animations.
     */
    private long revision = -1, selectedAt, answeredAt;
    private boolean accepted;
    private final ClassicMotion rowFocus = new ClassicMotion();
    private final ClassicMotion.ListFocus catalogFocus = new ClassicMotion.ListFocus();

    /**
     * Without a parent, onClose falls back to the native ability-categories screen for
     * abilityType.
     */
    public TensuraSkillShopScreen(AbilityCategoriesScreen.AbilityType type, Skill.SkillType skill, Magic.MagicType magic) { this(null, type, skill, magic); }
    /**
     * Opens in ALL view; the COMMON skill category is only the initial category for the toggle.
     */
    public TensuraSkillShopScreen(Screen parent) { this(parent, AbilityCategoriesScreen.AbilityType.SKILL, Skill.SkillType.COMMON, null); view = View.ALL; }
    /** Opens the complete shop searching for and selecting the given skill. */
    public TensuraSkillShopScreen(Screen parent, ResourceLocation analyzed) { this(parent); initialSearch = analyzed.toString(); selected = analyzed; }

    public TensuraSkillShopScreen(Screen parent, AbilityCategoriesScreen.AbilityType type, Skill.SkillType skill, Magic.MagicType magic) {
        super(LocalizedText.component("Skills / Loja"));
        this.parent = parent; abilityType = type; skillFilter = skill; magicFilter = magic;
        // Only the filter that matches the ability type is passed, e.g. type MAGIC with skill
        // COMMON gives ShopCategory.of(null, magic, false).
        category = ShopCategory.of(type==AbilityCategoriesScreen.AbilityType.SKILL?skill:null, type==AbilityCategoriesScreen.AbilityType.MAGIC?magic:null, type==AbilityCategoriesScreen.AbilityType.BATTLEWILL);
    }

    @Override protected void init() {
        // init also runs again on resize, so an existing box keeps its typed query; only the first
        // init uses initialSearch.
        var query = search == null ? initialSearch : search.getValue();
        frame = MenuFrame.of(width, height, 1020, 450);
        layout = frame.shop();
        MenuNavigation.add(this, frame, 1, widget -> addRenderableWidget(widget));
        int x = layout.x(), y = layout.y(), w = layout.width();
        int nav = layout.wide() ? 100 : 70, sx = x + (layout.wide() ? 130 : 58);
        // Status button width is clamped between 35 and 90 (wide) or 62. E.g. wide, x=0, w=1000,
        // nav=100, sx=130: 1000-200-24-130=646, so the width is 90.
        int sw = Math.min(layout.wide() ? 90 : 62, Math.max(35, x + w - nav * 2 - 24 - sx));
        // Status button is only added when the frame has no rail.
        if (frame.rail() == 0) addRenderableWidget(new ModernButton(sx, y + offset(8, 4), sw, 20, "Status", b -> minecraft.setScreen(new StatusScreen(this))));
        addRenderableWidget(new ModernButton(x + w - nav * 2 - 18, y + offset(8, 4), nav, 20, "Equipar", b -> openLoadout()));
        addRenderableWidget(new ModernButton(x + w - nav - 10, y + offset(8, 4), nav, 20, "Comunidade", b -> minecraft.setScreen(new SocialScreen(this))));
        // Sort button width is a quarter of the panel, clamped to 106..150; w=520 gives 130.
        int sortWidth = Math.min(150, Math.max(106, w / 4));
        sortButton = addRenderableWidget(new ModernButton(x + w - 10 - sortWidth, y + offset(40, 28), sortWidth, 18,
                UiText.tr("ui.shop.sort." + sort.key), b -> { sort = sort.next(); b.setMessage(UiText.tr("ui.shop.sort." + sort.key)); confirmation = null; scroll = 0; filter(); }));
        sortButton.setTooltip(Tooltip.create(UiText.tr("ui.shop.sort_hint")));
        search = new EditBox(font, x + 10, y + offset(40, 28), w - 24 - sortWidth, 18, LocalizedText.component("Pesquisar Skills"));
        search.setMaxLength(120); search.setHint(LocalizedText.component("Nome, mod, raça, elemento...")); search.setValue(query);
        // The responder only arms the debounce; tick performs the actual filter.
        search.setResponder(value -> { scroll = 0; confirmation = null; searchDelay = 3; });
        addRenderableWidget(search);
        // Three equal toggle buttons sharing the width minus margins and 4-px gaps.
        int fw = (w - 28) / 3;
        categoryToggle = addRenderableWidget(new ModernButton(x + 10, y + offset(64, 46), fw, offset(20, 18), "Categoria / Todas", b -> { view = view == View.CATEGORY ? View.ALL : View.CATEGORY; confirmation = null; scroll = 0; filter(); }).selected(() -> view == View.CATEGORY));
        addRenderableWidget(new ModernButton(x + 14 + fw, y + offset(64, 46), fw, offset(20, 18), "Afinidade racial", b -> { compatibleOnly = !compatibleOnly; confirmation = null; scroll = 0; filter(); }).selected(() -> compatibleOnly));
        // The starter view clears the search, the affinity toggle and the selection so every
        // eligible option is visible.
        starter = addRenderableWidget(new ModernButton(x + 18 + fw * 2, y + offset(64, 46), fw, offset(20, 18), "★ UNIQUE GRÁTIS", b -> { view = View.STARTER; compatibleOnly = false; selected = null; confirmation = null; scroll = 0; search.setValue(""); notice = "Escolha 1 Unique inicial: grátis, uma única vez por personagem."; filter(); }).featured(true));
        starter.setTooltip(Tooltip.create(LocalizedText.component("PASSE DE UNIQUE INICIAL\nEscolha 1 Unique elegível sem gastar SP. Resgate único por personagem.\nClique para ver as opções; a escolha exige confirmação na compra.")));
        var categories = ShopCategory.values();
        for (int i = 0; i < categories.length; i++) {
            // Edges are computed from cumulative products so rounding does not drift: with
            // w-20=500 and 3 categories the edges fall at 0, 166, 333, 500 from x+10, each button
            // 1 px narrower than its slot.
            var c = categories[i]; int left = x + 10 + (w - 20) * i / categories.length, right = x + 10 + (w - 20) * (i + 1) / categories.length;
            // The ALL icon is lit in ALL view and the matching icon in CATEGORY view; none are lit
            // in STARTER view.
            addRenderableWidget(new CategoryIconButton(left, y + offset(88, 66), right - left - 1, c,
                    () -> view == View.ALL ? c == ShopCategory.ALL : view == View.CATEGORY && c == category, b -> selectCategory(c)));
        }
        // Detail buttons share the detail width; track takes the remainder so integer rounding
        // leaves no gap.
        int detailButtonWidth = (layout.detailWidth() - 8) / 3;
        tree = addRenderableWidget(new ModernButton(layout.detailX(), listY(), detailButtonWidth, 20, "Árvore", b -> openTree()));
        detail = addRenderableWidget(new ModernButton(layout.detailX() + detailButtonWidth + 4, listY(), detailButtonWidth, 20, "Descrição", b -> openDescription()));
        track = addRenderableWidget(new ModernButton(layout.detailX() + 2 * (detailButtonWidth + 4), listY(), layout.detailWidth() - 2 * (detailButtonWidth + 4), 20, UiText.tr("ui.guide.track"), b -> {
            var goal = ProgressionGuideScreen.tracked();
            // Clicking while the selection is already the tracked goal sends null, which untracks
            // it.
            if (selected != null) ProgressionGuideNetwork.track(goal != null && selected.equals(goal.skill()) ? null : selected);
        }));
        addRenderableWidget(new ModernButton(x + 10, layout.footer(), 70, 20, "Voltar", b -> {
            // In a narrow layout the first press leaves the detail pane back to the list;
            // otherwise it closes the screen.
            if (!layout.wide() && selected != null) { selected = null; confirmation = null; } else onClose();
        }));
        buy = addRenderableWidget(new ModernButton(x + 90, layout.footer(), w - 100, 20, "Selecione uma skill", b -> purchase()).featured(true).sound(UiSounds.Cue.SELECT));
        SkillIcons.clear(); all.clear(); all.addAll(SkillCatalog.all());
        // revision reset so the next snapshot triggers a rebuild; the periodic sync restarts at 40
        // ticks.
        revision = -1; rebuildIndex(); filter(); requestSync(); syncCooldown = 40;
    }

    /**
     * Null while there is no player; callers treat a null item as "still loading".
     */
    private ShopState.Snapshot state() { return minecraft == null || minecraft.player == null ? null : ShopState.client(minecraft.player.getUUID()); }
    private ShopState.Item item(ResourceLocation id) { var s = state(); return s == null ? null : s.items().get(id); }

    private void rebuildIndex() {
        indexGeneration = MultilingualSkillIndex.generation();
        for (var e : all) {
            var q = item(e.id());
            // Dynamic search text is the snapshot's race tags and requirements, or empty until the
            // snapshot has the item.
            var text = q == null ? "" : q.raceTags() + " " + q.requirements();
            var base = MultilingualSkillIndex.document(e);
            boolean dynamicChanged = !text.equals(dynamicText.get(e.id()));
            if (dynamicChanged) {
                dynamicText.put(e.id(), text);
                dynamicDocuments.put(e.id(), SkillSearch.index(text));
            }
            if (dynamicChanged || base != bases.get(e.id())) {
                bases.put(e.id(), base);
                // Blank dynamic text uses the base document directly, skipping the merge.
                index.put(e.id(), text.isBlank() ? base : SkillSearch.merge(base, dynamicDocuments.get(e.id())));
            }
        }
    }

    private void filter() {
        catalog.clear(); scores.clear();
        // The query is normalized once and scored against every document with scoreNormalized.
        String query = search == null ? "" : SkillSearch.normalize(search.getValue());
        for (var e : all) {
            var q = item(e.id());
            // In STARTER view an entry is skipped if it has no item, or if it is not
            // starter-eligible and also has no unique owner, is restricted, or is not in the
            // UNIQUE category. CATEGORY view skips non-matching skills; the affinity toggle skips
            // entries without an item or without racial affinity.
            if (view == View.STARTER && (q == null || !q.starterEligible() && (q.uniqueOwner().isEmpty() || q.restricted() || !"UNIQUE".equals(e.category()))) || view == View.CATEGORY && !matchesCategory(e.skill()) || compatibleOnly && (q == null || !q.racialAffinity())) continue;
            // A missing document scores 0; a negative score drops the entry.
            var doc = index.get(e.id()); int score = doc == null ? 0 : SkillSearch.scoreNormalized(query, doc);
            if (score >= 0) { catalog.add(e); scores.put(e.id(), score); }
        }
        // Sort keys: name, cost (0 in STARTER view, null while unknown), search score, 1 for
        // race-incompatible entries, and the id string; ShopSort decides how they are combined.
        catalog.sort(sort.comparator(MultilingualSkillIndex::name, entry -> item(entry.id()) == null ? null : (view == View.STARTER ? 0 : item(entry.id()).cost()),
                entry -> scores.getOrDefault(entry.id(), 0), entry -> item(entry.id()) != null && !item(entry.id()).raceCompatible() ? 1 : 0,
                entry -> entry.id().toString()));
        // Clamps scroll when the list shrinks, e.g. 20 entries scrolled to 12 then filtered to 5
        // with 8 rows gives 0.
        scroll = Math.min(scroll, maxScroll());
        // A selection missing from the list is dropped, except in STARTER or affinity mode while
        // its item is still unknown, so it survives until the snapshot arrives.
        if (selected != null && catalog.stream().noneMatch(entry -> entry.id().equals(selected)) && (view != View.STARTER && !compatibleOnly || item(selected) != null)) { selected = null; confirmation = null; }
    }

    private Component filterLabel() {
        return UiText.tr("ui.shop.filter_active",
                LocalizedText.component(view == View.ALL ? "Todas as categorias" : view == View.STARTER ? "Unique inicial grátis" : category.label));
    }

    private boolean matchesCategory(ManasSkill s) { return category.matches(s); }

    private void selectCategory(ShopCategory value) {
        if (value == ShopCategory.ALL) { view = View.ALL; }
        else {
            category = value; view = View.CATEGORY;
            skillFilter = value.skill; magicFilter = value.magic;
            // abilityType follows the category so onClose returns to the matching native screen.
            abilityType = value == ShopCategory.BATTLEWILL ? AbilityCategoriesScreen.AbilityType.BATTLEWILL :
                    value.magic != null ? AbilityCategoriesScreen.AbilityType.MAGIC : AbilityCategoriesScreen.AbilityType.SKILL;
        }
        // searchDelay is zeroed because filter() runs now and a pending debounce would only repeat
        // it.
        confirmation = null; scroll = 0; searchDelay = 0; notice = ""; filter();
    }

    private int offset(int normal, int compact) { return layout.height() < 200 ? compact : normal; }
    private int listY() { return layout.y() + offset(125, 102); }
    /**
     * Falls back to the registry name if the localized lookup throws.
     */
    private String name(ManasSkill s) { try { return SkillDescriptions.nativeText(s.getName(), SkillDescriptions.language()); } catch (RuntimeException ignored) { return String.valueOf(s.getRegistryName()); } }
    private String description(ManasSkill s) { return SkillDescriptions.overview(s); }
    private ShopCategory loadoutCategory() {
        var entry = selected == null ? null : all.stream().filter(e -> selected.equals(e.id())).findFirst().orElse(null);
        // Loadout opens on the selected skill's own category, or the current one when nothing is
        // selected.
        return entry == null ? category : ShopCategory.ofAbility(entry.skill());
    }
    private void openLoadout() { minecraft.setScreen(new DirectSkillLoadoutScreen(this, loadoutCategory())); }
    private void openDescription() { var entry = selected == null ? null : SkillCatalog.find(selected); if (entry != null) minecraft.setScreen(new SkillDescriptionScreen(this, entry)); }
    private int rowHeight() { return layout.height() < 200 ? 24 : ROW; }
    /**
     * Rows that fit between listY and footer-12: listY 125, footer 400 and 30-px rows give 263/30
     * = 8.
     */
    private int rows() { return Math.max(0, (layout.footer() - 12 - listY()) / rowHeight()); }
    /**
     * E.g. 20 entries with 8 rows allow scrolling to 12.
     */
    private int maxScroll() { return Math.max(0, catalog.size() - rows()); }
    /**
     * Wide layouts show list and detail side by side; narrow ones replace the list with the detail
     * pane once something is selected.
     */
    private boolean showingList() { return layout.wide() || selected == null; }

    private void refresh() {
        // The index and filter are rebuilt only when the snapshot revision changes, not on every
        // call.
        var s = state(); if (s != null && s.revision() != revision) {
            revision = s.revision(); rebuildIndex(); filter();
            if (confirmation != null && ShopState.reviewChanged(reviewed, item(confirmation), reviewedStarter, s.starterChosen())) confirmation = null;
        }
        var q = selected == null ? null : item(selected);
        // Tree and description stay visible but inactive until the snapshot holds the selected
        // item.
        tree.visible = selected != null; tree.active = q != null; detail.visible = tree.visible; detail.active = tree.active;
        var goal = ProgressionGuideScreen.tracked();
        boolean tracking = goal != null && goal.skill().equals(selected);
        track.visible = selected != null;
        // Tracking is allowed while no purchase is pending, either to untrack or for a skill not
        // yet learned.
        track.active = track.visible && pending < 0 && (tracking || q != null && !q.learned());
        track.setMessage(UiText.tr(tracking ? "ui.guide.untrack" : "ui.guide.track"));
        track.setTooltip(Tooltip.create(tracking ? ProgressionGuideScreen.summary(goal) : UiText.tr("ui.guide.track_hint")));
        categoryToggle.setMessage(filterLabel());
        categoryToggle.setTooltip(Tooltip.create(UiText.tr("ui.shop.filter_hint")));
        starter.featured(s != null && !s.starterChosen());
        starter.setMessage(LocalizedText.component(s != null && s.starterChosen() ? "Unique resgatada" : s == null ? "★ UNIQUE INICIAL" : "★ 1 UNIQUE GRÁTIS"));
        buy.active = q != null && enabled(q);
        // The label switches from REVISAR to CONFIRMAR once confirmation equals the selection,
        // mirroring purchase()'s two-step flow.
        buy.setMessage(LocalizedText.component(pending >= 0 ? "Confirmando no servidor..." : q == null ? "Selecione uma skill" : q.learned() ? "Skill adquirida" :
                enabled(q) ? (selected.equals(confirmation) ? "CONFIRMAR — " : "REVISAR — ") + (view == View.STARTER ? "1 passe / 0 SP" : q.cost() + " SP") : "Compra indisponível"));
    }

    private void purchase() {
        // refresh first so enabled() judges the latest snapshot and a changed review is already
        // cleared.
        refresh(); var q = selected == null ? null : item(selected);
        if (q == null || !enabled(q)) return;
        if (!selected.equals(confirmation)) {
            // The first click only arms confirmation and records what was reviewed; nothing is
            // sent.
            confirmation = selected; reviewed = q; reviewedStarter = state().starterChosen();
            notice = "Revise os requisitos; clique novamente para confirmar.";
        } else {
            // A new transaction number ties the later response to this request; buy also carries
            // the cost shown to the player.
            pending = ShopState.nextTransaction(); pendingTicks = 0;
            if (view == View.STARTER) ShopNetwork.chooseStarter(selected, pending); else ShopNetwork.buy(selected, pending, q.cost());
            // Clearing confirmation plus the 15-tick cooldown keeps an extra click from sending
            // twice.
            confirmation = null; actionCooldown = 15; notice = "Solicitação enviada ao servidor.";
        }
    }

    @Override public void tick() {
        if (pending >= 0 && minecraft.player != null) {
            // Polls for the answer to the pending transaction each tick.
            var response = ShopState.response(minecraft.player.getUUID(), pending);
            if (response != null) {
                pending = -1; notice = response.notice(); answeredAt = System.nanoTime(); accepted = response.success();
                if (accepted) UiSounds.play(UiSounds.Cue.CONFIRM);
            } else if (++pendingTicks >= 200) {
                pending = -1; notice = "Resposta demorou. Atualize a loja e confira o saldo antes de tentar novamente.";
                requestSync();
            }
        }
        if (actionCooldown > 0) actionCooldown--;
        // Pre-decrement: filter() runs on the tick the counter reaches exactly zero.
        if (searchDelay > 0 && --searchDelay == 0) filter();
        // An index generation change is applied only when no search debounce is pending.
        if (indexGeneration != MultilingualSkillIndex.generation() && searchDelay == 0) { rebuildIndex(); filter(); }
        // Post-decrement: starting at 40, the request fires on the 41st tick, then the counter
        // resets.
        if (syncCooldown-- <= 0) { requestSync(); syncCooldown = 40; }
        refresh();
    }

    @Override public void render(GuiGraphics g, int mx, int my, float partial) {
        // refresh before drawing so labels and active flags match this frame.
        refresh(); renderBackground(g, mx, my, partial); int x = layout.x(), y = layout.y(), w = layout.width();
        var s = state(); String tooltip = null;
        MenuNavigation.render(g, font, frame);
        ModernUI.panel(g, x, y, w, layout.height());
        if (layout.wide()) ModernUI.card(g, layout.detailX() - 5, listY() - 4, layout.detailWidth() + 10, layout.footer() - listY() - 10);
        if (maxScroll() > 0 && showingList()) {
            // Thumb height scales with rows over entries, minimum 8. E.g. 8 rows of 30 px and 24
            // entries give 80 px; scroll 8 of 16 puts it at listY+(240-80)*8/16 = listY+80.
            int sh = Math.max(8, rows() * rowHeight() * rows() / catalog.size()), sy = listY() + (rows() * rowHeight() - sh) * scroll / maxScroll();
            g.fill(layout.listX() + layout.listWidth() - 2, listY(), layout.listX() + layout.listWidth(), listY() + rows() * rowHeight(), 0x403C5B73);
            g.fill(layout.listX() + layout.listWidth() - 2, sy, layout.listX() + layout.listWidth(), sy + sh, UiConfig.alpha(ModernUI.CYAN, 75));
        }
        LocalizedDraw.drawString(g, font, layout.wide() ? "SKILLS / LOJA" : "SKILLS", x + 10, y + 14, ModernUI.CYAN, false);
        // Balance shows the sync text until a snapshot exists.
        var balance = s == null ? UiText.text("ui.sync") : s.points() + " SP"; var context = LocalizedText.text(view == View.STARTER ? s == null ? "Unique inicial grátis" : s.starterChosen() ? "Passe resgatado" : "Unique inicial grátis" : view == View.ALL ? "Todas as categorias" : category.label);
        g.drawString(font, ModernUI.trimPrepared(font, UiText.text("ui.status.shop_results", balance, catalog.size(), context), w - 20), x + 10, y + offset(114, 90), ModernUI.MUTED, false);
        // The focus marker follows the hovered row and falls back to the selected row when nothing
        // is hovered.
        int focusY = -1, selectionY = -1;
        if (showingList()) for (int r = 0; r < rows() && scroll + r < catalog.size(); r++) {
            var e = catalog.get(scroll + r);
            var q = item(e.id());
            int ry = listY() + r * rowHeight();
            int lw = layout.listWidth();
            ModernUI.row(g, layout.listX(), ry, lw, rowHeight() - 2, e.id().equals(selected), layout.contains(mx, my, layout.listX(), ry, lw, rowHeight()));
            if (layout.contains(mx, my, layout.listX(), ry, lw, rowHeight())) focusY = ry + rowHeight() / 2;
            if (e.id().equals(selected)) {
                selectionY = ry + rowHeight() / 2; ClassicMotion.seal(g, layout.listX() + 2, ry + (rowHeight() < ROW ? 0 : 2), 23, selectedAt);
                rowFocus.control(g, layout.listX(), ry, lw, rowHeight() - 2, true, true);
            }
            SkillIcons.draw(g, e.skill(), layout.listX() + 5, ry + (rowHeight() < ROW ? 2 : 5), 18);
            // Badge priority: unknown ?, learned ✓, race-incompatible ×, then restricted or
            // category-blocked !, with blocking ignored in STARTER view.
            String badge = q == null ? "? " : q.learned() ? "✓ " : !q.raceCompatible() ? "× " :
                    q.restricted() || q.categoryBlocked() && view != View.STARTER ? "! " : "";
            LocalizedDraw.drawString(g, font, trim(badge + name(e.skill()), lw - 96), layout.listX() + 29, ry + (rowHeight() < ROW ? 3 : 5), q != null && q.learned() ? ClassicMotion.statusColor(0x91E5AD) : ModernUI.TEXT, false);
            LocalizedDraw.drawString(g, font, view == View.STARTER ? "PASSE" : q == null ? "..." : q.cost() + " SP", layout.listX() + lw - 60, ry + (rowHeight() < ROW ? 3 : 5), ModernUI.ORANGE, false);
            // Second line: a loading text, the unique owner, the race, or else category and
            // namespace.
            LocalizedDraw.drawString(g, font, trim(q == null ? "Consultando requisitos" : !q.uniqueOwner().isEmpty() ? UiText.text("ui.shop.unique_owner", q.uniqueOwner()) : q.race().isEmpty() ? e.category() + " | " + e.id().getNamespace() : q.race(), lw - 36), layout.listX() + 29, ry + (rowHeight() < ROW ? 13 : 17), ModernUI.MUTED, false);
        }
        catalogFocus.draw(g, layout.listX() + layout.listWidth() - 6, focusY >= 0 ? focusY : selectionY, listY(), listY() + rows() * rowHeight());
        // The detail pane draws when the narrow list is hidden or beside the list in wide layouts.
        if (!showingList() || layout.wide()) {
            int dx = layout.detailX(); int dy = listY() + (selected == null ? 0 : 26); int dw = layout.detailWidth(), end = layout.footer() - 18;
            if (selected == null) wrapped(g, view == View.STARTER ? "PASSE DE UNIQUE INICIAL: escolha 1 Unique elegível sem gastar SP, uma única vez por personagem. Selecione uma opção para revisar e confirmar. Você poderá comprar outras Uniques com SP depois." : "Escolha uma skill para ver descrição, preço e requisitos. A busca inclui nomes em português e inglês, mods e elementos. Equipar abre as skills aprendidas.", dx, dy, dw, end, ModernUI.MUTED);
            else {
                var e = SkillCatalog.find(selected); var q = item(selected);
                if (e != null && q != null) {
                    // The large header with seal and icon needs at least 155 px width and 100 px
                    // height; otherwise the name is plain wrapped text.
                    if (dw >= 155 && end - dy >= 100) {
                        ClassicMotion.seal(g, dx, dy, 33, selectedAt);
                        SkillIcons.draw(g, e.skill(), dx + 6, dy + 6, 21);
                        int line = wrapped(g, name(e.skill()), dx + 39, dy + 2, dw - 39, Math.min(end, dy + 23), ModernUI.TEXT);
                        // The cost is drawn only if the wrapped name leaves a line inside the
                        // 34-px header.
                        if (line + 9 <= dy + 34) g.drawString(font, q.cost() + " SP", dx + 39, line, ModernUI.ORANGE, false);
                        dy += 39;
                    } else dy = wrapped(g, name(e.skill()), dx, dy, dw, end, ModernUI.CYAN) + 5;
                    var goal = ProgressionGuideScreen.tracked();
                    if (goal != null && goal.skill().equals(selected)) dy = wrapped(g, ProgressionGuideScreen.summary(goal).getString(), dx, dy, dw, end, ModernUI.ORANGE) + 3;
                    if (!q.uniqueOwner().isEmpty())
                        dy = wrapped(g, UiText.text("ui.shop.unique_owner", q.uniqueOwner()), dx, dy, dw, end, ModernUI.ORANGE) + 5;
                    // "Met" requires nothing missing, no restriction, and no category block
                    // (blocking is ignored in STARTER view).
                    dy = wrapped(g, q.learned() ? "ADQUIRIDA" : q.missing().isEmpty() && !q.restricted() && (!q.categoryBlocked() || view == View.STARTER) ? "REQUISITOS ATENDIDOS" : "REQUISITOS PENDENTES", dx, dy, dw, end, q.learned() ? ClassicMotion.statusColor(0x91E5AD) : ModernUI.ORANGE) + 5;
                    // Each section is capped (dy+50, +40, +30) so long requirement text cannot
                    // push the description out of the pane.
                    dy = wrapped(g, q.requirements().isEmpty() ? "Sem requisitos adicionais." : q.requirements(), dx, dy, dw, Math.min(end, dy + 50), ModernUI.TEXT) + 5;
                    if (q.categoryBlocked() && view != View.STARTER) dy = wrapped(g, "Compras desta categoria desativadas neste servidor.", dx, dy, dw, Math.min(end, dy + 40), ClassicMotion.statusColor(0xF49E9E)) + 5;
                    if (!q.missing().isEmpty()) dy = wrapped(g, q.missing(), dx, dy, dw, Math.min(end, dy + 40), ClassicMotion.statusColor(0xF49E9E)) + 5;
                    String note = ExceptionalSkillRules.note(selected);
                    if (!note.isEmpty()) dy = wrapped(g, note, dx, dy, dw, Math.min(end, dy + 30), ModernUI.ORANGE) + 5;
                    wrapped(g, description(e.skill()), dx, dy, dw, end, ModernUI.MUTED);
                    if (layout.contains(mx, my, dx, listY(), dw, end - listY())) tooltip = e.id() + "\n" + (q.uniqueOwner().isEmpty() ? "" : UiText.text("ui.shop.unique_owner", q.uniqueOwner()) + "\n") + q.requirements() + "\n" + q.missing() + "\n" + note + "\nAbra Descrição para ler o texto completo.";
                }
            }
        }
        LocalizedDraw.drawString(g, font, trim(notice.isEmpty() ? catalog.size() + " resultados | Roda do mouse para navegar" : notice, w - 20), x + 10, layout.footer() - 12, ModernUI.MUTED, false);
        super.render(g, mx, my, partial);
        // Drawn after super.render so the answer flash overlays the buy button.
        ClassicMotion.answered(g, buy.getX(), buy.getY(), buy.getWidth(), buy.getHeight(), answeredAt, accepted);
        if (tooltip != null) g.renderTooltip(font, font.split(LocalizedText.component(tooltip), Math.min(340, width - 24)), mx, my);
    }

    private void openRelated(ResourceLocation id) {
        // Callback from the tree screen. The search is cleared before setScreen so the re-run init
        // keeps an empty query and the related id stays listed.
        view = View.ALL; compatibleOnly = false; search.setValue(""); selected = id; confirmation = null; scroll = 0; filter();
        notice = "Skill aberta pela árvore. Confira os requisitos antes de comprar."; minecraft.setScreen(this);
    }

    /**
     * The tree receives a per-id status text, a callback to select related skills here, and
     * requestSync.
     */
    private void openTree() { if (selected != null) minecraft.setScreen(new SkillTreeScreen(this, selected, false, this::openRelated, id -> { var q = item(id); return q == null ? "Consultando..." : q.learned() ? "Adquirida" : q.cost() + " SP | " + (q.missing().isEmpty() ? "Confira requisitos" : q.missing()); }, this::requestSync)); }

    private int wrapped(GuiGraphics g, String text, int x, int y, int pixels, int end, int color) {
        // Stops before a 9-px line would pass end, stepping 10 px per line; returns the y after
        // the last drawn line. Width is at least 1.
        for (var line : font.split(LocalizedText.component(text), Math.max(1, pixels))) { if (y + 9 > end) break; LocalizedDraw.drawString(g, font, line, x, y, color, false); y += 10; }
        return y;
    }

    private String trim(String text, int w) { return ModernUI.trim(font, text, w); }

    @Override public boolean mouseClicked(double mx, double my, int button) {
        if (button == 0 && showingList() && layout.contains(mx, my, layout.listX(), listY(), layout.listWidth(), rows() * rowHeight())) {
            // Row from the y offset: scroll 4, 30-px rows and a click 65 px below listY give index
            // 4+2 = 6.
            int i = scroll + (int)(my - listY()) / rowHeight();
            if (i < catalog.size()) {
                if (getFocused() == search) setFocused(null);
                search.setFocused(false);
                // The row animation restarts only when a different row is chosen.
                if (!catalog.get(i).id().equals(selected)) rowFocus.restart();
                // Selecting requests fresh data at once and resets the periodic sync timer.
                selected = catalog.get(i).id(); selectedAt = System.nanoTime(); requestSync(); syncCooldown = 40;
                UiSounds.play(UiSounds.Cue.SELECT); confirmation = null; notice = "";
            }
            // Clicks in the list area below the last entry are still consumed.
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (showingList() && layout.contains(mx, my, layout.listX(), listY(), layout.listWidth(), rows() * rowHeight())) {
            // One row per wheel event in the scroll direction, whatever its magnitude, clamped to
            // 0..maxScroll.
            scroll = Math.max(0, Math.min(maxScroll(), scroll + (sy > 0 ? -1 : sy < 0 ? 1 : 0)));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override public void onClose() { minecraft.setScreen(parent == null ? MenuCompatibility.nativeScreen(null, () -> new AbilityCategoriesScreen(abilityType)) : parent); }
    @Override public boolean isPauseScreen() { return false; }
    /**
     * Needs a snapshot, no pending request and an expired cooldown; the starter pick also needs an
     * unredeemed pass and an eligible item, and a normal buy defers to purchasable(points).
     */
    private boolean enabled(ShopState.Item q) { var s = state(); return s != null && pending < 0 && actionCooldown == 0 && (view == View.STARTER ? !s.starterChosen() && q.starterEligible() : q.purchasable(s.points())); }
    /**
     * Escape leaves the search box instead of closing the screen. Every other key goes to the box
     * while it has focus.
     */
    @Override public boolean keyPressed(int key, int scan, int modifiers) { if (search.isFocused()) { if (key == GLFW.GLFW_KEY_ESCAPE) search.setFocused(false); else search.keyPressed(key, scan, modifiers); return true; } return super.keyPressed(key, scan, modifiers); }
    /**
     * Typed characters go to the search box only while it has focus.
     */
    @Override public boolean charTyped(char ch, int modifiers) { return search.isFocused() ? search.charTyped(ch, modifiers) : super.charTyped(ch, modifiers); }

    /**
     * Runtime failures while sending are ignored; the selected id, possibly null, is passed along
     * with the request.
     */
    private void requestSync() { try { ShopNetwork.requestCatalog(selected); } catch (RuntimeException ignored) { } }
}
