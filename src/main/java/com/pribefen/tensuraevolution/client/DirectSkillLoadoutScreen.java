/*
 * Shows the player's learned skills next to three loadout slots per preset, and turns clicks into
 * numbered change requests sent through LoadoutNetwork. The screen keeps no loadout data of its
 * own: every refresh reads the client snapshot from LoadoutState, and rebuild() filters and sorts
 * it into the visible list and row buttons. At most one request is in flight, tracked by pending;
 * tick() watches for its answer, gives up after a timeout, and polls for fresh state.
 * updateToggle() is the single refresh for the detail side and chains into updateRefund() and
 * updateMaster().
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.ElementalPresentation;
import com.pribefen.tensuraevolution.core.ElementalTechniques;
import com.pribefen.tensuraevolution.core.LoadoutState;
import com.pribefen.tensuraevolution.core.LocalizedText;
import com.pribefen.tensuraevolution.core.MasteryGiftRules;
import com.pribefen.tensuraevolution.core.ShopCategory;
import com.pribefen.tensuraevolution.core.SkillCatalog;
import com.pribefen.tensuraevolution.core.SkillSearch;
import com.pribefen.tensuraevolution.core.UiText;
import com.pribefen.tensuraevolution.network.LoadoutNetwork;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.TensuraSkill;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

/**
 * The three slot buttons map to slot indices 0 to 2 of the browsed preset, and action codes 0 to 7
 * passed to LoadoutNetwork.change select what the request does.
 */
public final class DirectSkillLoadoutScreen extends ModernScreen {
    private final Screen parent;
    private ShopCategory category;
    private EditBox search;
    private int x;
    private int y;
    private int w;
    private int h;
    private int listWidth;
    private int rows;
    private int rowTop;
    private int rowHeight;
    private int offset;
    /**
     * Index of the preset being browsed, which may differ from the snapshot's active preset until
     * the activate button is used.
     */
    private int preset;
    private int selectedSlot;
    private int poll;
    /**
     * Request id of the change awaiting an answer, or -1 when none; while it is 0 or more, every
     * sending path returns early and most buttons are disabled.
     */
    private int pending = -1;
    private int pendingTicks;
    /**
     * System.nanoTime() of the last answer, paired with accepted to mark the outcome on the
     * selected slot in render().
     */
    private long answeredAt;
    private boolean accepted;
    private boolean initializedPreset;
    private String query = "";
    private String selected = "";
    private String notice = "";
    /**
     * Last snapshot revision seen by tick(); starting at -1 forces one rebuild when the first
     * snapshot arrives.
     */
    private long revision = -1L;
    private SkillDescriptionPanel descriptionPanel;
    private ModernButton master;
    private ModernButton refund;
    /**
     * Review string from MasteryGiftRules captured on the first mastery click; non-empty means the
     * next click on the same skill confirms.
     */
    private String masteryReview = "";
    private String masterySelection = "";
    private final List<ModernButton> skillButtons = new ArrayList<>();
    private final ModernButton[] slots = new ModernButton[3];
    private ModernButton clear;
    private ModernButton mode;
    private ModernButton toggle;
    private ModernButton original;
    private ModernButton activate;
    private ModernButton previous;
    private ModernButton next;

    public DirectSkillLoadoutScreen(Screen parent, ShopCategory category) {
        super(UiText.tr("ui.loadout.title"));
        this.parent = parent;
        this.category = category == null ? ShopCategory.ALL : category;
    }

    /**
     * Returns null while there is no player, which every caller treats as "not synced yet".
     */
    private LoadoutState.Snapshot state() {
        return minecraft.player == null ? null : LoadoutState.client(minecraft.player.getUUID());
    }

    /**
     * Learned skills after category filter, search and sort; row button i shows entry offset + i.
     */
    private List<LoadoutState.Learned> visible = List.of();

