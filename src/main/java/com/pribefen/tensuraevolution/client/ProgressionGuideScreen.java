/*
 * Shows the tracked skill goal and a scrollable journal of SP events, and draws the same goal as a
 * corner HUD overlay. Both views read the client-side ProgressionGuideState for the local player
 * on every frame or tick rather than keeping a copy. init builds the buttons, asks the server for
 * fresh state through ProgressionGuideNetwork, and then calls tick, which needs those buttons to
 * exist. Clear sends a null track request, Open moves to the skill shop for the goal's skill, and
 * HUD flips a config flag that renderHud checks.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.LocalizedText;
import com.pribefen.tensuraevolution.core.ProgressionGuideState;
import com.pribefen.tensuraevolution.core.ProgressionJournal;
import com.pribefen.tensuraevolution.core.ShopMode;
import com.pribefen.tensuraevolution.core.UiText;
import com.pribefen.tensuraevolution.network.ProgressionGuideNetwork;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/** Tracked skill goal plus the progression journal. */
public final class ProgressionGuideScreen extends ModernScreen {
    /**
     * Screen restored when this one closes.
     */
    private final Screen parent;
    /**
     * Panel bounds, plus scroll, the index of the first visible history entry.
     */
    private int x, y, w, h, scroll;
    private Button clear, open, hud;

    public ProgressionGuideScreen(Screen parent) {
        super(UiText.tr("ui.guide.title"));
        this.parent = parent;
    }

    static ProgressionGuideState.Snapshot state() {
        LocalPlayer player = Minecraft.getInstance().player;
        // Null when there is no local player.
        return player == null ? null : ProgressionGuideState.client(player.getUUID());
    }

    static ProgressionGuideState.Goal tracked() {
        ProgressionGuideState.Snapshot state = state();
        return state == null ? null : state.goal();
    }

    @Override protected void init() {
        // Caps the panel at 580×340 and keeps a 6 px margin on smaller windows.
        w = Math.min(width - 12, 580); h = Math.min(height - 12, 340);
        x = (width - w) / 2; y = (height - h) / 2;
        // Four equal buttons with 4 px gaps along the bottom, 28 px above the panel's lower edge.
        int buttonWidth = (w - 30) / 4, bottom = y + h - 28;
        clear = addRenderableWidget(new ModernButton(x + 8, bottom, buttonWidth, 20, UiText.tr("ui.guide.clear"), b -> ProgressionGuideNetwork.track(null)));
        open = addRenderableWidget(new ModernButton(x + 8 + buttonWidth + 4, bottom, buttonWidth, 20, UiText.tr("ui.guide.open"), b -> {
            // Reads the goal again at click time and does nothing without a goal or with the shop
            // disabled.
            ProgressionGuideState.Goal goal = tracked(); if (goal != null && ShopMode.enabled()) minecraft.setScreen(new TensuraSkillShopScreen(this, goal.skill()));
        }));
        hud = addRenderableWidget(new ModernButton(x + 8 + 2 * (buttonWidth + 4), bottom, buttonWidth, 20, UiText.tr("ui.guide.hud", UiText.tr("ui.off")), b -> {
            // Only changes the setting when the config spec is loaded; the label catches up on the
            // next tick.
            if (UiConfig.SPEC.isLoaded()) { UiConfig.GOAL_HUD.set(!UiConfig.value(UiConfig.GOAL_HUD)); UiConfig.changed(); }
        }));
        addRenderableWidget(new ModernButton(x + 8 + 3 * (buttonWidth + 4), bottom, buttonWidth, 20, UiText.tr("ui.back"), b -> onClose()));
        // Calling tick directly sets button states for the first frame, before any server reply.
        ProgressionGuideNetwork.request(); tick();
    }

    @Override public void tick() {
        ProgressionGuideState.Goal goal = tracked(); clear.active = goal != null;
        // Open also needs the goal to be available and the shop enabled.
        open.active = goal != null && goal.status() != ProgressionGuideState.Status.UNAVAILABLE && ShopMode.enabled();
        hud.setMessage(UiText.tr("ui.guide.hud", UiText.tr(UiConfig.value(UiConfig.GOAL_HUD) ? "ui.on" : "ui.off")));
    }

    static Component skillName(ResourceLocation id) {
        if (id == null) return Component.empty();
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        // Ids missing from the registry are shown as the raw id.
        return skill == null ? Component.literal(id.toString()) : skill.getName();
    }

    static Component summary(ProgressionGuideState.Goal goal) {
        // Remaining points are cost minus points, floored at 0: cost 50 with 20 points gives 30,
        // and 60 points gives 0.
        return UiText.tr("ui.guide.goal." + goal.status().name().toLowerCase(Locale.ROOT), Math.max(0, goal.cost() - goal.points()));
    }

