/*
 * Wraps GuiGraphics text drawing so plain strings pass through LocalizedText.text before drawing.
 * Component, FormattedCharSequence and drawPreparedString text is drawn unchanged. The
 * int-returning methods forward whatever GuiGraphics returns.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.LocalizedText;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** GuiGraphics helpers that localize plain strings before drawing; prepared strings are drawn as given. */
public final class LocalizedDraw {
    private LocalizedDraw() {}
    /**
     * These skip localization for strings that were already translated. Sending such strings to
     * drawString would run them through LocalizedText.text a second time.
     */
    public static int drawPreparedString(GuiGraphics g, Font f, String text, int x, int y, int color, boolean shadow) { return g.drawString(f, text, x, y, color, shadow); }
    public static int drawPreparedString(GuiGraphics g, Font f, String text, int x, int y, int color) { return g.drawString(f, text, x, y, color); }

    public static int drawString(GuiGraphics g, Font f, String text, int x, int y, int color, boolean shadow) {
        return g.drawString(f, LocalizedText.text(text), x, y, color, shadow);
    }

    /**
     * This overload sets shadow to true and delegates to the seven-argument String overload, so
     * the text is still localized.
     */
    public static int drawString(GuiGraphics g, Font f, String text, int x, int y, int color) {
        return drawString(g, f, text, x, y, color, true);
    }

    /**
     * Components are forwarded as given, with no call to LocalizedText.
     */
    public static int drawString(GuiGraphics g, Font f, Component text, int x, int y, int color, boolean shadow) {
        return g.drawString(f, text, x, y, color, shadow);
    }

    public static int drawString(GuiGraphics g, Font f, Component text, int x, int y, int color) {
        return g.drawString(f, text, x, y, color);
    }

    /**
     * Formatted sequences are likewise drawn unchanged.
     */
    public static int drawString(GuiGraphics g, Font f, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return g.drawString(f, text, x, y, color, shadow);
    }

    public static int drawString(GuiGraphics g, Font f, FormattedCharSequence text, int x, int y, int color) {
        return g.drawString(f, text, x, y, color);
    }

    /**
     * The string is localized before centering, so the width used to center it is that of the
     * translated text, not the raw key.
     */
    public static void drawCenteredString(GuiGraphics g, Font f, String text, int x, int y, int color) {
        g.drawCenteredString(f, LocalizedText.text(text), x, y, color);
    }

    public static void drawCenteredString(GuiGraphics g, Font f, Component text, int x, int y, int color) {
        g.drawCenteredString(f, text, x, y, color);
    }
}