    /**
     * Lays out the panel at up to 880 by 440, leaving 6 pixels per side. With a 900-wide screen, w
     * is 880 and (880 - 30) * 44 / 100 = 374 is capped to a 340-wide detail column, leaving a
     * 510-wide list. Below 240 of height the slots and rows shrink; below 200 the mastery and
     * refund buttons share one row.
     */
    protected void init() {
        w = Math.min(880, width - 12);
        h = Math.min(440, height - 12);
        x = (width - w) / 2;
        y = (height - h) / 2;
        boolean compact = h < 240;
        boolean crowded = h < 200;
        int sh = compact ? 22 : 30;
        int detailWidth = Math.min(340, (w - 30) * 44 / 100);
        listWidth = w - 30 - detailWidth;
        int detailX = x + 20 + listWidth;
        int fy = y + h - 28;
        boolean portuguese = SkillDescriptions.language().equals("pt_br");
        // The panel height leaves room for the button stack below it: 52 or 28 pixels for two rows
        // or one, plus 24 more when the Portuguese original-text button is present.
        descriptionPanel = addRenderableWidget(new SkillDescriptionPanel(font, detailX, y + 29,
                detailWidth,
                fy - (y + 29) - (crowded ? portuguese ? 52 : 28 : portuguese ? 76 : 52)));
        if (portuguese) {
            original = addRenderableWidget(new ModernButton(detailX,
                    fy - (crowded ? 48 : 72), detailWidth, 18,
                    UiText.tr("ui.description.view_original"), button -> {
                        descriptionPanel.toggleOriginal();
                        updateToggle();
                    }));
        } else {
            original = null;
        }
        // When crowded, the mastery button takes two fifths of the width: for a 340 detail width
        // it is 134 wide and the refund button starts 138 pixels in with width 202.
        master = addRenderableWidget(new ModernButton(detailX,
                fy - (crowded ? 24 : 48), crowded ? (detailWidth - 4) * 2 / 5 : detailWidth, 18,
                UiText.tr("ui.mastery.available"), button -> masterSelected())
                .featured(true).selected(() -> !masteryReview.isEmpty()));
        refund = addRenderableWidget(new ModernButton(detailX
                + (crowded ? (detailWidth - 4) * 2 / 5 + 4 : 0), fy - 24,
                crowded ? detailWidth - 4 - (detailWidth - 4) * 2 / 5 : detailWidth, 18,
                UiText.tr("ui.refund.button"), button -> returnSelected()).selected(() -> reviewingRefund()));
        // Both arrows wrap around the preset list; see browse().
        previous = addRenderableWidget(new ModernButton(x + 10, y + 29, 22, 18, "‹", button -> browse(-1)));
        next = addRenderableWidget(new ModernButton(x + 10 + listWidth - 84, y + 29, 22, 18, "›", button -> browse(1)));
        activate = addRenderableWidget(new ModernButton(x + 10 + listWidth - 58, y + 29, 58, 18,
                UiText.tr("ui.loadout.activate"), button -> send(3, "")));
        search = addRenderableWidget(new EditBox(font, x + 10, y + 53,
                listWidth - Math.min(116, listWidth / 2) - 4, 18, UiText.tr("ui.loadout.search")));
        // The value is set before the responder is attached, so restoring the saved query does not
        // trigger a rebuild during init.
        search.setValue(query);
        search.setResponder(text -> {
            query = text;
            offset = 0;
            rebuild();
        });
        ModernButton filter = addRenderableWidget(new ModernButton(x + 10 + listWidth - Math.min(116, listWidth / 2), y + 53,
                Math.min(116, listWidth / 2), 18, category.displayName(), button -> {
                    ShopCategory[] values = ShopCategory.values();
                    // Cycles through every category and wraps from the last back to the first; the
                    // scroll resets because the filtered list changes.
                    category = values[(category.ordinal() + 1) % values.length];
                    button.setMessage(category.displayName());
                    offset = 0;
                    rebuild();
                }));
        for (int i = 0; i < 3; i++) {
            int slot = i;
            // Three equal slot widths with 4-pixel gaps; a 510-wide list gives 167 per slot.
            int sw = (listWidth - 8) / 3;
            slots[i] = addRenderableWidget(new ModernButton(x + 10 + i * (sw + 4), y + 77, sw, sh,
                    UiText.tr("ui.loadout.empty", i + 1), button -> {
                        selectedSlot = slot;
                        LoadoutState.Learned chosen = selectedSkill();
                        // Clicking a slot always selects it, but sends an assignment (action 0)
                        // only when the selected skill is slottable.
                        if (chosen != null && chosen.slottable()) {
                            send(0, selected);
                        }
                    }).selected(() -> selectedSlot == slot));
            slots[i].setTooltip(Tooltip.create(UiText.tr("ui.loadout.slot_hint")));
        }
        rowTop = y + 77 + sh + 9;
        rowHeight = compact ? 22 : 26;
        // Rows fill the space between the slots and the footer, at least one. At 440 high, rowTop
        // is y + 116 and (440 - 52 - 116) / 26 gives 10 rows.
        rows = Math.max(1, (y + h - 52 - rowTop) / rowHeight);
        skillButtons.clear();
        for (int i = 0; i < rows; i++) {
            int row = i;
            ModernButton rowButton = new ModernButton(x + 10, rowTop + i * rowHeight, listWidth, rowHeight - 3,
                    Component.empty(), pressed -> {
                        // The row's index is fixed, so the skill it represents depends on the
                        // current scroll offset at click time.
                        int at = offset + row;
                        if (at < visible.size()) {
                            selected = visible.get(at).skill();
                            notice = "";
                            rebuild();
                        }
                    });
            rowButton.selected(() -> offset + row < visible.size() && visible.get(offset + row).skill().equals(selected));
            skillButtons.add(addRenderableWidget(rowButton));
        }
        int bw = (w - 32) / 4;
        clear = addRenderableWidget(new ModernButton(x + 8, fy, bw, 20, UiText.tr("ui.loadout.clear"),
                button -> send(1, "")));
        mode = addRenderableWidget(new ModernButton(x + 12 + bw, fy, bw, 20, UiText.tr("ui.loadout.mode"),
                button -> send(2, "")));
        toggle = addRenderableWidget(new ModernButton(x + 16 + 2 * bw, fy, bw, 20, UiText.tr("ui.loadout.enable"),
                button -> toggleSelected()));
        addRenderableWidget(new ModernButton(x + 20 + 3 * bw, fy, bw, 20, UiText.tr("ui.back"),
                button -> onClose()));
        // Asks for fresh state at once and schedules the next poll 20 ticks later.
        LoadoutNetwork.request();
        poll = 20;
        rebuild();
        updateToggle();
    }

