// Stand-in for the host: GUI drawing; draws nothing, but keeps the last text drawn for the launcher.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private static final int KEPT = 300;
    private static final Deque<String> DRAWN = new ArrayDeque<>();
    /** Where each kept text was drawn (gui x, y after the pose), in step with DRAWN. */
    private static final Deque<int[]> AT = new ArrayDeque<>();
    private final PoseStack pose = new PoseStack();
    private final Deque<ScreenRectangle> scissors = new ArrayDeque<>();
    private final MultiBufferSource.BufferSource buffers;
    private final int width;
    private final int height;

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource buffers) {
        this.buffers = buffers;
        this.width = minecraft.getWindow().getGuiScaledWidth();
        this.height = minecraft.getWindow().getGuiScaledHeight();
    }

    public GuiGraphics() {
        this(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
    }

    public static synchronized List<String> drawnText() {
        return new ArrayList<>(DRAWN);
    }

    public static synchronized void clearDrawnText() {
        DRAWN.clear();
        AT.clear();
    }

    /** Where the first kept text containing the given part was drawn, or null. */
    public static synchronized int[] drawnAt(String part) {
        var at = AT.iterator();
        for (String text : DRAWN) {
            int[] position = at.next();
            if (text.contains(part)) return position;
        }
        return null;
    }

    private static synchronized void record(String text, int[] position) {
        if (text == null || text.isBlank()) {
            return;
        }
        if (DRAWN.size() >= KEPT) {
            DRAWN.removeFirst();
            AT.removeFirst();
        }
        DRAWN.addLast(text);
        AT.addLast(position);
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return buffers;
    }

    /**
     * Does nothing here, whereas the game's flush draws what has been batched in the buffer
     * source.
     */
    public void flush() {
    }

    /**
     * Ignored here, whereas the game's setColor tints everything drawn after it until the colour
     * is reset.
     */
    public void setColor(float red, float green, float blue, float alpha) {
    }

    /**
     * The game intersects each new scissor with the one already on its stack and clips drawing to
     * the result, while this stub pushes the rectangle as given and clips nothing.
     */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        scissors.push(applyScissor(new ScreenRectangle(minX, minY, maxX - minX, maxY - minY)));
    }

    public void disableScissor() {
        if (!scissors.isEmpty()) {
            scissors.pop();
        }
    }

    private ScreenRectangle applyScissor(ScreenRectangle rectangle) {
        return rectangle;
    }

    public void hLine(int minX, int maxX, int y, int color) {
    }

    public void vLine(int x, int minY, int maxY, int color) {
    }

    /**
     * This and every other fill, line, blit and tooltip method in this stub draws nothing, whereas
     * the game's versions draw to the screen.
     */
    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void fill(int minX, int minY, int maxX, int maxY, int z, int color) {
    }

    public void fillGradient(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) {
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
    }

    public void blit(ResourceLocation texture, int x, int y, int uOffset, int vOffset, int width, int height) {
    }

    public void blit(ResourceLocation texture, int x, int y, float uOffset, float vOffset, int width, int height,
            int textureWidth, int textureHeight) {
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float uOffset, float vOffset,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    public void blit(int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite) {
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    /**
     * Draws no glyphs and only records the text with its position after the pose transform.
     */
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        var at = pose.last().pose().transformPosition(x, y, 0, new org.joml.Vector3f());
        record(text, new int[] {Math.round(at.x), Math.round(at.y)});
        return x + (text == null ? 0 : font.width(text));
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text == null ? "" : text.getString(), x, y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, Font.text(text), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawCenteredString(font, Font.text(text), x, y, color);
    }

    public void drawWordWrap(Font font, Component text, int x, int y, int lineWidth, int color) {
        for (FormattedCharSequence line : font.split(text, lineWidth)) {
            drawString(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
    }

    public void renderTooltip(Font font, List<FormattedCharSequence> lines, int mouseX, int mouseY) {
    }

    public void renderTooltip(Font font, List<? extends Component> lines, Optional<?> image, int mouseX, int mouseY) {
    }

    public void renderComponentTooltip(Font font, List<? extends Component> lines, int mouseX, int mouseY) {
    }
}
