/*
 * Draws the animated accents of the classic interface style: a control's hover highlight with
 * brush stroke and press glint, a frame corner and growing brush, a frame-by-frame seal, a result
 * sweep and a sliding list marker. Instance fields hold one control's timing, which paint reads
 * and updates each frame, while ListFocus keeps its own slide state. Textures follow the selection
 * color, either through a pre-tinted brush or a shader color set around the draw.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.InterfaceTheme;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Arrays;
import java.util.stream.IntStream;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

final class ClassicMotion {
    private static final ResourceLocation BRUSH = ResourceLocation.parse("tensurarpg:textures/gui/classic/brush.png");
    private static final ResourceLocation CORNER = ResourceLocation.parse("tensurarpg:textures/gui/classic/corner.png");
    private static final ResourceLocation[] SEALS = new ResourceLocation[12];
    static {
        for (int i = 0; i < SEALS.length; i++) SEALS[i] = ResourceLocation.parse("tensurarpg:textures/gui/classic/seal_" + i + ".png");
    }
    /**
     * Hover state: the value eases from `from` toward target (0 or 1) starting at changed, and
     * pressed stamps the last press for the glint.
     */
    private long changed;
    private long pressed;
    private float from;
    private boolean target;
    /**
     * Smoothstep on the clamped input, so ease(0.25) = 0.0625 * 2.5 = 0.15625.
     */
    static float ease(float f) { f = Math.clamp(f, 0f, 1f); return f * f * (3f - 2f * f); }
    /**
     * The transition lasts 480 ms; 240 ms into a change from 0 toward 1 the value is 0.5.
     */
    private float value(long now) { float t = ease((float) ((now - changed) / 480_000_000.0f)); return from + ((target ? 1 : 0) - from) * t; }
    void restart() { target = false; from = 0f; changed = System.nanoTime(); }
    void press() { pressed = System.nanoTime(); }
    void control(GuiGraphics g, int x, int y, int w, int h, boolean hot, boolean chosen) { paint(g, x, y, w, h, hot, chosen, System.nanoTime(), UiConfig.value(UiConfig.ANIMATIONS)); }
    void paint(GuiGraphics g, int x, int y, int w, int h, boolean hot, boolean chosen, long now, boolean motion) {
        if (w < 12 || h < 10) return;
        // When hover flips mid-transition, the animation restarts from the current value so the
        // highlight reverses without jumping.
        if (hot != target) { from = value(now); changed = now; target = hot; }
        float v = motion ? value(now) : (hot ? 1 : 0);
        // A chosen control that is not hovered keeps at least 0.52 weight, so the selection stays
        // visible.
        float weight = chosen && !hot ? Math.max(v, .52f) : v;
        if (weight > .01f) {
            int length = Math.max(1, (int) ((w - 8) * weight));
            g.fillGradient(x + 2, y + 2, x + w - 2, y + h - 2, UiConfig.alpha(UiConfig.selection(), (int) (weight * 9)), 0);
            brush(g, x + 4, y + h - 4, length, w - 8);
        }
        // The press glint runs 340 ms, travels eased across w - 10 pixels and fades its alpha from
        // 85 to 0.
        float t = (now - pressed) / 340_000_000.0f;
        if (motion && pressed != 0 && t >= 0 && t < 1) {
            int travel = (int) ((w - 10) * ease(t));
            glint(g, x + 4 + travel, y + h - 4, 2, UiConfig.alpha(ModernUI.blend(UiConfig.selection(), 0xffffff, 65), (int) (85 * (1 - t))));
        }
    }
    static void frame(GuiGraphics g, int x, int y, int w, int h) {
        if (w < 64 || h < 36) return;
        // The corner is at most 25 pixels; a 300 by 200 frame gives min(25, 50, 50) = 25.
        int size = Math.min(25, Math.min(w / 6, h / 4));
        tinted(g, CORNER, x + w - size - 2, y + 2, size, 48);
        int length = (int) (Math.min(116, w - 12) * MenuTransition.progress());
        brush(g, x + 5, y + h - 4, length, Math.min(116, w - 12));
    }
    static void seal(GuiGraphics g, int x, int y, int size, long selected) {
        long elapsed = System.nanoTime() - selected;
        // Frames advance every 29 ms, so 100 ms after selection shows frame 3; with animations off
        // or no selection time the last frame shows.
        int index = UiConfig.value(UiConfig.ANIMATIONS) && selected != 0 ? Math.clamp(elapsed / 29_000_000L, 0, 11) : 11;
        tinted(g, SEALS[index], x, y, size, 64);
    }
    static void answered(GuiGraphics g, int x, int y, int w, int h, long start, boolean success) {
        if (start == 0 || !UiConfig.value(UiConfig.ANIMATIONS)) return;
        float t = (System.nanoTime() - start) / 600_000_000.0f;
        if (t < 0 || t >= 1 || w < 16) return;
        int c = success ? UiConfig.selection() : 0xdc9192;
        int alpha = (int) ((1 - t) * 90), span = (int) ((w - 8) * ease(t));
        g.fill(x + 4, y + h - 2, x + 4 + span, y + h - 1, UiConfig.alpha(c, alpha));
        // Four glints sit at fifths of the span, rising by t * (4 + i) pixels, with sizes
        // alternating between 1 and 2.
        for (int i = 0; i < 4; i++) glint(g, x + 4 + span * (i + 1) / 5, y + h - 4 - (int)(t * (4 + i)), i % 2 + 1, UiConfig.alpha(c, alpha));
    }
    static final class ListFocus {
        private long moved;
        private float from;
        private int target = Integer.MIN_VALUE;
        void draw(GuiGraphics g, int x, int y, int top, int bottom) {
            // Rows outside the range clear the target, so the next visible row snaps into place
            // instead of sliding.
            if (y < top || y >= bottom) { target = Integer.MIN_VALUE; return; }
            long now = System.nanoTime();
            if (y != target) { from = target == Integer.MIN_VALUE ? y : position(now); target = y; moved = now; }
            int center = UiConfig.value(UiConfig.ANIMATIONS) ? Math.round(position(now)) : y;
            center = Math.clamp(center, top, bottom - 1);
            for (int i = -3; i <= 3; i++) {
                int width = 4 - Math.abs(i);
                if (center + i >= top && center + i < bottom) g.fill(x - width, center + i, x, center + i + 1, UiConfig.alpha(UiConfig.selection(), 88));
            }
        }
        private float position(long now) { return from + (target - from) * ease((now - moved) / 300_000_000.0f); }
    }
    private static void glint(GuiGraphics g, int x, int y, int r, int color) {
        g.fill(x - r, y, x + r + 1, y + 1, color);
        g.fill(x, y - r, x + 1, y + r + 1, color);
    }
    /**
     * When the theme background's red channel exceeds 160, 0x91e5ad maps to 0x23603b and any other
     * color to 0x8e2731; otherwise the color passes through.
     */
    static int statusColor(int color) { return (UiConfig.theme().background >> 16 & 0xff) > 160 ? (color == 0x91e5ad ? 0x23603b : 0x8e2731) : color; }

    /**
     * Sorted so brush can binary-search it; TINTED holds the matching texture at each index.
     */
    private static final int[] SORTED = IntStream.concat(Arrays.stream(UiConfig.COLORS), Arrays.stream(InterfaceTheme.values()).mapToInt(t -> t.action)).distinct().sorted().toArray();
    private static final ResourceLocation[] TINTED = Arrays.stream(SORTED).mapToObj(color -> ResourceLocation.parse("tensurarpg:textures/gui/classic/selection_" + Integer.toHexString(color) + ".png")).toArray(ResourceLocation[]::new);
    private static void brush(GuiGraphics g, int x, int y, int visible, int w) {
        int part = Math.min(visible, w);
        if (part <= 0) return;
        // The source width scales from the 192-pixel texture, so a partial stroke is cropped, not
        // squashed: 50 of 100 pixels reads 96 source pixels.
        int source = Math.max(1, part * 192 / w);
        int color = UiConfig.selection();
        // Use a pre-tinted brush texture when the selection color has one.
        int index = Arrays.binarySearch(SORTED, color);
        g.blit(index >= 0 ? TINTED[index] : BRUSH, x, y, part, 4, 0, 0, source, 8, 192, 8);
    }
    private static void tinted(GuiGraphics g, ResourceLocation texture, int x, int y, int size, int source) {
        int rgb = UiConfig.selection();
        // The finally block restores the saved shader color even if the blit fails, and the
        // current alpha is kept.
        float[] previous = RenderSystem.getShaderColor().clone();
        try {
            g.setColor(((rgb >> 16) & 255) / 255.0f, ((rgb >> 8) & 255) / 255.0f, (rgb & 255) / 255.0f, previous[3]);
            g.blit(texture, x, y, size, size, 0, 0, source, source, source, source);
        } finally {
            g.setColor(previous[0], previous[1], previous[2], previous[3]);
        }
    }
}
