/*
 * Shows the action menu for one ability category, with buttons for the skill loadout, the skill
 * shop, native learning when that mode is on, and going back. The category is built from the
 * ability type, passing only the sub-type that matches it. `init` and `render` repeat the same
 * width and `panelHeight` calculation so the buttons land inside the drawn panel. The panel is 30
 * pixels taller when native learning adds its extra button.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.ShopCategory;
import com.pribefen.tensuraevolution.core.ShopMode;
import com.pribefen.tensuraevolution.core.UiText;

import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.client.screen.AbilityCategoriesScreen;

import net.minecraft.client.gui.GuiGraphics;

public final class CategoryActionScreen extends ModernScreen {
    private final AbilityCategoriesScreen.AbilityType type;
    private final Skill.SkillType skill;
    private final Magic.MagicType magic;
    private final ShopCategory category;

    public CategoryActionScreen(AbilityCategoriesScreen.AbilityType type,
                                 Skill.SkillType skill, Magic.MagicType magic) {
        super(UiText.tr("ui.category.actions"));
        this.type = type;
        this.skill = skill;
        this.magic = magic;
        // The skill is passed only for SKILL, the magic type only for MAGIC, and the flag is true
        // only for BATTLEWILL, so unrelated arguments are ignored.
        this.category = ShopCategory.of(
                type == AbilityCategoriesScreen.AbilityType.SKILL ? skill : null,
                type == AbilityCategoriesScreen.AbilityType.MAGIC ? magic : null,
                type == AbilityCategoriesScreen.AbilityType.BATTLEWILL);
    }

    @Override
    protected void init() {
        boolean nativeLearning = ShopMode.nativeLearning();
        // The panel is at most 420 pixels wide, keeps a 12-pixel margin on each side, and is
        // centred in both directions.
        int w = Math.min(420, width - 24), x = (width - w) / 2, y = (height - panelHeight()) / 2;
        addRenderableWidget(new ModernButton(x + 12, y + 50, w - 24, 26,
                "Equipar habilidades", b -> minecraft.setScreen(
                        new DirectSkillLoadoutScreen(this, category))).category(category));
        addRenderableWidget(new ModernButton(x + 12, y + 80, w - 24, 26,
                "Explorar loja de skills", b -> minecraft.setScreen(
                        new TensuraSkillShopScreen(type, skill, magic))).featured(true)
                .category(category));
        // The native screen is built lazily through `MenuCompatibility`. When this button appears,
        // the back button moves down by 30 so the two do not overlap.
        if (nativeLearning) addRenderableWidget(new ModernButton(x + 12, y + 110, w - 24, 26,
                UiText.text("ui.learning.native"),
                b -> minecraft.setScreen(MenuCompatibility.nativeScreen(this,
                        () -> new NativeSkillLearningScreen(this, type, skill, magic))))
                .category(category));
        addRenderableWidget(new ModernButton(x + 12, y + (nativeLearning ? 140 : 110),
                w - 24, 18, "Voltar às categorias", b -> onClose()));
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        // The background, panel and header are drawn first, so the widgets drawn by `super.render`
        // appear on top.
        renderBackground(g, mx, my, partial);
        int w = Math.min(420, width - 24), x = (width - w) / 2, y = (height - panelHeight()) / 2;
        ModernUI.panel(g, x, y, w, panelHeight());
        CategoryIconButton.draw(g, category, x + 12, y + 12, 24, true);
        LocalizedDraw.drawString(g, this.font, category.displayName(), x + 44, y + 14,
                ModernUI.CYAN, false);
        LocalizedDraw.drawPreparedString(g, this.font, ModernUI.trim(this.font,
                "Escolha o que deseja fazer nesta categoria.", w - 24), x + 12, y + 36,
                ModernUI.MUTED, false);
        super.render(g, mx, my, partial);
    }

    @Override
    public void onClose() {
        // Closing always returns to the category list for the same ability type, not to whichever
        // screen came before.
        minecraft.setScreen(MenuCompatibility.nativeScreen(null,
                () -> new AbilityCategoriesScreen(type)));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Must stay in step with the button positions in `init`: 140 fits three buttons and 170 fits
     * four.
     */
    private int panelHeight() {
        return ShopMode.nativeLearning() ? 170 : 140;
    }
}