    /**
     * Moves between presets with wrap-around: with three presets, going back from 0 gives
     * floorMod(-1, 3) = 2. Selection and scroll are cleared, and nothing happens while a request
     * is pending.
     */
    private void browse(int delta) {
        LoadoutState.Snapshot snapshot = state();
        if (snapshot == null || snapshot.presets().isEmpty() || pending >= 0) {
            return;
        }
        preset = Math.floorMod(preset + delta, snapshot.presets().size());
        selected = "";
        offset = 0;
        rebuild();
    }

    /**
     * Sends a slot-level change for the browsed preset and selected slot. The slot's current skill
     * travels with the request alongside the new one. Returns silently when unsynced, busy, or
     * when the preset or slot index is out of range for the snapshot.
     */
    private void send(int action, String skill) {
        LoadoutState.Snapshot snapshot = state();
        if (snapshot == null || pending >= 0 || preset >= snapshot.presets().size()) {
            return;
        }
        List<LoadoutState.Slot> list = snapshot.presets().get(preset).slots();
        if (selectedSlot >= list.size()) {
            return;
        }
        // Taking a fresh id here is what blocks further sends until tick() sees the answer or
        // times out.
        pending = LoadoutState.next();
        pendingTicks = 0;
        notice = "ui.loadout.pending";
        LoadoutNetwork.change(pending, action, preset, selectedSlot, skill, list.get(selectedSlot).skill());
    }

    /**
     * Looks up the selected id among learned skills; returns null when unsynced or when the id is
     * not learned, for example after the skill was refunded.
     */
    private LoadoutState.Learned selectedSkill() {
        LoadoutState.Snapshot snapshot = state();
        return snapshot == null ? null : snapshot.learned().stream().filter(learned -> learned.skill().equals(selected))
                .findFirst().orElse(null);
    }

    private void toggleSelected() {
        LoadoutState.Learned learned = selectedSkill();
        if (learned == null || pending >= 0 || !learned.toggleable() || !learned.interactable()) {
            return;
        }
        pending = LoadoutState.next();
        pendingTicks = 0;
        notice = "ui.loadout.pending";
        // Action 4 is not tied to a preset or slot, hence -1 for both; the current toggled state
        // is sent as "true" or "false".
        LoadoutNetwork.change(pending, 4, -1, -1, learned.skill(), Boolean.toString(learned.toggled()));
        rebuild();
    }

