/*
 * Settings screen with three tabs (appearance, information and controls), each a list of Setting
 * rows shown as a paged grid of buttons. Each Setting pairs a label supplier with a cycle action.
 * A click runs the cycle, calls UiConfig.changed and rebuilds the button label from the new value.
 * Changing tab or page opens a new instance with the new section and page rather than rebuilding
 * this one. Closing returns to the parent, or to a vanilla or native screen when the relevant
 * options are now off.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.InterfaceTheme;
import com.pribefen.tensuraevolution.core.UiText;

import io.github.manasmods.tensura.client.screen.MainScreen;

import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Interface and control settings, split into sections and pages. */
public final class InterfaceSettingsScreen extends ModernScreen {
    private final Screen parent;
    /**
     * Layout values are computed in init; capacity is the number of cards on one page.
     */
    private int section, page, x, y, w, h, capacity;

    /**
     * key selects the translation keys for label and tooltip; value supplies the shown value;
     * cycle advances the stored setting.
     */
    private record Setting(String key, Supplier<String> value, Runnable cycle) {}

    /**
     * Rebuilt from section on every init.
     */
    private List<Setting> settings = List.of();

    public InterfaceSettingsScreen(Screen parent) { this(parent, 0, 0); }

    private InterfaceSettingsScreen(Screen parent, int section, int page) {
        super(UiText.tr("ui.appearance.title"));
        this.parent = parent;
        this.section = section;
        this.page = page;
    }

    private Setting bool(String key, ModConfigSpec.BooleanValue value) {
        return new Setting(key, () -> UiText.text(UiConfig.value(value) ? "ui.on" : "ui.off"),
                () -> value.set(!UiConfig.value(value)));
    }

    /**
     * Advances to the next enum constant and wraps from the last back to the first; the label key
     * ends with the lower-case constant name.
     */
    private <T extends Enum<T>> Setting choice(String key, ModConfigSpec.EnumValue<T> value, T[] values) {
        return new Setting(key, () -> UiText.text("ui.choice." + key + "."
                + UiConfig.value(value).name().toLowerCase(Locale.ROOT)),
                () -> { T old = UiConfig.value(value); value.set(values[(old.ordinal() + 1) % values.length]); });
    }

    /**
     * Adds step and wraps to min once past max, so opacity goes 95, 100, then 35. For accent,
     * action and selection, -1 shows the theme colour label and other values show the COLORS entry
     * in hex.
     */
    private Setting integer(String key, ModConfigSpec.IntValue value, int min, int max, int step) {
        return new Setting(key, () -> key.equals("accent") || key.equals("action") || key.equals("selection")
                ? UiConfig.value(value) < 0 ? UiText.text("ui.theme_color")
                : String.format(Locale.ROOT, "#%06X", UiConfig.COLORS[UiConfig.value(value)])
                : Integer.toString(UiConfig.value(value)),
                () -> { int next = UiConfig.value(value) + step; value.set(next > max ? min : next); });
    }

    private List<Setting> values() {
        // Section 0 is appearance, 1 is information, and any other value shows controls.
        return switch (section) {
            case 0 -> List.of(bool("air_menu", UiConfig.AIR_MENU), bool("vanilla_inventory", UiConfig.VANILLA_INVENTORY),
                    choice("theme", UiConfig.THEME, InterfaceTheme.values()),
                    choice("navigation", UiConfig.NAVIGATION, UiConfig.Navigation.values()),
                    choice("decoration", UiConfig.DECORATION, UiConfig.Decoration.values()),
                    choice("slots", UiConfig.SLOT_STYLE, UiConfig.Slots.values()),
                    choice("density", UiConfig.DENSITY, UiConfig.Density.values()),
                    integer("accent", UiConfig.ACCENT, -1, 15, 1),
                    integer("action", UiConfig.ACTION, -1, 15, 1),
                    integer("selection", UiConfig.SELECTION, -1, 15, 1),
                    integer("opacity", UiConfig.OPACITY, 35, 100, 5),
                    integer("dim", UiConfig.DIM, 0, 80, 5), bool("blur", UiConfig.BLUR),
                    bool("shadows", UiConfig.SHADOWS), bool("character", UiConfig.CHARACTER),
                    bool("animations", UiConfig.ANIMATIONS),
                    new Setting("sounds", () -> UiText.text(UiSounds.enabled() ? "ui.on" : "ui.off"), UiSounds::toggle));
            case 1 -> List.of(choice("resources", UiConfig.RESOURCE_STYLE, UiConfig.Resources.values()),
                    bool("resource_labels", UiConfig.RESOURCE_LABELS), bool("goal_hud", UiConfig.GOAL_HUD),
                    bool("guild_hud", UiConfig.GUILD_HUD),
                    bool("comparison", UiConfig.COMPARISON), bool("modifiers", UiConfig.MODIFIERS),
                    bool("all_attributes", UiConfig.ALL_ATTRIBUTES),
                    bool("compact_numbers", UiConfig.COMPACT_NUMBERS), integer("decimals", UiConfig.DECIMALS, 0, 2, 1));
            default -> List.of(bool("custom_menus", UiConfig.CUSTOM_MENUS),
                    bool("replace_inventory", UiConfig.REPLACE_INVENTORY), bool("movement", UiConfig.MOVEMENT),
                    bool("jump", UiConfig.JUMP), bool("sprint", UiConfig.SPRINT), bool("sneak", UiConfig.SNEAK),
                    bool("look", UiConfig.LOOK));
        };
    }

