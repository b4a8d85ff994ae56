/*
 * Finds the buttons that other Tensura addons add to Tensura's player menu and offers them again
 * on this mod's screens. nativeAddonWidgets initialises a throwaway MainScreen and keeps its
 * visible widgets, minus Tensura's own tabs as recognised by nativeTab and label. afterInit runs
 * after a screen's init and adds shortcut buttons to the creative inventory, the evolution
 * inventory and the evolution main screen; these shortcuts open AddonMenusScreen with the
 * collected widgets. press fires a synthetic click on one of those widgets and records the class
 * of any screen it opens, which addonPage reports later. The shared probing flag keeps afterInit
 * and nested probes from reacting to the probe screen.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.UiText;
import com.pribefen.tensuraevolution.mixin.NativeTabLabelAccessor;
import com.pribefen.tensuraevolution.mixin.WidgetHoverAccessor;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.client.screen.MainScreen;
import io.github.manasmods.tensura.client.screen.widgets.SimpleButton;
import io.github.manasmods.tensura.config.client.MenuConfig;
import io.github.manasmods.tensura.util.client.ScreenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ScreenEvent;

import org.slf4j.LoggerFactory;

/** Bridge to installed Tensura addons' player and creative menu buttons. */
public final class MenuCompatibility {
    /**
     * Classes of screens that were reached through press. Weak keys let a class drop out once it
     * is no longer referenced.
     */
    private static final Set<Class<?>> addonScreens = Collections.newSetFromMap(new WeakHashMap<>());
    private static boolean probing;

    public static boolean addonPage(Screen screen) {
        return screen != null && addonScreens.contains(screen.getClass());
    }

    /** Whether Tensura's menu config has been registered and loaded. */
    static boolean nativeMenuReady() {
        MenuConfig config = ConfigRegistry.getConfig(MenuConfig.class);
        return config != null && config.getConfig() != null;
    }

    /** Opens Tensura's real menu only once its config has finished initializing. */
    static Screen nativeScreen(Screen fallback, Supplier<? extends Screen> factory) {
        // When the config is not ready the caller's fallback is returned; InventoryNavigation.open
        // passes its parent here, so it then sees next == parent and does nothing.
        return nativeMenuReady() ? factory.get() : fallback;
    }

    public static boolean probing() {
        return probing;
    }

    /**
     * Probe a real Tensura player menu on a disposable screen and collect its visible widgets,
     * excluding Tensura's own tab buttons.
     */
    public static List<AbstractWidget> nativeAddonWidgets(int width, int height) {
        // The probing check makes a probe that re-enters from the probe screen's own init return
        // an empty list.
        if (probing || Minecraft.getInstance().player == null || !nativeMenuReady()) return List.of();
        probing = true;
        try {
            MainScreen nativeScreen = new MainScreen();
            nativeScreen.init(Minecraft.getInstance(), width, height);
            ArrayList<AbstractWidget> result = new ArrayList<>();
            for (var child : nativeScreen.children()) {
                if (child instanceof AbstractWidget widget && widget.visible && !nativeTab(widget)) result.add(widget);
            }
            // The returned widgets still belong to the discarded probe screen; press drives them
            // directly.
            return List.copyOf(result);
        } catch (RuntimeException | LinkageError e) {
            LoggerFactory.getLogger(MenuCompatibility.class).debug("Addon menu discovery unavailable; native Tensura menu remains accessible", e);
            return List.of();
        } finally {
            probing = false;
        }
    }

    static boolean nativeTab(AbstractWidget widget) {
        // Only exact SimpleButton instances can be tabs, so addon buttons that subclass it are
        // kept.
        if (widget.getClass() != SimpleButton.class) return false;
        String text = label(widget).getString();
        if (text.equals(Component.translatable("tensura.settings").getString())) return true;
        // A button is treated as a tab when its text equals the settings label or the name of menu
        // tab 1 to 7.
        for (int tab = 1; tab <= 7; tab++) if (text.equals(ScreenHelper.getMenuName(tab).getString())) return true;
        return false;
    }

