/*
 * Builds a grid menu with one button for each shop category except ALL, and each button opens a
 * DirectSkillLoadoutScreen for that category with this screen as its parent. A back button and
 * onClose return to the parent screen. init computes the frame and the grid layout and adds the
 * widgets; render draws the frame, panel and heading before the widgets.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.LocalizedText;
import com.pribefen.tensuraevolution.core.MenuFrame;
import com.pribefen.tensuraevolution.core.ShopCategory;
import com.pribefen.tensuraevolution.core.SkillCategoryLayout;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;

/** Lets the player pick the category whose learned skills should be equipped. */
public final class SkillCategoryPickerScreen extends ModernScreen {
    private final Screen parent;
    private SkillCategoryLayout layout;
    private MenuFrame frame;

    public SkillCategoryPickerScreen(Screen parent) { super(LocalizedText.component("Equipar skills")); this.parent = parent; }

    @Override
    protected void init() {
        frame = MenuFrame.of(width, height, 960, 340);
        // The grid is sized from the frame's body plus 12 pixels in each direction, then rebuilt
        // at the body's x and the frame's top, keeping the computed column count and cell size.
        SkillCategoryLayout local = SkillCategoryLayout.of(frame.bodyWidth() + 12, frame.height() + 12);
        layout = new SkillCategoryLayout(frame.bodyX(), frame.y(), local.width(), local.height(), local.columns(), local.cellWidth(), local.cellHeight());
        MenuNavigation.add(this, frame, 2, widget -> addRenderableWidget(widget));
        // i counts only the buttons that are placed, so skipping ALL leaves no empty cell in the
        // grid.
        int i = 0;
        for (ShopCategory category : ShopCategory.values()) {
            if (category == ShopCategory.ALL) continue;
            // The button is 3 pixels shorter than its cell, which leaves a gap between rows. A
            // subtitle appears only when cells are at least 39 pixels tall: categories with a
            // magic value get the magic bar label, BATTLEWILL gets its own label, and every other
            // category gets the skills label.
            var button = addRenderableWidget(new ModernButton(layout.cellX(i), layout.cellY(i), layout.cellWidth(),
                            layout.cellHeight() - 3, category.label, b -> openCategory(category))
                    .category(category)
                    .subtitle(layout.cellHeight() >= 39 ? category.magic != null ? "Barra de magias" : category == ShopCategory.BATTLEWILL
                            ? "Barra de Battlewill" : "Barra de skills" : null));
            button.setTooltip(Tooltip.create(LocalizedText.component(category.label + " — equipar habilidades aprendidas nesta categoria")));
            i++;
        }
        // Places the back button 30 pixels above the panel's bottom, inset 12 pixels on each side.
        addRenderableWidget(new ModernButton(layout.x() + 12, layout.y() + layout.height() - 30, layout.width() - 24, 20, "Voltar", b -> onClose()));
    }

    private void openCategory(ShopCategory category) {
        // Passing this screen as the parent lets the loadout screen return here instead of to the
        // original parent.
        minecraft.setScreen(new DirectSkillLoadoutScreen(this, category));
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        // Background, navigation and panel text are drawn first so that super.render paints the
        // buttons on top.
        renderBackground(g, mx, my, partial);
        MenuNavigation.render(g, font, frame);
        ModernUI.panel(g, layout.x(), layout.y(), layout.width(), layout.height());
        LocalizedDraw.drawString(g, font, "EQUIPAR SKILLS", layout.x() + 12, layout.y() + 10, ModernUI.CYAN, false);
        LocalizedDraw.drawPreparedString(g, font, ModernUI.trim(font, "Escolha a categoria das habilidades aprendidas.", layout.width() - 24), layout.x() + 12, layout.y() + 36, ModernUI.MUTED, false);
        super.render(g, mx, my, partial);
    }

    @Override public void onClose() { minecraft.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
}