    /**
     * The gift must be available to the player and MasteryGiftRules must accept this skill's
     * mastery, maximum, temporary and interactable state.
     */
    private boolean canMaster(LoadoutState.Snapshot snapshot, LoadoutState.Learned learned) {
        return snapshot != null && snapshot.gift().available() && learned != null
                && MasteryGiftRules.target(learned.mastery(), learned.maximum(), learned.temporary(),
                learned.interactable());
    }

    /**
     * Two-click confirmation. The first click, or any click after the selected skill or the
     * computed review string changed, only records them and shows a hint. A second click with both
     * unchanged sends action 5 carrying that review string, then clears the pending confirmation.
     */
    private void masterSelected() {
        LoadoutState.Snapshot snapshot = state();
        LoadoutState.Learned learned = selectedSkill();
        if (pending >= 0 || !canMaster(snapshot, learned)) {
            return;
        }
        String review = MasteryGiftRules.review(snapshot.gift().epoch(), learned.mastery());
        if (!selected.equals(masterySelection) || !review.equals(masteryReview)) {
            masterySelection = selected;
            masteryReview = review;
            notice = "ui.mastery.confirm_hint";
            updateToggle();
            return;
        }
        pending = LoadoutState.next();
        pendingTicks = 0;
        notice = "ui.loadout.pending";
        LoadoutNetwork.change(pending, 5, -1, -1, selected, review);
        masterySelection = "";
        masteryReview = "";
        rebuild();
    }

    /**
     * True only while the snapshot holds a refund review for the selected skill with a non-blank
     * token and at least one returned row.
     */
    private boolean reviewingRefund() {
        LoadoutState.Snapshot snapshot = state();
        return snapshot != null && !snapshot.refund().token().isBlank()
                && selected.equals(snapshot.refund().skill())
                && !snapshot.refund().rows().isEmpty();
    }

    /**
     * Also two-step: without a matching review it sends action 6 with no token to ask for one;
     * once a review is shown it sends action 7 with the review's token to confirm. Skills with a
     * refund value below 1 are ignored.
     */
    private void returnSelected() {
        LoadoutState.Snapshot snapshot = state();
        LoadoutState.Learned learned = selectedSkill();
        if (snapshot == null || learned == null || pending >= 0 || learned.refund() < 1) {
            return;
        }
        boolean confirm = reviewingRefund();
        pending = LoadoutState.next();
        pendingTicks = 0;
        notice = "ui.loadout.pending";
        LoadoutNetwork.change(pending, confirm ? 7 : 6, -1, -1, selected,
                confirm ? snapshot.refund().token() : "");
        rebuild();
    }

    private void updateRefund() {
        LoadoutState.Snapshot snapshot = state();
        LoadoutState.Learned learned = selectedSkill();
        boolean review = reviewingRefund();
        // Enabled for any synced selection worth a refund, including during a review, so the same
        // button confirms.
        refund.active = pending < 0 && snapshot != null && learned != null && learned.refund() > 0;
        // Short labels are used below 200 of height, where the button has only part of the width.
        refund.setMessage(UiText.tr(review ? h < 200 ? "ui.refund.confirm_short" : "ui.refund.confirm"
                : h < 200 ? "ui.refund.short" : "ui.refund.button"));
        refund.setTooltip(Tooltip.create(UiText.tr(learned == null ? "ui.refund.select"
                : learned.refund() < 1 ? "ui.refund.not_paid" : "ui.refund.hint")));
        // During a review the description panel shows the warning with the total, a note for
        // legacy refunds, and one "name · SP" line per returned skill instead of the skill
        // description.
        if (review) {
            LoadoutState.Refund r = snapshot.refund();
            StringBuilder text = new StringBuilder(UiText.text("ui.refund.warning", r.total())).append("\n\n");
            if (r.legacy()) {
                text.append(UiText.text("ui.refund.legacy")).append("\n\n");
            }
            for (LoadoutState.Returned row : r.rows()) {
                text.append(name(row.skill()).getString()).append(" · ")
                        .append(row.sp()).append(" SP\n");
            }
            descriptionPanel.review(UiText.text("ui.refund.title"), text.toString());
        } else {
            descriptionPanel.clearReview();
            descriptionPanel.select(learned == null ? null : entry(learned.skill()));
        }
    }