    /** Falls back to the stored tab label when the widget has no message of its own. */
    public static Component label(AbstractWidget widget) {
        Component result = widget.getMessage();
        if (result != null && !result.getString().isBlank()) return result;
        if (widget instanceof NativeTabLabelAccessor tab) {
            Component tooltip = tab.trpg$tabLabel();
            if (tooltip != null && !tooltip.getString().isBlank()) return tooltip;
        }
        // The last fallback is a generic translated caption, so every button ends up with readable
        // text.
        return UiText.tr("compat.addons.open");
    }

    public static void press(AbstractWidget widget) {
        if (!widget.active || !widget.visible || !widget.isActive()) return;
        WidgetHoverAccessor accessor = (WidgetHoverAccessor) widget;
        boolean previous = widget.isHovered();
        try {
            // The widget is marked hovered for the duration of the click, so widgets that act only
            // while hovered accept it; the finally block restores the earlier state even if the
            // click throws.
            accessor.trpg$setHovered(true);
            var mc = Minecraft.getInstance();
            var previousScreen = mc.screen;
            // Clicks the widget's centre with button 0: a 20x20 widget at (100, 40) receives
            // (110.0, 50.0).
            widget.mouseClicked(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, 0);
            if (mc.screen != null && mc.screen != previousScreen) addonScreens.add(mc.screen.getClass());
        } finally {
            accessor.trpg$setHovered(previous);
        }
    }

    private static void open(Screen source, Screen target) {
        if (source instanceof AbstractContainerScreen<?>) source.onClose();
        Minecraft.getInstance().setScreen(target);
    }

    public static void afterInit(ScreenEvent.Init.Post event) {
        // Skips screens that are built during a probe, including the probe's own MainScreen.
        if (probing) return;
        Minecraft mc = Minecraft.getInstance();
        Screen screen = event.getScreen();
        if (mc.player == null) return;
        if (screen instanceof CreativeModeInventoryScreen creative) {
            if (UiConfig.value(UiConfig.CUSTOM_MENUS) && UiConfig.value(UiConfig.REPLACE_INVENTORY)) {
                CreativeInventoryPanels.install(event, creative);
                List<AbstractWidget> extras = nativeAddonWidgets(screen.width, screen.height);
                if (!extras.isEmpty()) {
                    // Puts the shortcut 24 px left of the panel (never below x=1) and 30 px under
                    // it, capped 20 px above the bottom edge. With guiLeft 100, guiTop 50 and
                    // ySize 136 it lands at (76, 216), unless the screen is shorter than 236 px.
                    int x = Math.max(1, creative.getGuiLeft() - 24), y = Math.min(screen.height - 20, creative.getGuiTop() + creative.getYSize() + 30);
                    Component caption = UiText.tr("compat.addons.button", extras.size());
                    ModernButton shortcut = new ModernButton(x, y, 22, 18, Component.literal("+"), b -> open(creative, new AddonMenusScreen(creative, extras)));
                    CreativeInventoryPanels.placeAddons(creative, shortcut);
                    shortcut.setTooltip(Tooltip.create(caption));
                    event.addListener(shortcut);
                }
            }
        } else if (screen instanceof EvolutionInventoryScreen inventory) {
            int x = inventory.getGuiLeft(), y = Math.min(screen.height - 22, inventory.getGuiTop() + inventory.getYSize() + 4);
            event.addListener(new ModernButton(x, y, 84, 20, UiText.tr("compat.effects.button"), b -> open(inventory, new MobEffectsScreen(inventory))));
            List<AbstractWidget> extras = nativeAddonWidgets(screen.width, screen.height);
            if (!extras.isEmpty()) event.addListener(new ModernButton(x + 88, y, 88, 20, UiText.tr("compat.addons.button", extras.size()), b -> open(inventory, new AddonMenusScreen(inventory, extras))));
        } else if (screen instanceof EvolutionMainScreen) {
            List<AbstractWidget> extras = nativeAddonWidgets(screen.width, screen.height);
            // The evolution main screen is not a container, so it is replaced directly without
            // onClose.
            if (!extras.isEmpty()) event.addListener(new ModernButton(6, 4, 110, 20, UiText.tr("compat.addons.button", extras.size()), b -> mc.setScreen(new AddonMenusScreen(screen, extras))));
        }
    }

    private MenuCompatibility() {
    }
}
