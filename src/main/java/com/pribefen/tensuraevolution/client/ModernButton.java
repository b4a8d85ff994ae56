/*
 * Button drawn with the mod's ModernUI helpers and set up through chained setters for icon,
 * subtitle, colour swatch, selection, accent and press sound. renderWidget reads these settings on
 * every frame. It plays a hover cue when the pointer enters, draws the background, outline and
 * accent bar, puts an optional icon on the left, and trims the label. When the label is trimmed it
 * installs its own tooltip with the full text, and it removes that tooltip once the text fits
 * again.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.LocalizedText;
import com.pribefen.tensuraevolution.core.ShopCategory;

import io.github.manasmods.manascore.skill.api.ManasSkill;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class ModernButton extends Button {
    /**
     * Press animation state, started in onPress and drawn by motion.control each frame.
     */
    private final ClassicMotion motion = new ClassicMotion();
    /**
     * Colour supplier drawn as a small square on the right, only when the button is at least 70 px
     * wide.
     */
    private IntSupplier swatch;
    private boolean featured;
    /**
     * Previous frame's hover state, so the hover sound plays once on entry rather than on every
     * frame.
     */
    private boolean wasHovered;
    private boolean pill;

    public ModernButton swatch(IntSupplier color) {
        this.swatch = color;
        return this;
    }

    public ModernButton pill(boolean value) {
        this.pill = value;
        return this;
    }
    /**
     * Evaluated on every frame; a selected button uses cyan for its border, accent and label,
     * ahead of the hover and featured colours.
     */
    private BooleanSupplier selected = () -> false;
    private ShopCategory category;
    private ManasSkill icon;
    private ResourceLocation techniqueIcon;
    private String subtitle;
    private UiGlyph glyph;
    /**
     * The tooltip this button created itself; only this one is ever replaced or removed, so a
     * tooltip set by a caller stays.
     */
    private Tooltip automaticTooltip;
    /**
     * Unlike the other setters this returns nothing, so it cannot be chained.
     */
    public void techniqueIcon(ResourceLocation value) {
        this.techniqueIcon = value;
    }
    /**
     * Full label the automatic tooltip was built from; a different label causes it to be rebuilt.
     */
    private String tooltipText = "";
    public ModernButton glyph(UiGlyph value) {
        this.glyph = value;
        return this;
    }
    /**
     * Played by playDownSound in place of the default click.
     */
    private UiSounds.Cue sound = UiSounds.Cue.SELECT;

    public ModernButton category(ShopCategory value) {
        this.category = value;
        return this;
    }

    public ModernButton featured(boolean value) {
        this.featured = value;
        return this;
    }

    public ModernButton selected(BooleanSupplier value) {
        this.selected = value;
        return this;
    }

    public ModernButton subtitle(String value) {
        this.subtitle = value;
        return this;
    }

    public ModernButton sound(UiSounds.Cue value) {
        this.sound = value;
        return this;
    }

    /**
     * Sets the skill icon and overwrites any subtitle in one call.
     */
    public ModernButton skill(ManasSkill value, String line) {
        this.icon = value;
        this.subtitle = line;
        return this;
    }

    public ModernButton(int x, int y, int w, int h, String text, OnPress action) {
        super(x, y, w, h, LocalizedText.component(text), action, DEFAULT_NARRATION);
    }

    public ModernButton(int x, int y, int w, int h, Component text, OnPress action) {
        super(x, y, w, h, text, action, DEFAULT_NARRATION);
    }

    /**
     * Declared return type is Button, so callers cast to use the chained setters.
     */
    public static Button build(Component text, OnPress action, int x, int y, int w, int h) {
        return new ModernButton(x, y, w, h, text, action);
    }

    @Override
    public void playDownSound(SoundManager manager) {
        UiSounds.play(sound);
    }

    @Override
    public void onPress() {
        motion.press();
        super.onPress();
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mx, int my, float partial) {
        Font font = Minecraft.getInstance().font;
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        boolean hover = isHoveredOrFocused();
        boolean chosen = selected.getAsBoolean();
        // Plays only for active buttons, so disabled buttons stay silent when hovered.
        if (hover && !wasHovered && active) {
            UiSounds.play(UiSounds.Cue.HOVER);
        }
        wasHovered = hover;
        // Border alpha is 90 when selected, 65 when active and hovered, 28 when active and idle,
        // and 18 when inactive.
        int border = UiConfig.alpha(chosen ? ModernUI.CYAN : hover ? ModernUI.CYAN : ModernUI.MUTED,
                chosen ? 90 : (active ? (hover ? 65 : 28) : 18));
        if (pill) {
            ModernUI.pill(g, x, y, w, h, ModernUI.buttonBackground(chosen, hover, featured));
        } else {
            ModernUI.surface(g, x, y, w, h, ModernUI.buttonBackground(chosen, hover, featured));
        }
        ModernUI.outline(g, x, y, w, h, border, pill);
        // A 2 px bar on the left edge, orange for an active featured button and cyan for a
        // selected one.
        if ((featured && active) || chosen) {
            g.fill(x, y + 4, x + 2, y + h - 4,
                    UiConfig.alpha(chosen ? ModernUI.CYAN : ModernUI.ORANGE, 90));
        }
        if (isFocused()) {
            ModernUI.outline(g, x + 2, y + 2, Math.max(1, w - 4), Math.max(1, h - 4),
                    UiConfig.alpha(ModernUI.CYAN, 65), pill);
        }
        motion.control(g, x, y, w, h, active && hover, chosen);
        boolean hasIcon = techniqueIcon != null || icon != null || category != null || glyph != null;
        // With an icon the label starts at 29 px and loses 36 px of width; otherwise it loses 16,
        // or 8 on buttons narrower than 36 px, so a 100 px plain button has 84 px.
        int left = x + (hasIcon ? 29 : 8);
        int labelWidth = w - (hasIcon ? 36 : w < 36 ? 8 : 16);
        if (swatch != null && w >= 70) {
            // Reserves 22 px on the right for the swatch square and its outline.
            labelWidth -= 22;
            int bx = x + w - 15;
            int by = y + (h - 8) / 2;
            ModernUI.outline(g, bx - 1, by - 1, 10, 10, UiConfig.alpha(ModernUI.TEXT, 65), false);
            g.fill(bx, by, bx + 8, by + 8, 0xff000000 | swatch.getAsInt());
        }
        String label = ModernUI.trim(font, getMessage().getString(), labelWidth);
        boolean clipped = font.width(getMessage().getString()) > labelWidth;
        // Installs the automatic tooltip only if no caller tooltip is present, rebuilding it when
        // the label text changes.
        if (clipped && (getTooltip() == null || getTooltip() == automaticTooltip)) {
            String full = getMessage().getString();
            if (automaticTooltip == null || !full.equals(tooltipText)) {
                automaticTooltip = Tooltip.create(getMessage());
                tooltipText = full;
                setTooltip(automaticTooltip);
            }
        } else if (!clipped && automaticTooltip != null && getTooltip() == automaticTooltip) {
            setTooltip(null);
            automaticTooltip = null;
            tooltipText = "";
        }
        if (glyph != null) {
            glyph.draw(g, x + 5, y + (h - 18) / 2, chosen ? ModernUI.CYAN : featured ? ModernUI.ORANGE : ModernUI.MUTED);
        }
        if (techniqueIcon != null) {
            // A technique texture takes precedence over a skill icon, and a category icon is drawn
            // over either at the same spot.
            g.blit(techniqueIcon, x + 5, y + (h - 18) / 2, 0.0F, 0.0F, 18, 18, 18, 18);
        } else if (icon != null) {
            SkillIcons.draw(g, icon, x + 5, y + (h - 18) / 2, 18);
        }
        if (category != null) {
            CategoryIconButton.draw(g, category, x + 5, y + (h - 18) / 2, 18, chosen || hover);
        }
        // The label is centred only when there is neither an icon nor a subtitle; with a subtitle
        // the label moves to the top and the subtitle sits below it, spaced by whether the button
        // is at least 36 px tall.
        LocalizedDraw.drawPreparedString(g, font, label, !hasIcon && subtitle == null ? x + (w - font.width(label)) / 2 : left,
                subtitle == null ? y + (h - 8) / 2 : y + (h >= 36 ? 9 : 4),
                chosen ? ModernUI.CYAN : active ? (featured ? ModernUI.ORANGE : ModernUI.TEXT) : ModernUI.MUTED, false);
        if (subtitle != null) {
            LocalizedDraw.drawPreparedString(g, font, ModernUI.trim(font, subtitle, w - (hasIcon ? 36 : 16)),
                    left, y + (h >= 36 ? 23 : 15), ModernUI.MUTED, false);
        }
    }
}
