// Stand-in for the host: text metrics as a plain estimate of 6 px per character; wraps by it; keeps the text drawn in the world for the launcher.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

public class Font {
    public static final int CHAR_WIDTH = 6;
    private static final List<String> WORLD = new ArrayList<>();
    public final int lineHeight = 9;

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }

    static String plain(String text) {
        if (text == null) {
            return "";
        }
        return text.indexOf('§') < 0 ? text : text.replaceAll("§.", "");
    }

    public int width(String text) {
        // Every character counts as six pixels once section-sign codes are stripped, whereas the
        // game's Font adds up each glyph's own advance, so narrow and wide letters differ there.
        return plain(text).length() * CHAR_WIDTH;
    }

    public int width(Component text) {
        return text == null ? 0 : width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text(text));
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        if (text == null) {
            return "";
        }
        int chars = Math.max(0, maxWidth) / CHAR_WIDTH;
        return text.length() <= chars ? text : text.substring(0, chars);
    }

    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String line : wrap(text == null ? "" : text.getString(), maxWidth)) {
            lines.add(line(line));
        }
        return lines;
    }

    public int wordWrapHeight(Component text, int maxWidth) {
        return lineHeight * wrap(text.getString(), maxWidth).size();
    }

    /**
     * Draws nothing and only records the stripped text, keeping at most the first 100 entries
     * until clearWorldText; the game's drawInBatch puts the glyphs into the given buffers.
     */
    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        synchronized (WORLD) {
            if (text != null && !text.isBlank() && WORLD.size() < 100) WORLD.add(plain(text));
        }
        return (int) x + width(text);
    }

    /** Text drawn in the world (batched, not through GuiGraphics) since the last clear, for the launcher. */
    public static List<String> worldText() {
        synchronized (WORLD) {
            return new ArrayList<>(WORLD);
        }
    }

    public static void clearWorldText() {
        synchronized (WORLD) {
            WORLD.clear();
        }
    }

    public int drawInBatch(Component text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return drawInBatch(text.getString(), x, y, color, dropShadow, pose, buffers, mode, backgroundColor,
                packedLight);
    }

    private List<String> wrap(String text, int maxWidth) {
        int chars = Math.max(1, maxWidth / CHAR_WIDTH);
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String rest = paragraph;
            while (plain(rest).length() > chars) {
                int cut = rest.lastIndexOf(' ', chars);
                if (cut <= 0) {
                    cut = chars;
                }
                lines.add(rest.substring(0, cut));
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(rest);
        }
        return lines;
    }

    static FormattedCharSequence line(String text) {
        return FormattedCharSequence.forward(text);
    }

    static String text(FormattedCharSequence sequence) {
        return sequence == null ? "" : sequence.text();
    }
}