    private void updateMaster() {
        LoadoutState.Snapshot snapshot = state();
        LoadoutState.Learned learned = selectedSkill();
        boolean available = canMaster(snapshot, learned);
        // Any change in availability, selection, gift epoch or mastery drops a pending
        // confirmation. The review call is reached only when available is true, which already
        // proved the snapshot and skill non-null.
        if (!available || !selected.equals(masterySelection)
                || !MasteryGiftRules.review(snapshot.gift().epoch(), learned.mastery()).equals(masteryReview)) {
            masterySelection = "";
            masteryReview = "";
        }
        boolean confirm = !masteryReview.isEmpty();
        master.active = pending < 0 && available;
        // Label priority: gift already used, then available with confirm or plain wording (short
        // forms below 200 of height), otherwise unavailable.
        master.setMessage(UiText.tr(snapshot != null && snapshot.gift().used() ? "ui.mastery.used"
                : snapshot != null && snapshot.gift().available()
                ? confirm ? h < 200 ? "ui.mastery.confirm_short" : "ui.mastery.confirm"
                : h < 200 ? "ui.mastery.short" : "ui.mastery.available" : "ui.mastery.unavailable"));
        // Every tooltip ends with the once-only note, prefixed by context lines chosen in the same
        // order as the label.
        Component tip = UiText.tr("ui.mastery.once");
        if (snapshot != null && snapshot.gift().used()) {
            tip = Component.empty().append(UiText.tr("ui.mastery.used_hint"))
                    .append("\n").append(name(snapshot.gift().skill()))
                    .append("\n").append(tip);
        } else if (snapshot != null && snapshot.gift().available()) {
            if (learned == null) {
                tip = Component.empty().append(UiText.tr("ui.mastery.select"))
                        .append("\n").append(tip);
            } else {
                tip = Component.empty().append(name(learned.skill()))
                        .append("\n").append(UiText.tr(available ? "ui.mastery.effect"
                                : "ui.mastery.target_hint"))
                        .append("\n").append(tip);
            }
        } else {
            tip = Component.empty().append(UiText.tr("ui.mastery.race_hint"))
                    .append("\n").append(tip);
        }
        master.setTooltip(Tooltip.create(tip));
    }

    private void updateToggle() {
        // Returns early until init has created the toggle button.
        if (toggle == null) {
            return;
        }
        LoadoutState.Learned learned = selectedSkill();
        toggle.active = pending < 0 && learned != null && learned.toggleable() && learned.interactable();
        updateRefund();
        if (original != null) {
            // The original-text button is shown only when the panel can show the original and no
            // refund review is covering the description.
            original.active = !reviewingRefund() && descriptionPanel.canViewOriginal();
            original.visible = original.active;
            original.setMessage(UiText.tr(descriptionPanel.original()
                    ? "ui.description.view_portuguese" : "ui.description.view_original"));
        }
        toggle.setMessage(UiText.tr(learned != null && learned.toggled() ? "ui.loadout.disable" : "ui.loadout.enable"));
        // The tooltip explains the first reason the toggle cannot be used, or the usage hint when
        // it can.
        Component tip = UiText.tr(learned == null ? "ui.loadout.toggle_select"
                : !learned.toggleable() ? "ui.loadout.not_toggleable"
                : !learned.interactable() ? "ui.loadout.toggle_locked" : "ui.loadout.toggle_hint");
        if (learned != null) {
            MutableComponent details = Component.empty().append(name(learned.skill())).append("\n");
            if (learned.toggleable()) {
                details.append(UiText.tr(learned.toggled() ? "ui.loadout.enabled" : "ui.loadout.disabled"))
                        .append("\n");
            }
            tip = details.append(tip);
        }
        toggle.setTooltip(Tooltip.create(tip));
        updateMaster();
    }

    private SkillCatalog.Entry entry(String id) {
        // Ids that do not parse as resource locations have no catalog entry.
        ResourceLocation location = ResourceLocation.tryParse(id);
        return location == null ? null : SkillCatalog.find(location);
    }

    private Component name(String id) {
        SkillCatalog.Entry found = entry(id);
        // Falls back to the raw id when the skill is not in the catalog.
        return found == null ? Component.literal(id) : Component.literal(MultilingualSkillIndex.name(found));
    }