    private static Component event(ProgressionJournal.Entry entry) {
        String key = "ui.guide.event." + entry.kind().name().toLowerCase(Locale.ROOT);
        // The translation key comes from the kind name, and each kind passes its own arguments.
        return switch (entry.kind()) {
            case STARTING_SP -> UiText.tr(key, entry.amount());
            case LEVEL_SP -> UiText.tr(key, entry.level(), entry.amount());
            // Positive amounts get an explicit "+", negatives already carry "-", and zero prints
            // "0".
            case ADMIN_SP -> UiText.tr(key, entry.amount() > 0 ? "+" + entry.amount() : Integer.toString(entry.amount()));
            // Widening to long before Math.abs keeps Integer.MIN_VALUE from staying negative.
            case PURCHASE -> UiText.tr(key, skillName(entry.skill()), Math.abs((long) entry.amount()));
            case REFUND -> UiText.tr(key, skillName(entry.skill()), entry.amount());
            default -> UiText.tr(key, skillName(entry.skill()));
        };
    }

    /**
     * Rows of 17 px fill the height left after 116 px of header and buttons, at least 1; h = 340
     * gives 13.
     */
    private int rows() { return Math.max(1, (h - 116) / 17); }

    @Override public void render(GuiGraphics g, int mx, int my, float pt) {
        renderBackground(g, mx, my, pt); ModernUI.panel(g, x, y, w, h);
        text(g, getTitle(), y + 10, ModernUI.CYAN);
        ProgressionGuideState.Snapshot state = state();
        ProgressionGuideState.Goal goal = state == null ? null : state.goal();
        // A null state means data is still loading; a state without a goal means nothing is
        // tracked.
        text(g, goal == null ? UiText.tr(state == null ? "ui.guide.loading" : "ui.guide.none") : UiText.tr("ui.guide.tracked", skillName(goal.skill())), y + 30, ModernUI.TEXT);
        if (goal != null) {
            text(g, summary(goal), y + 43, ModernUI.ORANGE);
            // Newlines are flattened for this single line; the hover tooltip below keeps them.
            if (!goal.requirement().isBlank()) text(g, LocalizedText.component(goal.requirement().replace('\n', ' ')), y + 55, ModernUI.MUTED);
        }
        text(g, UiText.tr("ui.guide.history"), y + 71, ModernUI.CYAN);
        if (state != null && state.history().isEmpty()) text(g, UiText.tr("ui.guide.empty"), y + 87, ModernUI.MUTED);
        Component tip = null;
        // Hovering the summary and requirement band shows the full, untrimmed requirement.
        if (goal != null && !goal.requirement().isBlank() && mx >= x + 8 && mx < x + w - 8 && my >= y + 43 && my < y + 67)
            tip = LocalizedText.component(goal.requirement());
        if (state != null) {
            // Scroll gets its upper bound here because mouseScrolled only bounds it at 0; 20
            // entries with 13 rows allow at most 7.
            scroll = Math.clamp(scroll, 0, Math.max(0, state.history().size() - rows()));
            for (int row = 0; row < rows() && row + scroll < state.history().size(); row++) {
                int rowY = y + 85 + row * 17;
                boolean hover = mx >= x + 8 && mx < x + w - 8 && my >= rowY && my < rowY + 16;
                ModernUI.row(g, x + 8, rowY, w - 16, 16, false, hover);
                Component message = event(state.history().get(row + scroll));
                text(g, message, rowY + 4, ModernUI.TEXT);
                // Rows are trimmed, so hovering one shows its full text.
                if (hover) tip = message;
            }
        }
        // Widgets draw after the rows, and the tooltip comes last so it sits on top.
        super.render(g, mx, my, pt);
        // Wraps the tooltip to between 1 and 360 px, and never wider than the panel allows.
        if (tip != null) g.renderTooltip(font, font.split(tip, Math.max(1, Math.min(w - 20, 360))), mx, my);
    }

    private void text(GuiGraphics g, Component value, int rowY, int color) {
        g.drawString(font, ModernUI.trim(font, value.getString(), w - 20), x + 10, rowY, color, false);
    }

    @Override public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
        // Scrolling down advances one entry.
        if (vertical != 0) { scroll = Math.max(0, scroll + (vertical < 0 ? 1 : -1)); return true; }
        return super.mouseScrolled(mx, my, horizontal, vertical);
    }

    @Override public void onClose() { minecraft.setScreen(parent); }

    static void renderHud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Skipped while any screen is open, when the GUI is hidden, or when the HUD flag is off.
        if (mc.player == null || mc.screen != null || mc.options.hideGui || !UiConfig.value(UiConfig.GOAL_HUD)) return;
        ProgressionGuideState.Goal goal = tracked(); if (goal == null) return;
        GuiGraphics g = event.getGuiGraphics();
        // Text width is capped at 210 px and at the GUI width less 20.
        int width = Math.max(1, Math.min(210, g.guiWidth() - 20));
        String title = ModernUI.trim(mc.font, skillName(goal.skill()).getString(), width);
        String cost = ModernUI.trim(mc.font, summary(goal).getString(), width);
        int panelWidth = Math.max(mc.font.width(title), mc.font.width(cost)) + 12;
        // A fixed 28 px tall backdrop sized to the wider of the two trimmed lines.
        g.fill(6, 6, 6 + panelWidth, 34, 0xA0161D27);
        g.drawString(mc.font, title, 12, 11, 0xFFE6F1FA, true);
        g.drawString(mc.font, cost, 12, 22, 0xFFFFCC80, true);
    }
}
