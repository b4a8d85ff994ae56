/*
 * Adds side panels and shortcut buttons to the creative inventory and draws player resources and a
 * race preview in them. install computes a layout from the screen size, reserving room on the
 * right when JEI support is present. It then registers an invisible drawing widget plus
 * navigation, effects, profile and race buttons, and asks the server for fresh data. A weak map
 * from each creative screen to its panel widget is the shared state that placeAddons, tick,
 * installed, exclusionAreas and contains all look up. A screen that was never passed to install
 * therefore gets no panels, no periodic refresh and no exclusion areas.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.CreativePanelLayout;
import com.pribefen.tensuraevolution.core.InventoryOverlayLayout;
import com.pribefen.tensuraevolution.core.PlayerOverviewState;
import com.pribefen.tensuraevolution.core.RaceEvolutionState;
import com.pribefen.tensuraevolution.core.UiText;
import com.pribefen.tensuraevolution.network.LoadoutNetwork;
import com.pribefen.tensuraevolution.network.PlayerOverviewNetwork;
import com.pribefen.tensuraevolution.network.RaceEvolutionNetwork;
import com.pribefen.tensuraevolution.network.ShopNetwork;
import com.pribefen.tensuraevolution.network.StatusNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ScreenEvent;

public final class CreativeInventoryPanels extends AbstractWidget {
    /**
     * Weak keys let an entry go once its creative screen is no longer referenced elsewhere, so the
     * map does not keep closed screens alive.
     */
    private static final Map<CreativeModeInventoryScreen, CreativeInventoryPanels> PANELS =
            new WeakHashMap<>();

    private final CreativePanelLayout layout;

    private CreativeInventoryPanels(CreativePanelLayout layout) {
        // The bounds are a 1x1 placeholder because renderWidget draws from the layout's
        // coordinates; the widget is inactive, so it takes no input.
        super(0, 0, 1, 1, Component.empty());
        this.layout = layout;
        this.active = false;
    }

    public static void install(
            ScreenEvent.Init.Post event,
            CreativeModeInventoryScreen inventory) {
        // Space kept free on the right for the JEI overlay; it is zero when that support is
        // absent.
        int reservedRight = JeiLayoutSupport.present()
                ? InventoryOverlayLayout.jeiReservation(inventory.width)
                : 0;
        CreativePanelLayout layout = CreativePanelLayout.of(
                inventory.width,
                inventory.height,
                inventory.getGuiLeft(),
                inventory.getXSize(),
                reservedRight,
                false);
        CreativeInventoryPanels panels = new CreativeInventoryPanels(layout);
        // Registered before any buttons are added, so placeAddons and the query methods can find
        // this screen's layout.
        PANELS.put(inventory, panels);
        event.addListener(panels);

        // Short labels are used when the left column is under 100 px wide; they are indexed by
        // navigation position, and the full label still appears as a tooltip.
        String[] icons = {"$", "◇", "+", "≡", "◎", "⚙", "○", "T"};
        if (layout.left()) {
            for (int index = 0; index < InventoryNavigation.KEYS.length; index++) {
                // Copied to an effectively final local so the lambda can capture it.
                int target = index;
                var label = UiText.tr("ui.nav." + InventoryNavigation.KEYS[index]);
                ModernButton button = new ModernButton(
                        layout.leftX() + 3, layout.buttonY(index),
                        layout.leftWidth() - 6, layout.buttonHeight(),
                        layout.leftWidth() >= 100
                                ? label
                                : Component.literal(icons[index]),
                        ignored -> InventoryNavigation.open(target, inventory));
                button.setTooltip(Tooltip.create(label));
                event.addListener(button);
            }
            // The effects button takes slot 8 in the left column, and placeAddons later finds it
            // by this exact position.
            event.addListener(new ModernButton(
                    layout.leftX() + 3, layout.buttonY(8),
                    layout.leftWidth() - 6, layout.buttonHeight(),
                    layout.leftWidth() >= 100
                            ? UiText.tr("compat.effects.button")
                            : Component.literal("Fx"),
                    ignored -> open(inventory, new MobEffectsScreen(inventory))));
        } else {
            // Without a left column, only a compact button opening navigation target 6 is added,
            // 24 px left of the inventory and at least 1 px from the screen edge.
            int buttonX = Math.max(1, inventory.getGuiLeft() - 24);
            event.addListener(new ModernButton(
                    buttonX, Math.max(4, inventory.getGuiTop() + 6), 22, 20,
                    Component.literal("R"),
                    ignored -> InventoryNavigation.open(6, inventory)));
        }

        if (layout.right()) {
            event.addListener(new ModernButton(
                    layout.rightX() + 3, layout.y() + layout.height() - 24,
                    layout.rightWidth() - 6, 20,
                    layout.rightWidth() >= 90
                            ? UiText.tr("ui.profile.title")
                            : Component.literal("≡"),
                    ignored -> open(
                            inventory,
                            new PlayerResourcesScreen(inventory))));
        }
        // The race button needs a panel at least 210 px tall and sits 24 px above the profile
        // button; renderWidget ends the preview higher to match.
        if (layout.right() && layout.height() >= 210) {
            event.addListener(new ModernButton(
                    layout.rightX() + 3, layout.y() + layout.height() - 48,
                    layout.rightWidth() - 6, 20,
                    layout.rightWidth() >= 90
                            ? UiText.tr("ui.race.details")
                            : Component.literal("R"),
                    ignored -> RaceEvolutionScreen.open(
                            inventory,
                            0)));
        }
        // Fetches all five syncs once, so the panels have data on their first draw.
        request();
    }

    /**
     * Returns without changes for screens without panels or without a left column.
     */
    static void placeAddons(CreativeModeInventoryScreen inventory,
                            ModernButton expandedShortcut) {
        CreativeInventoryPanels panels = PANELS.get(inventory);
        if (panels == null || !panels.layout.left()) {
            return;
        }
        CreativePanelLayout layout = panels.layout;
        // In a column at least 60 px wide, the effects button shrinks to leftWidth - 30 and ends
        // at leftX + leftWidth - 27, and the 21 px shortcut starts 3 px later at leftX + leftWidth
        // - 24.
        if (layout.leftWidth() >= 60) {
            // Narrow the effects button so the shortcut fits beside it
            for (var child : inventory.children()) {
                // Matched by position because the effects button is not kept in a field.
                if (child instanceof ModernButton button
                        && button.getY() == layout.buttonY(8)
                        && button.getX() == layout.leftX() + 3) {
                    button.setWidth(layout.leftWidth() - 30);
                }
            }
            expandedShortcut.setRectangle(21, layout.buttonHeight(),
                    layout.leftX() + layout.leftWidth() - 24,
                    layout.buttonY(8));
        } else {
            // A column narrower than 60 px has no room, so the shortcut becomes an 18x12 button 42
            // px above the inventory, clamped to the top edge.
            expandedShortcut.setRectangle(18, 12, inventory.getGuiLeft(),
                    Math.max(0, inventory.getGuiTop() - 42));
        }
    }

    private static void open(
            CreativeModeInventoryScreen source,
            Screen destination) {
        // Closes the creative screen before switching to the destination.
        source.onClose();
        Minecraft.getInstance().setScreen(destination);
    }

    private static void request() {
        PlayerOverviewNetwork.request();
        StatusNetwork.request();
        RaceEvolutionNetwork.request();
        // Shop and loadout data are requested only here; the periodic refresh in tick does not
        // repeat them.
        ShopNetwork.requestSync();
        LoadoutNetwork.request();
    }

    public static void tick() {
        Minecraft client = Minecraft.getInstance();
        // Runs once every 20 player ticks, and only while the open creative screen went through
        // install.
        if (client.screen instanceof CreativeModeInventoryScreen
                && client.player != null
                && client.player.tickCount % 20 == 0
                && PANELS.containsKey(client.screen)) {
            PlayerOverviewNetwork.request();
            StatusNetwork.request();
            RaceEvolutionNetwork.request();
        }
    }

    public static boolean installed(Screen screen) {
        return PANELS.containsKey(screen);
    }

    public static List<Rect2i> exclusionAreas(CreativeModeInventoryScreen screen) {
        CreativeInventoryPanels panels = PANELS.get(screen);
        if (panels == null) {
            return List.of();
        }
        CreativePanelLayout layout = panels.layout;
        ArrayList<Rect2i> areas = new ArrayList<>();
        if (layout.left()) {
            // Each panel is padded by 2 px on every side, so a 100 px wide column yields a 104 px
            // wide area.
            areas.add(new Rect2i(layout.leftX() - 2, layout.y() - 2,
                    layout.leftWidth() + 4, layout.height() + 4));
        }
        if (layout.right()) {
            areas.add(new Rect2i(layout.rightX() - 2, layout.y() - 2,
                    layout.rightWidth() + 4, layout.height() + 4));
        }
        return List.copyOf(areas);
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        // Never reports hover, so the panel never claims the pointer from the inventory or buttons
        // beneath it.
        return false;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY,
                                float partialTick) {
        Minecraft client = Minecraft.getInstance();
        // Resource and race data are keyed by the local player's UUID, so nothing is drawn until a
        // player exists.
        if (client.player == null) {
            return;
        }
        Font font = client.font;
        CreativePanelLayout layout = this.layout;

        if (layout.left()) {
            ModernUI.panel(graphics, layout.leftX(), layout.y(),
                    layout.leftWidth(), layout.height());
            graphics.drawString(font, ModernUI.trim(font, "Tensura RPG",
                            layout.leftWidth() - 8),
                    layout.leftX() + 4, layout.y() + 8,
                    ModernUI.CYAN, false);
        }

        // The right column holds all the resource drawing; without it, only the left column's
        // title is drawn.
        if (!layout.right()) {
            return;
        }

        int x = layout.rightX() + 5;
        int y = layout.y() + 8;
        int width = layout.rightWidth() - 10;
        ModernUI.panel(graphics, layout.rightX(), layout.y(),
                layout.rightWidth(), layout.height());
        PlayerOverviewState.Snapshot snapshot =
                PlayerOverviewState.client(client.player.getUUID());
        var raceSnapshot = RaceEvolutionState.client(client.player.getUUID());

        // Ends the race preview 4 px above the bottom buttons: a panel at y 20 that is 240 tall
        // has two buttons, so the preview stops at 20 + 240 - 48 - 4 = 208.
        int previewBottom = layout.y() + layout.height()
                - (layout.height() >= 210 ? 48 : 24) - 4;
        // At 78 px or wider, the full profile block is drawn, and the preview starts right below
        // its fixed height.
        if (width >= 78) {
            graphics.drawString(font,
                    ModernUI.trim(font, UiText.text("ui.profile.title"), width),
                    x, y, ModernUI.CYAN, false);
            ProfilePresentation.resources(
                    graphics, font, snapshot, x, y + 18, width, true);
            int previewY = y + 18 + ProfilePresentation.resourceHeight(true);
            RaceEvolutionPresentation.preview(graphics, font, raceSnapshot,
                    0, x, previewY + 2, width,
                    previewBottom - previewY - 2);
        } else {
            String[] labels = {"HP", "SHP", "MP", "A", "EP"};
            // Missing data gives zero values and zero maxima for all five meters.
            double[] values = snapshot == null ? new double[5] : new double[]{
                    snapshot.hp(), snapshot.shp(), snapshot.mp(),
                    snapshot.aura(), snapshot.ep()};
            double[] maxes = snapshot == null ? new double[5] : new double[]{
                    snapshot.maxHp(), snapshot.maxShp(), snapshot.maxMp(),
                    snapshot.maxAura(), snapshot.maxEp()};
            // Each label-and-bar pair takes 22 px, so five pairs end at y + 110, where the preview
            // begins.
            for (int index = 0; index < 5; index++) {
                graphics.drawString(font, ModernUI.trim(font, labels[index],
                                width), x, y + index * 22,
                        ModernUI.TEXT, false);
                ModernUI.meter(graphics, x, y + 12 + index * 22, width,
                        values[index], maxes[index], ModernUI.CYAN);
            }
            RaceEvolutionPresentation.preview(graphics, font, raceSnapshot,
                    0, x, y + 110, width,
                    previewBottom - y - 110);
        }
    }

    /**
     * Hit test for the panel areas; it returns false for screens that were never installed.
     */
    public static boolean contains(Screen screen, double mouseX, double mouseY) {
        CreativeInventoryPanels panels = PANELS.get(screen);
        if (panels == null) {
            return false;
        }
        return panels.layout.contains(mouseX, mouseY);
    }
}