    /**
     * Rebuilds the visible list and row buttons from the current snapshot, then refreshes the
     * detail buttons. Does nothing until a snapshot with at least one preset exists.
     */
    private void rebuild() {
        LoadoutState.Snapshot snapshot = state();
        if (snapshot == null || snapshot.presets().isEmpty()) {
            return;
        }
        // The first synced rebuild starts on the active preset; later rebuilds keep the browsed
        // one, clamped if the preset count shrank.
        if (!initializedPreset) {
            preset = snapshot.active();
            initializedPreset = true;
        }
        preset = Math.max(0, Math.min(preset, snapshot.presets().size() - 1));
        String term = SkillSearch.normalize(query);
        visible = snapshot.learned().stream().filter(item -> {
            SkillCatalog.Entry found = entry(item.skill());
            // Skills missing from the catalog pass only under ALL, since no other category can
            // match them.
            return category == ShopCategory.ALL || found != null && category.matches(found.skill());
        }).filter(item -> {
            SkillCatalog.Entry found = entry(item.skill());
            // A score of 0 or more counts as a match; uncatalogued skills are searched by display
            // name plus raw id instead of the multilingual document.
            return term.isBlank() || SkillSearch.score(term, found == null
                    ? SkillSearch.index(name(item.skill()).getString() + " " + item.skill())
                    : MultilingualSkillIndex.document(found)) >= 0;
        }).sorted(Comparator.comparing(item -> name(item.skill()).getString())).toList();
        // Clamps the scroll so the last page stays full: with 25 visible skills and 10 rows the
        // offset stays within 0 to 15.
        offset = Math.max(0, Math.min(offset, Math.max(0, visible.size() - rows)));
        for (int i = 0; i < skillButtons.size(); i++) {
            ModernButton button = skillButtons.get(i);
            int at = offset + i;
            button.visible = at < visible.size();
            if (!button.visible) {
                continue;
            }
            LoadoutState.Learned learned = visible.get(at);
            SkillCatalog.Entry found = entry(learned.skill());
            button.active = pending < 0;
            String status = learned.toggleable()
                    ? UiText.text(learned.toggled() ? "ui.loadout.enabled" : "ui.loadout.disabled") : "";
            button.setMessage(Component.empty().append(SkillTypeLabel.component(found))
                    .append(" · ").append(name(learned.skill()))
                    .append(status.isEmpty() ? "" : " · " + status));
            // The mastery line under each row is passed only at full height (240 or more), where
            // rows are tall enough for it.
            button.skill(found == null ? null : found.skill(),
                    h >= 240 ? UiText.text("ui.loadout.mastery", ProfilePresentation.number(learned.mastery()), learned.maximum())
                            + (learned.temporary() ? " | " + UiText.text("ui.loadout.temporary") : "") : null);
            MutableComponent tip = Component.empty().append(name(learned.skill()))
                    .append("\n").append(UiText.tr("compat.skill.type", SkillTypeLabel.component(found)))
                    .append("\n").append(UiText.tr("ui.loadout.mastery", ProfilePresentation.number(learned.mastery()), learned.maximum()))
                    .append("\n").append(UiText.tr(learned.slottable() ? "ui.loadout.slot_hint" : "ui.loadout.passive"));
            if (learned.toggleable()) {
                tip.append("\n").append(status).append("\n")
                        .append(UiText.tr(learned.interactable() ? "ui.loadout.toggle_hint" : "ui.loadout.toggle_locked"));
            }
            button.setTooltip(Tooltip.create(tip));
        }
        updateToggle();
    }