    @Override
    protected void init() {
        // The panel is centred, at most 780 by 400 px, with at least 6 px of margin on each side.
        w = Math.min(780, width - 12); h = Math.min(400, height - 12);
        x = (width - w) / 2; y = (height - h) / 2;
        settings = values();
        // Two columns from 460 px wide; 110 px is held for the header, tabs and footer, with 30 px
        // per row. At 780 by 400 this gives 2 columns, 9 rows and a capacity of 18.
        int cols = w >= 460 ? 2 : 1, rows = Math.max(1, (h - 110) / 30);
        capacity = cols * rows;
        // Clamps a page left over from a larger layout to the last page; 17 settings with a
        // capacity of 8 allow pages 0 to 2, and an empty list gives page 0.
        page = Math.max(0, Math.min(page, Math.max(0, (settings.size() - 1) / capacity)));

        int tabWidth = (w - 28) / 3;
        String[] tabs = {"appearance", "information", "controls"};
        for (int i = 0; i < tabs.length; i++) {
            // Copy of the loop index for the lambda, since the lambda cannot capture i itself.
            int selectedSection = i;
            addRenderableWidget(new ModernButton(x + 8 + i * (tabWidth + 6), y + 34, tabWidth, 20,
                    UiText.tr("ui.section." + tabs[i]),
                    button -> minecraft.setScreen(new InterfaceSettingsScreen(parent, selectedSection, 0)))
                    .selected(() -> section == selectedSection));
        }

        int cardWidth = (w - 24 - (cols - 1) * 8) / cols;
        // Places up to capacity cards, starting at the first setting on this page, filling across
        // the columns and then down the rows.
        for (int i = 0; i < capacity && page * capacity + i < settings.size(); i++) {
            Setting setting = settings.get(page * capacity + i);
            int col = i % cols, row = i / cols;
            ModernButton btn = new ModernButton(x + 12 + col * (cardWidth + 8), y + 66 + row * 30,
                    cardWidth, 24,
                    UiText.tr("ui.option_value", UiText.tr("ui.option." + setting.key()), setting.value().get()),
                    b -> {
                        // changed runs after every cycle, and the label is read again so it shows
                        // the new value.
                        setting.cycle().run(); UiConfig.changed();
                        b.setMessage(UiText.tr("ui.option_value",
                                UiText.tr("ui.option." + setting.key()), setting.value().get()));
                    });
            if (setting.key().equals("selection")) btn.swatch(UiConfig::selection);
            btn.setTooltip(Tooltip.create(UiText.tr("ui.tip." + setting.key())));
            addRenderableWidget(btn);
        }

        int fy = y + h - 28, bw = (w - 28) / 3;
        ModernButton previous = addRenderableWidget(new ModernButton(x + 8, fy, bw, 20,
                UiText.tr("ui.previous"), b -> minecraft.setScreen(new InterfaceSettingsScreen(parent, section, page - 1))));
        // Previous is enabled only after the first page, and next only while settings remain past
        // this page.
        previous.active = page > 0;
        ModernButton next = addRenderableWidget(new ModernButton(x + 12 + bw, fy, bw, 20,
                UiText.tr("ui.next"), b -> minecraft.setScreen(new InterfaceSettingsScreen(parent, section, page + 1))));
        next.active = (page + 1) * capacity < settings.size();
        addRenderableWidget(new ModernButton(x + 16 + 2 * bw, fy, bw, 20, UiText.tr("ui.back"), b -> onClose()));
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float tick) {
        renderBackground(g, mx, my, tick);
        ModernUI.panel(g, x, y, w, h);
        g.drawString(this.font, ModernUI.trim(this.font, title.getString(), w - 90),
                x + 12, y + 10, ModernUI.CYAN, false);
        // Page count uses ceiling division and shows at least 1 when no settings exist.
        g.drawString(this.font, UiText.tr("ui.page", page + 1,
                Math.max(1, (settings.size() + capacity - 1) / capacity)),
                x + w - 72, y + 10, ModernUI.MUTED, false);
        super.render(g, mx, my, tick);
    }

    @Override
    public void onClose() {
        // From the evolution inventory, if the replacement inventory is off or the vanilla
        // inventory is on, closing opens the vanilla InventoryScreen instead of the parent.
        if (parent instanceof EvolutionInventoryScreen && (!UiConfig.value(UiConfig.REPLACE_INVENTORY) || UiConfig.value(UiConfig.VANILLA_INVENTORY))
                && minecraft.player != null) {
            minecraft.setScreen(new InventoryScreen(minecraft.player));
        } else if (parent instanceof EvolutionMainScreen && !UiConfig.value(UiConfig.CUSTOM_MENUS)) {
            minecraft.setScreen(MenuCompatibility.nativeScreen(parent, MainScreen::new));
        } else minecraft.setScreen(parent);
    }
}
