/*
 * Client screen where a player plans stat point spending locally and then sends it to the server
 * as a single transaction. The int array `plan` holds points queued per stat on top of the server
 * snapshot from `StatusState`. Plus and minus buttons change `plan` by the chosen step, and
 * `submit` or a confirmed reset sends a request tagged with a transaction id. While that id is
 * pending, all edits are blocked. `tick` waits for a matching response or a 200-tick timeout,
 * polls fresh state every 40 ticks, and throttles preview requests. `render` draws point cards,
 * stat rows and, in split layouts, a details panel for the selected stat.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.LevelProgress;
import com.pribefen.tensuraevolution.core.LocalizedText;
import com.pribefen.tensuraevolution.core.MenuFrame;
import com.pribefen.tensuraevolution.core.PlayerOverviewState;
import com.pribefen.tensuraevolution.core.StatusBuildPlans;
import com.pribefen.tensuraevolution.core.StatusConfig;
import com.pribefen.tensuraevolution.core.StatusPanelLayout;
import com.pribefen.tensuraevolution.core.StatusPreviewState;
import com.pribefen.tensuraevolution.core.StatusPreviewView;
import com.pribefen.tensuraevolution.core.StatusResetRules;
import com.pribefen.tensuraevolution.core.StatusRules;
import com.pribefen.tensuraevolution.core.StatusState;
import com.pribefen.tensuraevolution.core.StatusSystem;
import com.pribefen.tensuraevolution.core.UiText;
import com.pribefen.tensuraevolution.network.PlayerOverviewNetwork;
import com.pribefen.tensuraevolution.network.StatusNetwork;
import com.pribefen.tensuraevolution.network.StatusPreviewNetwork;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

public final class StatusScreen extends ModernScreen {
    private final Screen parent;
    /**
     * Points queued per stat but not yet sent. Cleared by the clear button, by any transaction
     * response, by a timeout, and when a new server revision makes the plan invalid.
     */
    private final int[] plan = new int[StatusRules.COUNT];
    private final Button[] minus = new Button[StatusRules.COUNT];
    private final Button[] plus = new Button[StatusRules.COUNT];
    private final Button[] choices = new Button[StatusRules.COUNT];
    private StatusPanelLayout grid;
    private MenuFrame frame;
    private Button apply;
    private Button cancel;
    private Button stepButton;
    private Button reset;
    private Button build;
    /**
     * Preview state: previewCooldown spaces preview checks 4 ticks apart, previewRefresh forces a
     * resend after 40 ticks, and previewRevision and previewPlan record what was last requested.
     */
    private int previewCooldown;
    private int previewRefresh;
    private long previewRevision = -1L;
    private int[] previewPlan;
    private int x;
    private int y;
    private int panelWidth;
    private int panelHeight;
    private int rowHeight;
    /**
     * Stat index shown in the details panel and highlighted in the grid.
     */
    private int selected;
    /**
     * Amount one plus or minus press asks for; the step button cycles it through 1, 5, 10, 50 and
     * 100.
     */
    private int step = 1;
    /**
     * Ticks left until the next state poll.
     */
    private int cooldown;
    /**
     * Transaction id awaiting a server response, or -1 for none; any value of 0 or more freezes
     * editing, submit and reset.
     */
    private int pending = -1;
    private int pendingTicks;
    /**
     * Message shown in place of the plan hint; empty means the hint is shown.
     */
    private String notice = "";
    /**
     * Last server revision seen by tick, used to notice balance changes made outside this screen.
     */
    private long revision = -1L;

    public StatusScreen(Screen parent) {
        super(UiText.tr("ui.status.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        frame = MenuFrame.of(width, height, 1000, 430);
        grid = StatusPanelLayout.of(frame);
        MenuNavigation.add(this, frame, 3, this::addRenderableWidget);
        panelWidth = grid.width();
        panelHeight = grid.height();
        x = grid.x();
        y = grid.y();
        rowHeight = grid.cellHeight();
        for (int index = 0; index < StatusRules.COUNT; index++) {
            int stat = index;
            int cellX = grid.cellX(index);
            int cellY = grid.cellY(index);
            int cellWidth = grid.cellWidth();
            // The click area is 54 pixels narrower than the cell, leaving room for the minus
            // button at offset -50 and the plus button at -25, each 21 wide.
            choices[index] = addRenderableWidget(new AttributeChoice(
                    cellX,
                    cellY,
                    cellWidth - 54,
                    rowHeight - 4,
                    button -> {
                        selected = stat;
                        // In a split layout the side panel shows the selected stat, so only narrow
                        // layouts open a separate plan screen for it.
                        if (!grid.split()) {
                            minecraft.setScreen(new StatusPlanScreen(this, stat));
                        }
                    }
            ));

            // Rows under 36 pixels get 14-pixel controls, others 18, capped at rowHeight - 7; for
            // example rowHeight 20 gives min(14, 13) = 13.
            int controlHeight = Math.min(rowHeight < 36 ? 14 : 18, rowHeight - 7);
            minus[index] = addRenderableWidget(new ModernButton(cellX + cellWidth - 50, cellY + 3, 21, controlHeight,
                    Component.literal("−"), button -> change(stat, -step)));
            plus[index] = addRenderableWidget(new ModernButton(cellX + cellWidth - 25, cellY + 3, 21, controlHeight,
                    Component.literal("+"), button -> change(stat, step)));
        }

        // Header buttons are right-aligned with 4-pixel gaps: history at -212 (62 wide), build at
        // -146 (84 wide), step at -58 (50 wide).
        addRenderableWidget(new ModernButton(x + panelWidth - 212, y + 6, 62, 18,
                UiText.tr("ui.guide.history"), button -> minecraft.setScreen(new ProgressionGuideScreen(this))));
        build = addRenderableWidget(new ModernButton(x + panelWidth - 146, y + 6, 84, 18,
                UiText.tr("ui.build.button"), button -> minecraft.setScreen(new StatusPlanScreen(this))));
        build.setTooltip(Tooltip.create(UiText.tr("ui.build.button_hint")));
        stepButton = addRenderableWidget(new ModernButton(x + panelWidth - 58, y + 6, 50, 18,
                UiText.tr("ui.status.step", step), button -> {
            // Any value outside the cycle, such as 100, wraps back to 1.
            step = switch (step) {
                case 1 -> 5;
                case 5 -> 10;
                case 10 -> 50;
                case 50 -> 100;
                default -> 1;
            };
            updateControls();
        }));
        stepButton.setTooltip(Tooltip.create(UiText.tr("ui.status.step_hint")));

        // Five footer buttons share the width minus 8-pixel margins and 4-pixel gaps. The confirm
        // button takes the rounding remainder; for example panelWidth 500 gives four buttons of 93
        // and a confirm button of 96.
        int buttonWidth = (panelWidth - 32) / 5;
        int footerY = grid.footer();
        addRenderableWidget(new ModernButton(x + 8, footerY, buttonWidth, 20, UiText.tr("ui.back"),
                button -> onClose()));
        cancel = addRenderableWidget(new ModernButton(x + 12 + buttonWidth, footerY, buttonWidth, 20,
                UiText.tr(panelWidth < 500 ? "ui.status.clear_short" : "ui.status.clear"), button -> {
                    Arrays.fill(plan, 0);
                    notice = "";
                    updateControls();
                }));
        reset = addRenderableWidget(new ModernButton(x + 16 + 2 * buttonWidth, footerY, buttonWidth, 20,
                UiText.tr("ui.status.reset"), button -> confirmReset()));
        addRenderableWidget(new ModernButton(x + 20 + 3 * buttonWidth, footerY, buttonWidth, 20, UiText.tr("ui.status.menu"),
                button -> minecraft.setScreen(new RadialNavigationScreen(this))));
        apply = addRenderableWidget(new ModernButton(x + 24 + 4 * buttonWidth, footerY,
                panelWidth - 32 - 4 * buttonWidth, 20, UiText.tr("ui.status.confirm"),
                button -> submit())
                .featured(true)
                .sound(UiSounds.Cue.CONFIRM));
        // Asks for state at once; the 40-tick cooldown then drives periodic polling from tick.
        requestState();
        cooldown = 40;
        updateControls();
    }

    /**
     * Does nothing until a client player exists, so opening the screen early sends no packets.
     */
    private void requestState() {
        if (minecraft == null || minecraft.player == null) {
            return;
        }
        StatusNetwork.request();
        PlayerOverviewNetwork.request();
    }

    /**
     * Null means not yet synced or no player. Callers treat it as "disable controls" and "show …".
     */
    StatusState.Snapshot state() {
        return minecraft == null || minecraft.player == null
                ? null : StatusState.client(minecraft.player.getUUID());
    }

    long spent() {
        return StatusBuildPlans.spent(plan);
    }

    /**
     * A suggestion needs synced state with unspent points and no transaction in flight.
     */
    boolean canSuggest() {
        StatusState.Snapshot state = state();
        return state != null && state.points() > 0L && pending < 0;
    }

    /**
     * Overwrites the whole plan with a suggestion built from current allocations and available
     * points. When suggestion is not allowed it returns false and leaves the plan untouched.
     */
    boolean useModel(StatusBuildPlans.Model model) {
        StatusState.Snapshot state = state();
        if (!canSuggest()) {
            return false;
        }
        int[] suggested = StatusBuildPlans.suggest(model, state.allocated(), state.points());
        System.arraycopy(suggested, 0, plan, 0, plan.length);
        notice = UiText.text("ui.build.applied", UiText.tr("ui.build.model." + model.key()));
        return true;
    }

    /**
     * Returns the cached preview only if it was computed for this player, this revision and
     * exactly the current plan; otherwise null, which makes tick request a new one.
     */
    StatusPreviewState.Snapshot preview() {
        StatusState.Snapshot state = state();
        StatusPreviewState.Snapshot preview = StatusPreviewState.client();
        return state == null || preview == null
                || !preview.matches(state.player(), state.revision(), plan) ? null : preview;
    }

    List<StatusPreviewView.Value> previewRows() {
        StatusState.Snapshot state = state();
        // Before sync, a zero UUID and revision -1 are passed, so the rows are built from the last
        // valid preview alone.
        return StatusPreviewView.of(state == null ? new UUID(0L, 0L) : state.player(),
                state == null ? -1L : state.revision(), plan, StatusPreviewState.lastValid());
    }

    /**
     * Edits are ignored while unsynced or while a transaction is pending. Button states catch up
     * on the next tick, which calls updateControls.
     */
    private void change(int index, int delta) {
        StatusState.Snapshot state = state();
        if (state == null || pending >= 0) {
            return;
        }
        int requested = delta;
        // A positive delta is clamped to the smallest of the request, int headroom in the plan,
        // unspent points and long headroom above allocated plus planned, and never below 0. For
        // example, step 50 with 120 points and 100 already spent adds 20.
        if (delta > 0) {
            requested = (int) Math.max(0, Math.min(delta, Math.min(Integer.MAX_VALUE - plan[index],
                    Math.min(state.points() - spent(), Long.MAX_VALUE - state.allocated()[index] - plan[index]))));
        } else {
            // Removal never drops below zero: plan 3 with step 10 gives -3.
            requested = -Math.min(-delta, plan[index]);
        }
        plan[index] += requested;
        selected = index;
        notice = "";
    }

    private void submit() {
        StatusState.Snapshot state = state();
        // Sends only a valid, non-empty plan when nothing else is pending.
        if (state == null || pending >= 0 || !StatusBuildPlans.valid(state.allocated(), plan, state.points()) || spent() == 0L) {
            return;
        }
        // The id is stored before sending so that tick can match the server's response to this
        // request.
        pending = StatusState.nextTransaction();
        pendingTicks = 0;
        // The plan is sent as a copy with the revision it was built on. The plan itself stays
        // visible until a response or timeout clears it.
        StatusNetwork.allocate(state.revision(), pending, plan.clone());
        notice = UiText.text("ui.status.confirming");
    }

    private void confirmReset() {
        StatusState.Snapshot state = state();
        // Reset requires no planned points and a remaining count other than 0; -1 means unlimited,
        // as resetCount shows.
        if (state == null || pending >= 0 || state.resetsRemaining() == 0 || spent() > 0L) {
            return;
        }
        // The dialog replaces this screen, so the callback first returns here and then rechecks
        // state, because a transaction may have started or the state may have changed while the
        // dialog was open.
        minecraft.setScreen(new ConfirmScreen(accepted -> {
            minecraft.setScreen(this);
            if (!accepted) {
                return;
            }
            StatusState.Snapshot current = state();
            if (current == null || pending >= 0) {
                return;
            }
            pending = StatusState.nextTransaction();
            pendingTicks = 0;
            StatusNetwork.reset(current.revision(), pending);
            notice = UiText.text("ui.status.confirming");
        }, Component.translatable("tensuraevolution.reset.title"),
                Component.translatable("tensuraevolution.reset.confirm",
                        resetCount(state.resetsRemaining()), resetCount(state.resetLimit()), state.milestones())));
    }

    @Override
    public void tick() {
        StatusState.Snapshot state = state();
        if (state != null) {
            // Response lookup is keyed by player and pending id; with no pending id it is only
            // used after the check below.
            StatusState.Snapshot response = StatusState.response(state.player(), pending);
            if (pending >= 0 && response != null) {
                // Any response ends the transaction and clears the plan, whatever the result; the
                // outcome text comes from the response's notice.
                Arrays.fill(plan, 0);
                pending = -1;
                notice = response.notice();
            }
            if (state.revision() != revision) {
                revision = state.revision();
                // A new revision can lower available points or change allocations; a plan that no
                // longer fits is dropped with a notice rather than sent.
                if (!StatusBuildPlans.valid(state.allocated(), plan, state.points())) {
                    Arrays.fill(plan, 0);
                    notice = UiText.text("ui.status.balance_changed");
                }
            }
        }
        // After 200 ticks without a response, the wait is abandoned and state is re-requested so
        // the screen resyncs.
        if (pending >= 0 && ++pendingTicks > 200) {
            pending = -1;
            Arrays.fill(plan, 0);
            notice = UiText.text("ui.status.timeout");
            StatusNetwork.request();
        }
        // cooldown is decremented every tick, even while pending. It keeps going below zero, so
        // polling resumes the moment a transaction ends.
        if (cooldown-- <= 0 && pending < 0) {
            requestState();
            cooldown = 40;
        }
        // previewRefresh counts down every tick, but previewCooldown only counts while synced and
        // idle, because of short-circuit evaluation.
        previewRefresh--;
        if (state != null && pending < 0 && --previewCooldown <= 0) {
            boolean changed = previewRevision != state.revision() || !Arrays.equals(previewPlan, plan);
            // A preview is re-requested when the revision or plan changed, the 40-tick refresh
            // lapsed, or the cached preview does not match; each request gets a fresh transaction
            // id.
            if (changed || previewRefresh <= 0 || preview() == null) {
                StatusPreviewNetwork.request(state.revision(), StatusState.nextTransaction(), plan.clone());
                previewRevision = state.revision();
                previewPlan = plan.clone();
                previewRefresh = 40;
            }
            previewCooldown = 4;
        }
        updateControls();
    }

    private void updateControls() {
        StatusState.Snapshot state = state();
        for (int index = 0; index < StatusRules.COUNT; index++) {
            // Widgets may not exist yet when this runs, so missing rows are skipped.
            if (minus[index] == null) {
                continue;
            }
            minus[index].active = state != null && pending < 0 && plan[index] > 0;
            // These checks mirror the clamps in change, so plus is disabled exactly when a press
            // would add 0.
            plus[index].active = state != null && pending < 0 && spent() < state.points()
                    && plan[index] < Integer.MAX_VALUE
                    && state.allocated()[index] < Long.MAX_VALUE - plan[index];
            choices[index].setMessage(statTitle(index));
            minus[index].setTooltip(Tooltip.create(UiText.tr("ui.status.remove", step,
                    LocalizedText.component(StatusRules.Stat.values()[index].label))));
            plus[index].setTooltip(Tooltip.create(UiText.tr("ui.status.add", step,
                    LocalizedText.component(StatusRules.Stat.values()[index].label))));
        }
        // Footer and header buttons are created after the rows, so an earlier call stops here.
        if (apply == null) {
            return;
        }
        build.active = stepButton.active = pending < 0;
        stepButton.setMessage(UiText.tr("ui.status.step", step));
        apply.active = state != null && pending < 0 && spent() > 0L
                && StatusBuildPlans.valid(state.allocated(), plan, state.points());
        apply.setTooltip(Tooltip.create(UiText.tr("ui.status.confirm_hint", spent())));
        cancel.active = pending < 0 && spent() > 0L;
        // Reset also needs some allocation that would be refunded, so a fresh character cannot
        // spend a reset for nothing.
        reset.active = state != null && pending < 0 && spent() == 0L && state.resetsRemaining() != 0
                && StatusResetRules.refund(state.allocated()) > 0L;
        reset.setTooltip(Tooltip.create(state == null ? UiText.tr("ui.sync")
                : Component.translatable("tensuraevolution.reset.tooltip",
                        resetCount(state.resetLimit()), resetCount(state.resetMaxLevel())).append("\n")
                        .append(UiText.tr("ui.status.reset_migration")).append("\n")
                        .append(UiText.tr("ui.status.reset_remaining", resetCount(state.resetsRemaining())))));
    }

    /**
     * Formats as "label: allocated +planned", omitting the plus part when nothing is planned and
     * showing "…" before sync.
     */
    private Component statTitle(int index) {
        StatusState.Snapshot state = state();
        return LocalizedText.component(StatusRules.Stat.values()[index].label)
                .append(": " + (state == null ? "…" : state.allocated()[index])
                        + (plan[index] == 0 ? "" : " +" + plan[index]));
    }


    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        renderBackground(graphics, mouseX, mouseY, delta);
        MenuNavigation.render(graphics, font, frame);
        ModernUI.panel(graphics, x, y, panelWidth, panelHeight);
        text(graphics, getTitle(), x + 10, y + 11, panelWidth - 230, ModernUI.TEXT);
        StatusState.Snapshot state = state();
        // Tall panels get three cards (available, planned, remaining) plus a level line and
        // progress bar; shorter panels fold the three numbers into one line.
        if (panelHeight >= 210) {
            String[] keys = {"available", "planned", "remaining"};
            Object[] values = {state == null ? "…" : state.points(), spent(),
                    state == null ? "…" : state.points() - spent()};
            int cardWidth = (panelWidth - 24) / 3;
            // Cards are 32 pixels tall from panel height 300 and 23 below, and text offsets follow
            // so both lines fit.
            int cardHeight = panelHeight >= 300 ? 32 : 23;
            for (int index = 0; index < 3; index++) {
                int cardX = x + 8 + index * (cardWidth + 4);
                ModernUI.card(graphics, cardX, y + 28, cardWidth, cardHeight);
                text(graphics, UiText.tr("ui.status." + keys[index]), cardX + 7,
                        y + (cardHeight >= 30 ? 33 : 31), cardWidth - 14, ModernUI.MUTED);
                text(graphics, Component.literal(values[index].toString()), cardX + 7,
                        y + (cardHeight >= 30 ? 46 : 42), cardWidth - 14,
                        index == 1 ? ModernUI.CYAN : ModernUI.ORANGE);
            }
            int levelY = panelHeight >= 300 ? y + 66 : y + 55;
            text(graphics, state == null ? UiText.tr("ui.sync") : UiText.tr("ui.status.level",
                    state.milestones(), ProfilePresentation.number(LevelProgress.of(state).remaining())),
                    x + 10, levelY, panelWidth - 20, ModernUI.MUTED);
            ProfilePresentation.progressBar(graphics, x + 10, levelY + 10, panelWidth - 20, 2,
                    state == null ? 0D : LevelProgress.of(state).fraction());
        } else {
            text(graphics, state == null ? UiText.tr("ui.sync") : UiText.tr("ui.build.points",
                    state.points(), spent(), state.points() - spent()), x + 10, y + 31,
                    panelWidth - 20, ModernUI.ORANGE);
        }

        List<StatusPreviewView.Value> rows = previewRows();
        for (int index = 0; index < StatusRules.COUNT; index++) {
            drawStat(graphics, rows, index, mouseX, mouseY);
        }
        // The details panel is drawn before the widgets, but its hover tooltip is kept and drawn
        // after super.render so it appears on top.
        Component tooltip = grid.split() ? drawDetails(graphics, rows, mouseX, mouseY) : null;
        text(graphics, notice.isEmpty() ? UiText.tr("ui.status.plan_hint") : LocalizedText.component(notice),
                x + 10, y + panelHeight - 43, panelWidth - 20,
                notice.isEmpty() ? ModernUI.MUTED : ModernUI.ORANGE);
        super.render(graphics, mouseX, mouseY, delta);
        if (tooltip != null) {
            tooltip(graphics, tooltip, mouseX, mouseY);
        }
        // The experience tooltip covers the strip between the cards and the top of the stat grid.
        if (state != null && panelHeight >= 210 && mouseX >= x + 8 && mouseX < x + panelWidth - 8
                && mouseY >= y + 53 && mouseY < grid.top() - 4) {
            tooltip(graphics, ProfilePresentation.epTooltip(PlayerOverviewState.client(state.player()), state), mouseX, mouseY);
        }
        for (int index = 0; index < StatusRules.COUNT; index++) {
            // Uses the same rectangle as the invisible choice button, so the tooltip appears where
            // a click selects the stat.
            if (mouseX >= grid.cellX(index) && mouseX < grid.cellX(index) + grid.cellWidth() - 54
                    && mouseY >= grid.cellY(index) && mouseY < grid.cellY(index) + rowHeight - 4) {
                tooltip(graphics, statTooltip(index, rows), mouseX, mouseY);
            }
        }
    }

    private void drawStat(GuiGraphics graphics, List<StatusPreviewView.Value> rows, int index, int mouseX, int mouseY) {
        int cellX = grid.cellX(index);
        int cellY = grid.cellY(index);
        int cellWidth = grid.cellWidth();
        // Keyboard focus counts as hover, so tab navigation highlights rows too.
        boolean hovered = choices[index].isFocused()
                || (mouseX >= cellX && mouseX < cellX + cellWidth - 54
                && mouseY >= cellY && mouseY < cellY + rowHeight - 4);
        ModernUI.row(graphics, cellX, cellY, cellWidth, rowHeight - 2, selected == index, hovered);
        // Cells under 240 pixels show only the label as the title; counts move to the 54-pixel
        // control column on the second line.
        boolean compact = cellWidth < 240;
        Component title = compact
                ? LocalizedText.component(StatusRules.Stat.values()[index].label)
                : statTitle(index);
        text(graphics, title, cellX + 8, cellY + 7, cellWidth - 66,
                plan[index] > 0 ? ModernUI.CYAN : ModernUI.TEXT);
        if (rowHeight >= 30) {
            // Expects previewRows to supply at least one row per stat; orElseThrow throws if none
            // matches.
            StatusPreviewView.Value primary = rows.stream().filter(row -> row.stat() == index).findFirst().orElseThrow();
            Component label = cellWidth < 156 && index == 5
                    ? Component.literal("A") : UiText.tr("ui.status.primary." + index);
            MutableComponent values = UiText.tr("ui.status.primary", label, StatusPreviewPresentation.primary(primary, compact));
            int textY = cellY + (rowHeight < 36 ? 19 : 22);
            text(graphics, values, cellX + 8, textY, cellWidth - (compact ? 63 : 16), ModernUI.MUTED);
            if (compact) {
                StatusState.Snapshot state = state();
                text(graphics, Component.literal((state == null ? "…" : Long.toString(state.allocated()[index]))
                        + (plan[index] == 0 ? "" : "+" + plan[index])), cellX + cellWidth - 54, textY, 50,
                        plan[index] > 0 ? ModernUI.CYAN : ModernUI.MUTED);
            }
        }
    }

    private Component drawDetails(GuiGraphics graphics, List<StatusPreviewView.Value> rows, int mouseX, int mouseY) {
        int px = grid.detailX();
        int py = grid.top();
        int width = grid.detailWidth();
        int height = grid.contentHeight();
        ModernUI.card(graphics, px, py, width, height - 4);
        text(graphics, statTitle(selected), px + 10, py + 9, width - 20, ModernUI.CYAN);
        text(graphics, LocalizedText.component(StatusRules.Stat.values()[selected].purpose), px + 10, py + 25,
                width - 20, ModernUI.MUTED);

        // The label column takes 48% of the inner width, and the rest is split between the current
        // and after columns; for width 300, the label gets 134 and each value 73.
        int labelWidth = (width - 20) * 48 / 100;
        int valueWidth = (width - 20 - labelWidth) / 2;
        text(graphics, UiText.tr("ui.status.current"), px + 10 + labelWidth, py + 44,
                valueWidth - 4, ModernUI.MUTED);
        text(graphics, UiText.tr("ui.status.after"), px + 10 + labelWidth + valueWidth, py + 44,
                valueWidth - 4, ModernUI.MUTED);

        List<StatusPreviewView.Value> fields = rows.stream().filter(row -> row.stat() == selected).toList();
        // This local row height divides the space left below the headers among the fields, clamped
        // to 16–26 pixels. The max(1, …) avoids division by zero when a stat has no fields.
        int rowHeight = Math.max(16, Math.min(26, (height - 79) / Math.max(1, fields.size())));
        Component hovered = null;
        for (int index = 0; index < fields.size(); index++) {
            StatusPreviewView.Value row = fields.get(index);
            int rowY = py + 59 + index * rowHeight;
            // Even rows get a faint background to guide the eye across columns.
            if (index % 2 == 0) {
                ModernUI.surface(graphics, px + 6, rowY - 3, width - 12, rowHeight,
                        UiConfig.alpha(UiConfig.theme().background, 36));
            }
            text(graphics, UiText.tr("ui.build.metric." + row.key()), px + 10, rowY,
                    labelWidth - 5, ModernUI.TEXT);
            text(graphics, Component.literal(StatusPreviewPresentation.value(row, false, false)),
                    px + 10 + labelWidth, rowY, valueWidth - 4, ModernUI.MUTED);
            text(graphics, Component.literal(StatusPreviewPresentation.value(row, true, false)),
                    px + 10 + labelWidth + valueWidth, rowY, valueWidth - 4,
                    row.pending() ? ModernUI.MUTED : ModernUI.CYAN);
            if (mouseX >= px + 6 && mouseX < px + width - 6 && mouseY >= rowY - 3
                    && mouseY < rowY - 3 + rowHeight) {
                hovered = StatusPreviewPresentation.tooltip(row);
            }
        }

        int descriptionY = py + 59 + fields.size() * rowHeight + 16;
        // The per-point summary is shown only when synced, the config is loaded, and at least 38
        // pixels remain above the footer note.
        if (state() != null && StatusConfig.SPEC.isLoaded() && descriptionY + 38 < py + height - 25) {
            graphics.fill(px + 10, descriptionY - 7, px + width - 10, descriptionY - 6,
                    UiConfig.alpha(ModernUI.MUTED, 22));
            text(graphics, UiText.tr("ui.status.per_point"), px + 10, descriptionY, width - 20, ModernUI.MUTED);
            int lineY = descriptionY + 14;
            for (FormattedCharSequence line : font.split(LocalizedText.component(
                    StatusSystem.perPointSummary(selected)), width - 20)) {
                // Wrapped lines stop before reaching the footer note instead of overlapping it.
                if (lineY + 9 >= py + height - 26) {
                    break;
                }
                graphics.drawString(font, line, px + 10, lineY, ModernUI.TEXT, false); lineY += 11;
            }
        }

        // This local shadows the field and refers to preview rows still waiting for data, not to a
        // transaction.
        boolean pending = fields.stream().anyMatch(StatusPreviewView.Value::pending);
        text(graphics, UiText.tr(pending ? "ui.status.updating" : "ui.status.preview_note"), px + 10,
                py + height - 17, width - 20, ModernUI.MUTED);
        return hovered;
    }

    private Component statTooltip(int index, List<StatusPreviewView.Value> rows) {
        MutableComponent tooltip = statTitle(index).copy().append("\n")
                .append(LocalizedText.component(StatusRules.Stat.values()[index].purpose));
        // Only dexterity gets the extra reflex hint.
        if (index == StatusRules.Stat.DEXTERITY.ordinal()) {
            tooltip.append("\n").append(UiText.tr("ui.status.reflex_hint"));
        }
        for (StatusPreviewView.Value row : rows) {
            if (row.stat() == index) {
                tooltip.append("\n").append(UiText.tr("ui.build.row",
                        UiText.tr("ui.build.metric." + row.key()), StatusPreviewPresentation.values(row, false)));
            }
        }
        return tooltip.append("\n").append(UiText.tr("ui.status.detail_hint"));
    }

    private void text(GuiGraphics graphics, Component value, int textX, int textY,
            int maxWidth, int color) {
        // Text is trimmed to fit the width, with at least 1 pixel allowed even if the computed
        // width is zero or negative.
        graphics.drawString(font, ModernUI.trimPrepared(font, value.getString(), Math.max(1, maxWidth)),
                textX, textY, color, false);

    }

    private void tooltip(GuiGraphics graphics, Component value, int mouseX, int mouseY) {
        // Tooltips wrap at 360 pixels or the screen width less 24, whichever is smaller.
        graphics.renderTooltip(font, font.split(value, Math.max(1, Math.min(360, width - 24))), mouseX, mouseY);
    }

    private static Object resetCount(int count) {
        // -1 is shown as the translated "unlimited" text; any other count is passed through as a
        // number.
        return count == -1 ? Component.translatable("tensuraevolution.reset.unlimited") : count;
    }

    /**
     * Returns to the screen that opened this one.
     */
    @Override public void onClose() { minecraft.setScreen(parent); }

    /** Invisible click area over a stat row; the row itself is drawn by drawStat. */
    private static final class AttributeChoice extends Button {
        /**
         * Starts with an empty message; updateControls later sets it to the stat title, which the
         * default narration reads, though renderWidget never draws it.
         */
        AttributeChoice(int x, int y, int width, int height, OnPress action) {
            super(x, y, width, height, Component.empty(), action, DEFAULT_NARRATION);
        }

        @Override protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float delta) { }
    }
}
