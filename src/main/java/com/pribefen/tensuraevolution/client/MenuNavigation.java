/*
 * Builds and paints the side navigation rail of the direct menu screens from a MenuFrame. add
 * creates one ModernButton per label, each with its matching UiGlyph and a click action that opens
 * that page with the current screen as parent, and then adds an appearance-settings button at the
 * bottom. render draws the panel, title, subtitle and divider behind those buttons. Both methods
 * return at once when the frame's rail width is 0.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.MenuFrame;
import com.pribefen.tensuraevolution.core.ShopMode;
import com.pribefen.tensuraevolution.core.UiText;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

/** Side navigation rail shared by the direct menu screens. */
public final class MenuNavigation {
    /**
     * Each position selects both a glyph from UiGlyph.values() and a case in add's switch, so the
     * order has to match both.
     */
    private static final String[] LABELS = {"Painel", "Loja de skills", "Equipar", "Atributos", "Comunidade", "Menu Tensura"};

    public static void add(Screen current, MenuFrame frame, int selected, Consumer<ModernButton> add) {
        if (frame.rail() == 0) return;
        Screen parent = current;
        // Splits the height below the header into six rows and keeps each row between 22 and 30
        // px: height 285 gives (285-105)/6 = 30, and height 200 gives 15, which is raised to 22.
        int step = Math.min(30, Math.max(22, (frame.height() - 105) / 6));
        for (int i = 0; i < LABELS.length; i++) {
            int index = i;
            // Buttons are inset 8 px on each side of the rail, start 62 px down, and are at most
            // 24 px tall with at least 2 px between them.
            var b = new ModernButton(frame.x() + 8, frame.y() + 62 + i * step, frame.rail() - 16,
                Math.min(24, step - 2), i == 1 && !ShopMode.enabled() ? "Aprender habilidades" : LABELS[i],
                ignored -> {
                    var mc = Minecraft.getInstance();
                    switch (index) {
                        // The first entry asks InventoryNavigation to choose the creative,
                        // replacement or vanilla inventory instead of opening a fixed screen.
                        case 0 -> InventoryNavigation.inventory();
                        case 1 -> mc.setScreen(ShopModeClient.learning(parent));
                        case 2 -> mc.setScreen(new DirectSkillLoadoutScreen(parent, null));
                        case 3 -> mc.setScreen(new StatusScreen(parent));
                        case 4 -> mc.setScreen(new SocialScreen(parent));
                        default -> mc.setScreen(MenuCompatibility.nativeScreen(parent, () -> new NativeTensuraMenuScreen(parent)));
                    }
                }).glyph(UiGlyph.values()[i]).selected(() -> index == selected);
            // The button for the page already shown is disabled, so clicking it does nothing.
            b.active = index != selected;
            add.accept(b);
        }
        // The appearance button is pinned 28 px above the frame's bottom edge, whatever the row
        // spacing.
        add.accept(new ModernButton(frame.x() + 8, frame.y() + frame.height() - 28, frame.rail() - 16, 20,
            UiText.tr("ui.nav.appearance"), ignored -> Minecraft.getInstance().setScreen(new InterfaceSettingsScreen(current))));
    }

    public static void render(GuiGraphics g, Font font, MenuFrame f) {
        if (f.rail() == 0) return;
        ModernUI.panel(g, f.x(), f.y(), f.rail(), f.height());
        LocalizedDraw.drawString(g, font, "TENSURA RPG", f.x() + 12, f.y() + 12, ModernUI.CYAN, false);
        g.drawString(font, ModernUI.trimPrepared(font, UiText.text("ui.status.character_menu"), f.rail() - 24), f.x() + 12, f.y() + 29, ModernUI.MUTED, false);
        g.fill(f.x() + 12, f.y() + 48, f.x() + f.rail() - 12, f.y() + 49, UiConfig.alpha(ModernUI.MUTED, 25));
    }

    private MenuNavigation() {
    }
}
