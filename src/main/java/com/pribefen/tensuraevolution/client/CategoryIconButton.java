/*
 * Draws a 22-pixel-tall row button with a centred category icon and a tooltip that says whether
 * the category searches everything or filters the search. The button checks its selected state
 * every frame through the supplier, so highlighting follows external state. It plays its own hover
 * and select sounds. The static `draw` also renders category icons for other screens.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.LocalizedText;
import com.pribefen.tensuraevolution.core.ShopCategory;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;

public final class CategoryIconButton extends Button {
    private final ClassicMotion motion = new ClassicMotion();
    private final ShopCategory category;
    private final BooleanSupplier selected;
    /**
     * Remembers the previous frame's hover state, so the hover sound plays only on entry.
     */
    private boolean wasHovered;

    public CategoryIconButton(int x, int y, int w, ShopCategory category,
                               BooleanSupplier selected, OnPress action) {
        super(x, y, w, 22, category.displayName(), action, DEFAULT_NARRATION);
        this.category = category;
        this.selected = selected;
        setTooltip(Tooltip.create(LocalizedText.component(category.label
                + (category == ShopCategory.ALL
                ? " — pesquisa em todas as categorias"
                : " — filtra a pesquisa nesta categoria"))));
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mx, int my, float partial) {
        int x = getX(), y = getY(), w = getWidth();
        boolean chosen = selected.getAsBoolean(), hover = isHoveredOrFocused();
        // Plays only on the frame the pointer or focus arrives, and only while the button is
        // active.
        if (hover && !wasHovered && active)
            UiSounds.play(UiSounds.Cue.HOVER);
        wasHovered = hover;
        ModernUI.row(g, x, y, w, 22, chosen, hover);
        motion.control(g, x, y, w, 22, hover, chosen);
        // Selection adds a one-pixel cyan underline along the row's bottom edge.
        if (chosen)
            g.fill(x + 3, y + 21, x + w - 3, y + 22, 0xff000000 | ModernUI.CYAN);
        draw(g, category, x + (w - 18) / 2, y + 2, 18, chosen || hover);
    }

    @Override
    public void playDownSound(SoundManager sounds) {
        UiSounds.play(UiSounds.Cue.SELECT);
    }

    /**
     * Framed textures are read as 32-pixel frames on a 64-pixel-tall sheet, with the lower frame
     * at v=32 used when selected. Other textures are read as one 16-pixel image. BATTLEWILL
     * samples only its top 13 rows, and in the unframed case the texture height is taken as that
     * same source height.
     */
    public static void draw(GuiGraphics g, ShopCategory category, int x, int y,
                             int size, boolean selected) {
        int source = category.frames ? 32 : 16;
        int sourceHeight = category == ShopCategory.BATTLEWILL ? 13 : source;
        g.blit(ResourceLocation.parse(category.texture), x, y, size, size,
                0, category.frames && selected ? 32 : 0, source, sourceHeight, source,
                category.frames ? 64 : sourceHeight);
    }
}
