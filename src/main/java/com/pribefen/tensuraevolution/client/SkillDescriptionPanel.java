/*
 * Shows either a review text or the selected skill's description, wrapped to the widget's width
 * and scrollable by mouse wheel or keys. review, clearReview, select and toggleOriginal each
 * change state and then call rebuild, which recomputes the text, the wrapped lines and the
 * narration message and clamps the scroll. A non-empty review body takes precedence over the
 * selected skill. renderWidget draws the header, the optional name line, the clipped body lines
 * and a scrollbar.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.SkillCatalog;
import com.pribefen.tensuraevolution.core.UiText;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

/** Readable, scrollable skill description area that can also show a review text. */
public final class SkillDescriptionPanel extends AbstractWidget {
    private final Font font;
    private SkillCatalog.Entry entry;
    /**
     * Wrapped form of text, re-split only when text changes.
     */
    private List<FormattedCharSequence> lines = List.of();
    private String text = "";
    private String name = "";
    /**
     * Index of the first visible line, kept between 0 and maxScroll.
     */
    private int scroll;
    private boolean original;
    private String reviewTitle = "";
    private String reviewBody = "";

    public void review(String title, String body) {
        // Scroll resets only when the body differs, so sending the same review again keeps the
        // reader's position.
        if (!reviewBody.equals(body)) scroll = 0;
        reviewTitle = title;
        reviewBody = body;
        rebuild();
    }

    public void clearReview() {
        // Does nothing outside review mode. Otherwise it empties both fields, so rebuild falls
        // back to the selected skill.
        if (!reviewBody.isEmpty()) {
            reviewBody = reviewTitle = "";
            scroll = 0;
            rebuild();
        }
    }

    public SkillDescriptionPanel(Font font, int x, int y, int width, int height) {
        super(x, y, width, height, UiText.tr("ui.loadout.description_select"));
        this.font = font;
    }

    public void select(SkillCatalog.Entry value) {
        // Compares by id, so selecting the same skill again keeps the scroll and the original
        // toggle; two nulls also count as unchanged.
        boolean changed = !Objects.equals(entry == null ? null : entry.id(), value == null ? null : value.id());
        entry = value;
        if (changed) {
            scroll = 0;
            original = false;
        }
        rebuild();
    }

    public boolean canViewOriginal() { return entry != null && SkillDescriptions.canViewOriginal(entry.skill()); }
    public boolean original() { return original; }

    public void toggleOriginal() {
        // When no original can be viewed the request is ignored, so original stays false.
        if (canViewOriginal()) {
            original = !original;
            scroll = 0;
            rebuild();
        }
    }

    private void rebuild() {
        // Text source by priority: the review body, then a placeholder when no skill is selected,
        // then the skill's description in original or translated form.
        String updated = !reviewBody.isEmpty() ? reviewBody : entry == null ? UiText.text("ui.loadout.description_select")
                : SkillDescriptions.description(entry.skill(), original);
        name = !reviewBody.isEmpty() ? reviewTitle : entry == null ? "" : MultilingualSkillIndex.name(entry);
        if (!updated.equals(text)) {
            text = updated;
            // The 24 pixels leave room for the side padding and the scrollbar.
            lines = font.split(Component.literal(text), getWidth() - 24);
        }
        // The narration message joins the name and the text, or uses the text alone when the name
        // is blank.
        setMessage(Component.literal(name.isBlank() ? text : name + ". " + text));
        // Clamping is needed because the new text may have fewer lines than the old scroll
        // position.
        scroll = Math.min(scroll, maxScroll());
    }

    /** Compact mode starts the body directly below the title, without the selected-skill label. */
    private int bodyY() { return getY() + (reviewBody.isEmpty() && entry != null && getHeight() >= 130 ? 42 : 27); }

    /**
     * Lines are 11 pixels tall, and 8 pixels of bottom margin are kept. Example: height 200 with
     * the name line (body offset 42) gives (200-8-42)/11 = 13 lines; the result is never below 1.
     */
    private int visibleLines() { return Math.max(1, (getY() + getHeight() - 8 - bodyY()) / 11); }

    private int maxScroll() { return Math.max(0, lines.size() - visibleLines()); }

    @Override
    protected void renderWidget(GuiGraphics g, int mx, int my, float partial) {
        ModernUI.surface(g, getX(), getY(), getWidth(), getHeight(), 0x44203950);
        if (isFocused()) ModernUI.outline(g, getX(), getY(), getWidth(), getHeight(), 0x88000000 | ModernUI.CYAN, false);
        // The header shows the review title in review mode, the skill name in compact mode, and
        // otherwise the localized description heading.
        g.drawString(font, ModernUI.trimPrepared(font, !reviewBody.isEmpty() ? reviewTitle : entry != null && getHeight() < 130
                ? name : UiText.text(original ? "ui.description.original" : "ui.loadout.description"), getWidth() - 20), getX() + 9, getY() + 8, ModernUI.CYAN, false);
        if (reviewBody.isEmpty() && entry != null && getHeight() >= 130) g.drawString(font, ModernUI.trimPrepared(font, name, getWidth() - 20), getX() + 9, getY() + 24, ModernUI.TEXT, false);
        // Clipping keeps partly drawn lines inside the body area.
        g.enableScissor(getX() + 8, bodyY(), getX() + getWidth() - 12, getY() + getHeight() - 6);
        for (int i = 0; i < visibleLines() && scroll + i < lines.size(); i++) {
            g.drawString(font, lines.get(scroll + i), getX() + 9, bodyY() + i * 11, ModernUI.TEXT, false);
        }
        g.disableScissor();
        if (maxScroll() > 0) {
            // With 20 lines and 13 visible, the track is 143 pixels and the thumb is 143*13/20 =
            // 92. At scroll 7, which is the maximum, the thumb moves down (143-92)*7/7 = 51
            // pixels.
            int track = visibleLines() * 11;
            int thumb = Math.max(6, track * visibleLines() / lines.size());
            int y = bodyY() + (track - thumb) * scroll / maxScroll();
            g.fill(getX() + getWidth() - 7, y, getX() + getWidth() - 5, y + thumb, ModernUI.CYAN);
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (!isMouseOver(mx, my)) return false;
        // Each wheel notch moves 3 lines, and a positive value scrolls up.
        scroll = Math.max(0, Math.min(maxScroll(), scroll + (sy > 0 ? -3 : sy < 0 ? 3 : 0)));
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (!isFocused()) return false;
        // Home and End are expressed as deltas that reach 0 and maxScroll. When the view is
        // already at the top, Home gives 0 and the key is reported as unhandled.
        int amount = switch (key) {
            case GLFW.GLFW_KEY_UP -> -1;
            case GLFW.GLFW_KEY_DOWN -> 1;
            case GLFW.GLFW_KEY_PAGE_UP -> -visibleLines();
            case GLFW.GLFW_KEY_PAGE_DOWN -> visibleLines();
            case GLFW.GLFW_KEY_HOME -> -scroll;
            case GLFW.GLFW_KEY_END -> maxScroll() - scroll;
            default -> 0;
        };
        if (amount == 0) return false;
        scroll = Math.max(0, Math.min(maxScroll(), scroll + amount));
        return true;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