    /**
     * Runs each client tick: rebuilds on a new revision, collects the answer to a pending request,
     * refreshes slot labels and button states, handles timeout and polling, then refreshes the
     * detail side.
     */
    @Override
    public void tick() {
        LoadoutState.Snapshot snapshot = state();
        if (snapshot == null || snapshot.presets().isEmpty()) {
            // Without synced presets every preset and slot control is disabled.
            activate.active = previous.active = next.active = mode.active = clear.active = false;
            for (ModernButton b : slots) {
                b.active = false;
            }
        } else {
            if (snapshot.revision() != revision) {
                revision = snapshot.revision();
                rebuild();
            }
            // Only an answer matching the current request id is accepted; the notice, time and
            // success flag are kept for the footer and the slot feedback.
            LoadoutState.Snapshot response = LoadoutState.response(minecraft.player.getUUID(), pending);
            if (pending >= 0 && response != null) {
                pending = -1;
                notice = response.notice();
                answeredAt = System.nanoTime();
                accepted = response.success();
                rebuild();
            }
            List<LoadoutState.Slot> equipped = snapshot.presets().get(preset).slots();
            for (int i = 0; i < slots.length; i++) {
                // Slots past the preset's list are shown as empty with mode 0.
                LoadoutState.Slot slot = i < equipped.size() ? equipped.get(i) : new LoadoutState.Slot("", 0);
                SkillCatalog.Entry entry = slot.skill().isEmpty() ? null : entry(slot.skill());
                ManasSkill skill = entry == null ? null : entry.skill();
                ResourceLocation icon = ElementalPresentation.icon(skill, slot.mode(), null);
                // A non-null technique icon is taken to mean a Tensura skill with modes, so the
                // label becomes its normalized mode name instead of the skill name.
                Component label = icon == null ? name(slot.skill())
                        : ((TensuraSkill) skill).getModeName(null,
                        ElementalTechniques.normalize(skill, slot.mode()));
                slots[i].techniqueIcon(icon);
                slots[i].setMessage(slot.skill().isEmpty() ? UiText.tr("ui.loadout.empty", i + 1)
                        : Component.empty().append(i + 1 + " · ").append(label));
                slots[i].active = pending < 0;
                MutableComponent tip = Component.empty().append(UiText.tr("ui.loadout.slot_hint"))
                        .append("\n");
                if (icon != null) {
                    tip.append(name(slot.skill())).append(" · ").append(label);
                } else {
                    tip.append(UiText.tr("ui.loadout.mode_value", slot.mode()));
                }
                slots[i].setTooltip(Tooltip.create(tip));
            }
            // Clear and mode need a skill in the selected slot; activate is disabled when the
            // browsed preset is already the active one.
            boolean held = selectedSlot < equipped.size() && !equipped.get(selectedSlot).skill().isEmpty();
            clear.active = pending < 0 && held;
            mode.active = pending < 0 && held;
            activate.active = pending < 0 && snapshot.active() != preset;
            activate.setMessage(UiText.tr(snapshot.active() == preset ? "ui.loadout.active" : "ui.loadout.activate"));
            previous.active = next.active = pending < 0 && snapshot.presets().size() > 1;
        }
        // After 200 ticks without an answer (about 10 seconds at 20 ticks per second) the request
        // is abandoned and fresh state is requested.
        if (pending >= 0 && ++pendingTicks > 200) {
            pending = -1;
            notice = "ui.loadout.timeout";
            LoadoutNetwork.request();
            rebuild();
        }
        // Polls every 20 ticks, but never while a request is pending.
        if (poll-- <= 0 && pending < 0) {
            LoadoutNetwork.request();
            poll = 20;
        }
        updateToggle();
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (descriptionPanel.mouseScrolled(mx, my, sx, sy)) {
            return true;
        }
        if (mx < x + 10 || mx >= x + 10 + listWidth || my < rowTop || my >= rowTop + rows * rowHeight) {
            return super.mouseScrolled(mx, my, sx, sy);
        }
        // Moves one row per scroll event regardless of its size: a positive sy scrolls up by one,
        // clamped to the same range as rebuild().
        offset = Math.max(0, Math.min(Math.max(0, visible.size() - rows), offset - (int) Math.signum(sy)));
        rebuild();
        return true;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float tick) {
        renderBackground(g, mx, my, tick);
        ModernUI.panel(g, x, y, w, h);
        g.drawString(font, ModernUI.trim(font, title.getString(), w - 20), x + 10, y + 9, ModernUI.CYAN, false);
        LoadoutState.Snapshot snapshot = state();
        String presetName = snapshot == null || snapshot.presets().isEmpty()
                ? UiText.text("ui.sync")
                : UiText.text("ui.loadout.preset", preset + 1, snapshot.presets().get(preset).name());
        g.drawString(font, ModernUI.trim(font, LocalizedText.data(presetName), listWidth - 110),
                x + 38, y + 34, ModernUI.TEXT, false);
        // The notice or default hint is drawn only when the rows leave room above the footer
        // buttons.
        if (rowTop + rows * rowHeight < y + h - 39) {
            g.drawString(font, ModernUI.trim(font, UiText.text(notice.isBlank() ? "ui.loadout.hint" : notice), listWidth),
                    x + 10, y + h - 41, ModernUI.MUTED, false);
        }
        super.render(g, mx, my, tick);
        // Drawn after the widgets so the answer feedback sits on top of the selected slot.
        ModernButton slot = slots[selectedSlot];
        ClassicMotion.answered(g, slot.getX(), slot.getY(), slot.getWidth(), slot.getHeight(),
                answeredAt, accepted);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
