/*
 * Replaces the survival inventory screen with a themed version that is flanked by two side panels:
 * navigation buttons on the left, and on the right the player's resources, level and a
 * race-evolution preview. Each frame and each tick, layout() recomputes leftPos and the overlay
 * geometry. That new position is pushed to the screen's own buttons and to foreign widgets
 * remembered in nativeOffsets, so nothing drifts when the recipe book toggles or space is reserved
 * for JEI. Panel contents are read from client-side state snapshots keyed by the player's UUID,
 * which are refreshed by periodic network requests. The same layout also feeds the exclusion areas
 * and bounds that JEI queries.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.InventoryOverlayLayout;
import com.pribefen.tensuraevolution.core.PlayerOverviewState;
import com.pribefen.tensuraevolution.core.RaceAttributePreview;
import com.pribefen.tensuraevolution.core.RaceEvolutionAction;
import com.pribefen.tensuraevolution.core.RaceEvolutionState;
import com.pribefen.tensuraevolution.core.ShopState;
import com.pribefen.tensuraevolution.core.StatusState;
import com.pribefen.tensuraevolution.core.UiText;
import com.pribefen.tensuraevolution.network.LoadoutNetwork;
import com.pribefen.tensuraevolution.network.PlayerOverviewNetwork;
import com.pribefen.tensuraevolution.network.RaceEvolutionActionNetwork;
import com.pribefen.tensuraevolution.network.RaceEvolutionNetwork;
import com.pribefen.tensuraevolution.network.ShopNetwork;
import com.pribefen.tensuraevolution.network.StatusNetwork;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;

public final class EvolutionInventoryScreen extends InventoryScreen {
    /**
     * Geometry of both side panels, rebuilt on every layout() call; most methods read it, so
     * layout() must run before them.
     */
    private InventoryOverlayLayout overlay;
    /**
     * Buttons in InventoryNavigation.KEYS order, so list index i is the index passed to
     * InventoryNavigation.open and into the icon array.
     */
    private final List<ModernButton> navigation = new ArrayList<>();
    /**
     * Identity-keyed so each widget instance keeps its own horizontal offset from leftPos,
     * whatever its equals() does.
     */
    private final Map<AbstractWidget, Integer> nativeOffsets = new IdentityHashMap<>();
    private CompactInventoryButton compactMenu;
    private CompactInventoryButton compactResources;
    private ModernButton raceDetails;
    private ModernButton racePrevious;
    private ModernButton raceNext;
    private ModernButton raceEvolve;
    /**
     * Selected branch index, left unbounded by the arrow buttons; readers wrap it with floorMod or
     * pass it on as is.
     */
    private int raceSelected;
    /**
     * Ticks left until the next sync request; reset to 20 after each request.
     */
    private int poll;

    /**
     * Returns Map.of() until the first overview snapshot arrives, then the values captured once in
     * containerTick.
     */
    public Map<String, Double> comparisonBaseline() {
        return baseline;
    }

    private Map<String, Double> baseline = Map.of();
    private boolean baselineReady;

    public EvolutionInventoryScreen(Player player) {
        super(player);
    }

    private PlayerOverviewState.Snapshot overview() {
        return minecraft.player == null ? null : PlayerOverviewState.client(minecraft.player.getUUID());
    }

    @Override
    protected void init() {
        // super.init() builds fresh vanilla widgets, so offsets keyed to the previous instances
        // must be dropped first.
        nativeOffsets.clear();
        super.init();
        rememberNativeWidgets(leftPos);
        initOverlay();
    }

    private void rememberNativeWidgets(int anchor) {
        // Records x offsets only for widgets within 38 px of either side of the inventory that are
        // not this screen's own button types. putIfAbsent keeps the first offset seen, so later
        // calls with a moved leftPos cannot overwrite it.
        for (var child : children()) if (child instanceof AbstractWidget w
                && !(w instanceof ModernButton) && !(w instanceof CompactInventoryButton)
                && w.getX() >= anchor - 38 && w.getX() < anchor + imageWidth + 38)
            nativeOffsets.putIfAbsent(w, w.getX() - anchor);
    }

    private void initOverlay() {
        navigation.clear();
        layout();
        // Example: with a 200 px panel, (200 - 31) / 8 = 21, so a 22 px default row shrinks to 21.
        // The floor of 16 means rows never get thinner than that, even if the last rows then fall
        // off the panel.
        int h = UiConfig.value(UiConfig.DENSITY) == UiConfig.Density.COMFORTABLE ? 26
                : UiConfig.value(UiConfig.DENSITY) == UiConfig.Density.COMPACT ? 18 : 22;
        h = Math.min(h, Math.max(16, (overlay.panelHeight() - 24 - 7) / 8));
        int x = overlay.leftX() + 5; int width = Math.max(20, overlay.leftWidth() - 10);
        int y = overlay.panelY() + 24;
        // When the left panel is not full width, icons are forced whatever the configured
        // navigation style.
        boolean icons = !overlay.fullLeft() || UiConfig.value(UiConfig.NAVIGATION) == UiConfig.Navigation.ICONS;
        for (int i = 0; i < InventoryNavigation.KEYS.length; i++) {
            final int index = i; String key = InventoryNavigation.KEYS[i];
            // Below 26 px there is no room for any button, so none are created and the navigation
            // list stays empty.
            if (overlay.leftWidth() < 26) break;
            ModernButton button = new ModernButton(x, y + i * (h + 1), width, h, icons
                    ? Component.literal(new String[]{"$", "◇", "+", "≡", "◎", "⚙", "○", "T"}[i])
                    : UiText.tr("ui.nav." + key), b -> InventoryNavigation.open(index, this));
            button.pill(UiConfig.value(UiConfig.NAVIGATION) == UiConfig.Navigation.PILLS);
            button.setTooltip(Tooltip.create(UiText.tr("ui.nav." + key)));
            navigation.add(addRenderableWidget(button));
        }
        // The race buttons start at 0,0 and get their real position from updateRaceButtons, which
        // also runs every tick and frame.
        racePrevious = addRenderableWidget(new ModernButton(0, 0, 24, 16, Component.literal("‹"), b -> raceSelected--));
        raceNext = addRenderableWidget(new ModernButton(0, 0, 24, 16, Component.literal("›"), b -> raceSelected++));
        raceDetails = addRenderableWidget(new ModernButton(0, 0, 60, 16, UiText.tr("ui.race.details"),
                b -> RaceEvolutionScreen.open(this, raceSelected)));
        raceEvolve = addRenderableWidget(new ModernButton(0, 0, 60, 16, UiText.tr("ui.race.evolve"),
                b -> RaceEvolutionActionNetwork.evolve(race(), raceSelected)).featured(true));
        raceDetails.setTooltip(Tooltip.create(UiText.tr("ui.race.title")));
        updateRaceButtons();
        compactMenu = addRenderableWidget(new CompactInventoryButton(Component.literal("○"),
                b -> InventoryNavigation.open(6, this)));
        compactResources = addRenderableWidget(new CompactInventoryButton(Component.literal("≡"),
                b -> PlayerResourcesScreen.open(this)));
        compactMenu.setTooltip(Tooltip.create(UiText.tr("ui.nav.radial")));
        compactResources.setTooltip(Tooltip.create(UiText.tr("ui.profile.title")));
        updateNavigation();
        // The initial request covers all five sync channels; the periodic one in containerTick
        // repeats only overview, race and status.
        PlayerOverviewNetwork.request(); RaceEvolutionNetwork.request(); StatusNetwork.request(); ShopNetwork.requestSync(); LoadoutNetwork.request(); poll = 20;
    }

    private boolean leftOccupied() {
        // The left area counts as taken when the recipe book is open or another mod's widget
        // overlaps the panel rectangle.
        return getRecipeBookComponent().isVisible() || InventoryModPanels.overlaps(children(), overlay.leftX(),
                overlay.panelY(), overlay.leftWidth(), overlay.panelHeight());
    }

    private void updateNavigation() {
        boolean occupied = leftOccupied();
        boolean icons = !overlay.fullLeft() || UiConfig.value(UiConfig.NAVIGATION) == UiConfig.Navigation.ICONS;
        for (int i = 0; i < navigation.size(); i++) {
            ModernButton button = navigation.get(i);
            // Positions are recomputed from the current overlay each call, because the panel may
            // have moved since init.
            button.setX(overlay.leftX() + 5); button.setY(overlay.panelY() + 24 + i * (button.getHeight() + 1));
            button.setWidth(Math.max(20, overlay.leftWidth() - 10));
            button.setMessage(icons ? Component.literal(new String[]{"$", "◇", "+", "≡", "◎", "⚙", "○", "T"}[i])
                    : UiText.tr("ui.nav." + InventoryNavigation.KEYS[i]));
            // A button shows only if it fits inside the panel height; in RADIAL mode only index 6
            // stays, the same entry the compact menu button opens.
            button.visible = !occupied && overlay.leftWidth() >= 30 && button.getY() + button.getHeight() <= overlay.panelY() + overlay.panelHeight()
                    && (UiConfig.value(UiConfig.NAVIGATION) != UiConfig.Navigation.RADIAL || i == 6);
        }
        if (compactMenu != null) {
            compactMenu.setX(leftPos + 78); compactMenu.setY(topPos + 6);
            // The compact buttons sit inside the inventory at leftPos + 78 and stand in for the
            // side panels when those are too narrow. Both hide while the recipe book is open.
            compactMenu.visible = overlay.leftWidth() < 30 && !getRecipeBookComponent().isVisible();
            compactResources.setX(leftPos + 78); compactResources.setY(topPos + 26);
            compactResources.visible = !overlay.fullRight() && !getRecipeBookComponent().isVisible();
        }
    }

    private void layout() {
        // Lets the recipe book settle its own position first; the value it returns is the vanilla
        // left edge, which inventoryLeft may then shift.
        int nativeLeft = getRecipeBookComponent().updateScreenPosition(width, imageWidth);
        // Runs before leftPos changes, so any widget added since the last call is recorded
        // relative to the position it was created against.
        rememberNativeWidgets(leftPos);
        int reservation = JeiLayoutSupport.present() ? InventoryOverlayLayout.jeiReservation(width) : 0;
        leftPos = InventoryOverlayLayout.inventoryLeft(width, nativeLeft, imageWidth, reservation,
                getRecipeBookComponent().isVisible());
        // Re-anchors the remembered widgets to the new leftPos so they keep their original
        // distance from the inventory.
        nativeOffsets.forEach((widget, offset) -> widget.setX(leftPos + offset));
        overlay = InventoryOverlayLayout.of(width, height, leftPos, topPos, imageWidth, imageHeight, reservation);
    }
    public List<Rect2i> jeiExclusionAreas() {
        layout();
        ArrayList<Rect2i> result = new ArrayList<>();
        // The left rectangle is added only under the same condition renderBg uses to draw the left
        // panel, padded by 2 px on each side.
        if (overlay.leftWidth() >= 30 && !leftOccupied()) result.add(clipped(overlay.leftX() - 2, overlay.panelY() - 2, overlay.leftWidth() + 4, overlay.panelHeight() + 4));
        // A compact right panel is excluded only down to min(162, panelHeight), which covers its
        // 140 px panel and the race button row at offset 146.
        if (overlay.rightWidth() >= 26) result.add(clipped(overlay.rightX() - 2, overlay.panelY() - 2, overlay.rightWidth() + 4, overlay.fullRight() ? overlay.panelHeight() + 4 : Math.min(162, overlay.panelHeight()) + 4));
        // Also cover the 38 px strips on both sides of the inventory.
        result.add(clipped(leftPos - 38, topPos, 38, imageHeight));
        result.add(clipped(leftPos + imageWidth, topPos, 38, imageHeight));
        // Rectangles clipped to zero width or height are dropped.
        return result.stream().filter(r -> r.getWidth() > 0 && r.getHeight() > 0).toList();
    }

    /** Union of the inventory and all JEI exclusion areas, starting at the inventory's left edge. */
    public Rect2i jeiGuiBounds() {
        layout();
        int right = leftPos + imageWidth, top = topPos, bottom = topPos + imageHeight;
        for (Rect2i r : jeiExclusionAreas()) {
            right = Math.max(right, r.getX() + r.getWidth());
            top = Math.min(top, r.getY());
            bottom = Math.max(bottom, r.getY() + r.getHeight());
        }
        // Example: inventory at 100..276 with a right panel reaching 400 gives a width of 300; the
        // max(1, …) keeps the rectangle non-empty.
        return clipped(leftPos, top, Math.max(1, right - leftPos), Math.max(1, bottom - top));
    }
    /**
     * Trims a rectangle to the screen. Example: x = -5, w = 20 on a 300 px screen gives right = 15
     * and x = 0, so the result is 15 wide.
     */
    private Rect2i clipped(int x, int y, int w, int h) {
        int right = Math.min(width, x + w), bottom = Math.min(height, y + h);
        x = Math.max(0, x); y = Math.max(0, y);
        return new Rect2i(x, y, Math.max(0, right - x), Math.max(0, bottom - y));
    }

    @Override public void containerTick() {
        super.containerTick(); layout(); updateNavigation(); updateRaceButtons();
        // The baseline is taken once, from the first snapshot seen, and is never refreshed while
        // the screen stays open.
        var state = overview(); if (!baselineReady && state != null) { baseline = ProfilePresentation.baseline(state); baselineReady = true; }
        // Post-decrement means the check passes on the 21st tick after a reset, so requests go out
        // about every 21 ticks.
        if (poll-- <= 0) { PlayerOverviewNetwork.request(); RaceEvolutionNetwork.request(); StatusNetwork.request(); poll = 20; }
    }

    @Override public void renderBackground(GuiGraphics g, int mx, int my, float tick) {
        // Blur is applied only with a loaded level and the BLUR option on.
        if (minecraft.level != null && UiConfig.value(UiConfig.BLUR)) renderBlurredBackground(tick);
        // renderBg is called here directly so the themed surface is painted together with the
        // background.
        ModernUI.background(g, width, height); renderBg(g, tick, mx, my);
    }

    @Override protected void renderBg(GuiGraphics g, float tick, int mx, int my) {
        ModernUI.surface(g, leftPos, topPos, imageWidth, imageHeight, UiConfig.alpha(UiConfig.theme().background, UiConfig.value(UiConfig.OPACITY)));
        ModernUI.outline(g, leftPos - 1, topPos - 1, imageWidth + 2, imageHeight + 2, 0x90000000 | ModernUI.CYAN, false);
        // Layout is redone after the vanilla background so the panel drawing below uses current
        // geometry.
        super.renderBg(g, tick, mx, my); layout();
        int accent = ModernUI.CYAN;
        g.fill(leftPos - 2, topPos - 2, leftPos + imageWidth + 2, topPos - 1, 0xb0000000 | accent);
        g.fill(leftPos - 2, topPos + imageHeight + 1, leftPos + imageWidth + 2, topPos + imageHeight + 2, 0xb0000000 | accent);
        for (Slot slot : menu.slots) { int x = leftPos + slot.x, y = topPos + slot.y; var style = UiConfig.value(UiConfig.SLOT_STYLE);
            // Slot fill colour depends on the slot style: grey for NATIVE, the raised theme colour
            // for GLASS, else the background colour. Alpha is 50 for OUTLINED and 70 otherwise.
            g.fill(x, y, x + 16, y + 16, UiConfig.alpha(style == UiConfig.Slots.NATIVE ? 0x686868 : style == UiConfig.Slots.GLASS ? UiConfig.theme().raised : UiConfig.theme().background, style == UiConfig.Slots.OUTLINED ? 50 : 70));
            ModernUI.outline(g, x - 1, y - 1, 18, 18, 0x90000000 | (style == UiConfig.Slots.NATIVE ? 0xc6c6c6 : accent), false); }
        g.fill(leftPos + 136, topPos + 35, leftPos + 149, topPos + 37, 0xff000000 | accent);
        // Draws column i at x + 149 - i from y + 32 + i to y + 40 - i, so column height drops by 2
        // px per step leftward.
        for (int i = 0; i < 5; i++) g.fill(leftPos + 149 - i, topPos + 32 + i, leftPos + 150 - i, topPos + 40 - i, 0xff000000 | accent);
        if (overlay.leftWidth() >= 30 && !leftOccupied()) {
            ModernUI.panel(g, overlay.leftX(), overlay.panelY(), overlay.leftWidth(), overlay.panelHeight());
            g.drawString(font, ModernUI.trim(font, "Tensura RPG System", overlay.leftWidth() - 12), overlay.leftX() + 6, overlay.panelY() + 9, ModernUI.CYAN, false);
        }
        if (!overlay.fullRight() && overlay.rightWidth() >= 26) { int x = overlay.rightX(), y = overlay.panelY(), w = overlay.rightWidth();
            // The scissor keeps the meters and level bar from spilling below a short panel.
            g.enableScissor(x, y, x + w, y + overlay.panelHeight());
            ModernUI.panel(g, x, y, w, Math.min(140, overlay.panelHeight())); var s = overview(); String[] labels = {"HP", "SHP", "MP", "A", UiText.text("ui.ep.total_label")};
            // With no snapshot, every value and maximum is zero, so the meters render from 0/0.
            double[] val = s == null ? new double[5] : new double[]{s.hp(), s.shp(), s.mp(), s.aura(), s.ep()}, max = s == null ? new double[5] : new double[]{s.maxHp(), s.maxShp(), s.maxMp(), s.maxAura(), s.maxEp()};
            // Rows are 22 px apart; the fifth row, EP, uses its own meter, a warm label colour and
            // a one-pixel-higher bar.
            for (int r = 0; r < 5; r++) { g.drawString(font, ModernUI.trim(font, labels[r], w - 8), x + 4, y + 8 + r * 22, r == 4 ? 0xffe6a1 : ModernUI.TEXT, false); if (r == 4) ProfilePresentation.epMeter(g, x + 4, y + 19 + r * 22, w - 8, val[r], max[r]); else ModernUI.meter(g, x + 4, y + 20 + r * 22, w - 8, val[r], max[r], ModernUI.CYAN); }
            ProfilePresentation.levelMeter(g, font, minecraft.player == null ? null : StatusState.client(minecraft.player.getUUID()), x + 4, y + 120, w - 8, true);
        g.disableScissor(); }
        if (overlay.fullRight()) { int x = overlay.rightX(), y = overlay.panelY(), w = overlay.rightWidth(); ModernUI.panel(g, x, y, w, overlay.panelHeight());
            g.drawString(font, UiText.tr("ui.profile.title"), x + 8, y + 10, ModernUI.CYAN, false);
            var s = overview(); ProfilePresentation.resources(g, font, s, x + 8, resourceY(), w - 16, denseResources());
            int yy = resourceY() + ProfilePresentation.resourceHeight(denseResources()); var status = minecraft.player == null ? null : StatusState.client(minecraft.player.getUUID());
            var shop = minecraft.player == null ? null : ShopState.client(minecraft.player.getUUID());
            // The level and skill-point line is drawn only if at least 48 px remain above the
            // button row 22 px from the bottom.
            if (yy + 48 < y + overlay.panelHeight() - 22) { g.drawString(font, ModernUI.trim(font, UiText.text("ui.profile.level_sp", status == null ? "—" : status.milestones(), shop == null ? "—" : shop.points()), w - 16), x + 8, yy, ModernUI.ORANGE, false); yy += 16; }
            // The preview height runs down to 3 px above whichever race button sits highest.
            renderRacePreview(g, x + 8, yy, w - 16, Math.max(0, (raceEvolve.visible && raceEvolve.getY() < raceDetails.getY() ? raceEvolve.getY() : raceDetails.getY()) - yy - 3));
        }
    }

    /**
     * Under 250 px the resource block switches to its dense form, which also moves its start from
     * 40 to 26 px below the panel top.
     */
    private boolean denseResources() { return overlay.panelHeight() < 250; }
    private int resourceY() { return overlay.panelY() + (denseResources() ? 26 : 40); }
    private RaceEvolutionState.Snapshot race() { return minecraft.player == null ? null : RaceEvolutionState.client(minecraft.player.getUUID()); }
    /**
     * Returns early until initOverlay has created the race buttons, because containerTick can run
     * before that.
     */
    private void updateRaceButtons() { if (raceDetails == null) return; var s = race(); boolean full = overlay.fullRight(), visible = overlay.rightWidth() >= 26;
        // Full panels place the row 22 px above the bottom; compact panels use y + 146, just under
        // the 140 px panel.
        boolean tall = overlay.panelHeight() >= 210; int x = overlay.rightX() + 4, w = overlay.rightWidth() - 8, y = overlay.panelY() + (full ? overlay.panelHeight() - 22 : 146);
        // Arrows appear only on a full, tall panel at least 100 px wide and only when there is
        // more than one branch.
        boolean multiple = full && tall && s != null && s.branches().size() > 1 && w >= 100;
        racePrevious.visible = raceNext.visible = multiple; raceDetails.visible = visible && y + 16 <= overlay.panelY() + overlay.panelHeight();
        // With arrows, the details button moves in 28 px and loses 56 px, leaving each 24 px arrow
        // a 4 px gap.
        raceDetails.setX(x + (multiple ? 28 : 0)); raceDetails.setY(y); raceDetails.setWidth(Math.max(18, w - (multiple ? 56 : 0)));
        raceDetails.setMessage(full ? UiText.tr("ui.race.details") : Component.literal("R")); racePrevious.setX(x); racePrevious.setY(y); raceNext.setX(x + w - 24); raceNext.setY(y);
        raceEvolve.visible = full && raceDetails.visible; raceEvolve.setX(x); raceEvolve.setY(tall ? y - 22 : y); raceEvolve.setWidth(w);
        // On a short full panel, details and evolve share one row. Example: w = 120 gives details
        // (116)/2 = 58 px and evolve at x + 62, 58 px wide.
        if (full && !tall) { raceDetails.setWidth((w - 4) / 2); raceEvolve.setX(x + (w - 4) / 2 + 4); raceEvolve.setWidth(w - (w - 4) / 2 - 4); raceDetails.setMessage(Component.literal("…")); }
        raceEvolve.active = RaceEvolutionActionNetwork.ready(s, raceSelected);
        raceEvolve.setMessage(UiText.tr(minecraft.player != null && RaceEvolutionAction.pending(minecraft.player.getUUID()) ? "ui.race.evolving" : "ui.race.evolve"));
        Component message = minecraft.player == null ? Component.empty() : RaceEvolutionAction.message(minecraft.player.getUUID());
        // A non-empty action message from RaceEvolutionAction takes priority over the generic hint
        // or locked text.
        raceEvolve.setTooltip(Tooltip.create(message.getString().isEmpty() ? UiText.tr(raceEvolve.active ? "ui.race.evolve_hint" : "ui.race.locked") : message)); }

    private void renderRacePreview(GuiGraphics g, int x, int y, int w, int h) {
        // Any height under 12 px leaves no room for a line, so nothing is drawn.
        if (h < 12) return;
        var s = race(); if (s == null) { g.drawString(font, UiText.tr("ui.sync"), x, y, ModernUI.MUTED, false); return; }
        if (s.branches().isEmpty()) {
            g.drawString(font, ModernUI.trim(font, s.race().getString(), w), x, y, ModernUI.CYAN, false);
            if (h >= 26) g.drawString(font, ModernUI.trim(font, s.incomplete() ? UiText.text("ui.race.partial") : UiText.text("ui.race.no_next"), w), x, y + 14, ModernUI.MUTED, false);
            return;
        }
        // floorMod wraps the unbounded selection, e.g. -1 with 3 branches selects index 2.
        var b = s.branches().get(Math.floorMod(raceSelected, s.branches().size()));
        g.drawString(font, ModernUI.trim(font, s.race().getString() + " → " + b.name().getString(), w), x, y, ModernUI.CYAN, false);
        if (h < 26) return;
        // Progress is truncated, not rounded: 0.457 shows as 45.
        String progress = UiText.text("ui.race.progress", (int) (b.progress() * 100.0));
        // A trailing asterisk marks data flagged incomplete on either the snapshot or the branch.
        g.drawString(font, ModernUI.trim(font, progress + (s.incomplete() || b.incomplete() ? " *" : ""), w), x, y + 14, ModernUI.ORANGE, false);
        int yy = y + 28; int n = 0;
        for (var gain : b.gains()) {
            // First pass: gains with priority 1 or less, with no count limit; only the height
            // check ends it.
            if (RaceAttributePreview.priority(gain.name()) > 1) continue;
            // Each line takes 12 px and needs 11 px of room below yy.
            if (yy + 11 > y + h) break;
            g.drawString(font, ModernUI.trim(font, RaceEvolutionPresentation.gain(gain).getString(), w), x, yy, 0x79d6ac, false);
            yy += 12;
        }
        // At most three requirements are shown, ticked once their progress reaches 1.
        for (var r : b.requirements()) { if (yy + 11 > y + h) break; g.drawString(font, ModernUI.trim(font, (r.progress() >= 1 ? "✓ " : "○ ") + r.text().getString(), w), x, yy, r.progress() >= 1 ? 0x79d6ac : ModernUI.MUTED, false); yy += 12; if (++n >= 3) break; }
        n = 0;
        // Second pass: lower-priority gains, capped at three lines and drawn in the plain text
        // colour.
        for (var gain : b.gains()) {
            if (RaceAttributePreview.priority(gain.name()) <= 1) continue;
            if (yy + 11 > y + h) break;
            g.drawString(font, ModernUI.trim(font, RaceEvolutionPresentation.gain(gain).getString(), w), x, yy, ModernUI.TEXT, false);
            yy += 12;
            if (++n >= 3) break;
        }
        if (yy + 11 <= y + h) {
            g.drawString(font, ModernUI.trim(font, UiText.text("ui.race.energy_short", ProfilePresentation.number(b.magiculeGain()), ProfilePresentation.number(b.auraGain())), w), x, yy, ModernUI.ORANGE, false);
        }
    }

    @Override public void render(GuiGraphics g, int mx, int my, float tick) {
        // Layout and button positions are refreshed every frame before widgets render, so clicks
        // and drawing use the same geometry.
        layout(); updateNavigation(); updateRaceButtons(); super.render(g, mx, my, tick);
        // The tooltip area is the right column's width, from the panel top down to the end of the
        // resource block.
        if (overview() != null && mx >= overlay.rightX() && mx < overlay.rightX() + overlay.rightWidth() && my >= overlay.panelY() && my < resourceY() + ProfilePresentation.resourceHeight(denseResources())) { var s = overview(); var status = StatusState.client(s.player());
            // EP starts at a layout-specific offset in the full panel, and at 94 px in the compact
            // panel, which is the fifth 22 px row.
            int epY = overlay.fullRight() ? resourceY() + ProfilePresentation.epOffset(denseResources()) : overlay.panelY() + 94;
            // EP tooltip text is wrapped to at most 300 px, or the screen width minus 24 when that
            // is smaller.
            if (my >= epY) g.renderTooltip(font, font.split(ProfilePresentation.epTooltip(s, status), Math.min(300, width - 24)), mx, my);
            else { var tips = new ArrayList<>(List.of(UiText.tr("ui.resource.hp"), UiText.tr("ui.resource.shp"), UiText.tr("ui.resource.mp"), UiText.tr("ui.resource.aura"), Component.literal("HP " + ProfilePresentation.number(s.hp()) + " / " + ProfilePresentation.number(s.maxHp())), Component.literal("SHP " + ProfilePresentation.number(s.shp()) + " / " + ProfilePresentation.number(s.maxShp())), Component.literal("MP " + ProfilePresentation.number(s.mp()) + " / " + ProfilePresentation.number(s.maxMp())), Component.literal("Aura " + ProfilePresentation.number(s.aura()) + " / " + ProfilePresentation.number(s.maxAura())))); g.renderTooltip(font, tips, Optional.empty(), mx, my); } }
    }

    @Override protected boolean hasClickedOutside(double mx, double my, int left, int top, int button) {
        // Clicks inside either side panel are not treated as outside the container, so vanilla
        // does not drop the carried stack there.
        if (overlay != null && ((mx >= overlay.leftX() && mx < overlay.leftX() + overlay.leftWidth() && my >= overlay.panelY() && my < overlay.panelY() + overlay.panelHeight())
                || (mx >= overlay.rightX() && mx < overlay.rightX() + overlay.rightWidth() && my >= overlay.panelY() && my < overlay.panelY() + overlay.panelHeight()))) return false;
        return super.hasClickedOutside(mx, my, left, top, button);
    }

    @Override protected void renderLabels(GuiGraphics g, int mx, int my) {
        // Labels are drawn without shadow in the theme text colour; the title sits at x 97, inside
        // the inventory image.
        g.drawString(font, title, 97, 6, ModernUI.TEXT, false);
        g.drawString(font, playerInventoryTitle, 8, inventoryLabelY, ModernUI.TEXT, false);
    }

    /**
     * Returning false keeps a single-player game running while the screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
