/*
 * Draws gameplay screens as a translated and scaled overlay over the world, and lets the player
 * move and resize it. Hooks outside this class feed it mouse, key, tick and render events. mouse,
 * drag, outside and clip map coordinates through the current Frame, and draw renders the screen
 * inside that frame. Static state tracks the screen being edited, a pending Alt press and an
 * unsaved working placement. finishEdit saves that placement through MenuPlacement, and tick or
 * release drops every mode once the screen changes or immersion ends. MenuFollow adds a
 * camera-trailing offset whenever no edit is active.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.UiText;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Draws gameplay menus as a scaled, movable overlay over the world. Pressing and releasing Alt
 * toggles placement editing, where dragging moves the menu and scrolling scales it.
 * {@link #pointerLook} is true only while no edit, Alt hold, drag or text input is active.
 */
public final class AirMenu {
    /** Translation and scale of a menu drawn over the world. */
    public record Frame(double x, double y, double scale) {
        /**
         * Inverts the frame. With x = 270 and scale 0.66, screenX 370 maps to (370 - 270) / 0.66 ≈
         * 151.5 in screen-widget units.
         */
        public double localX(double screenX) { return (screenX - x) / scale; }
        public double localY(double screenY) { return (screenY - y) / scale; }
        /** Maps a widget-space clip rectangle to screen space. */
        public ScreenRectangle clip(ScreenRectangle rectangle) {
            // Left and top edges round down and right and bottom edges round up, so every pixel
            // the scaled rectangle touches stays inside the clip.
            int left = (int) Math.floor(x + scale * rectangle.left());
            int top = (int) Math.floor(y + scale * rectangle.top());
            int right = (int) Math.ceil(x + scale * rectangle.right());
            int bottom = (int) Math.ceil(y + scale * rectangle.bottom());
            return new ScreenRectangle(left, top, right - left, bottom - top);
        }
    }

    /**
     * Identity frame. Callers test for it with ==, so only this instance counts as flat; an equal
     * new Frame(0, 0, 1) does not.
     */
    public static final Frame FLAT = new Frame(0, 0, 1);
    /**
     * The frame in effect during draw(); projectOverlay and clip read it, and it is FLAT at all
     * other times.
     */
    private static Frame drawing = FLAT;
    /**
     * The screen in placement-edit mode, or null.
     */
    private static Screen editing;
    /**
     * The screen on which Left Alt went down, or null; keyUp consumes it.
     */
    private static Screen altScreen;
    /**
     * Unsaved placement while editing. A null value with dirty set means "reset to the default
     * layout".
     */
    private static MenuPlacement.Position working;
    private static boolean dragging;
    private static boolean dirty;
    /**
     * Offset from the frame origin to the cursor at the moment of the press, so the point that was
     * grabbed stays under the cursor while dragging.
     */
    private static double dragX;
    private static double dragY;

    /** True while a gameplay screen is open in a world and the Air Menu option is on. */
    public static boolean immersive(Screen screen) {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft != null && minecraft.level != null && minecraft.player != null
                && screen != null && minecraft.screen == screen
                && UiConfig.value(UiConfig.AIR_MENU) && MenuMovement.gameplay(screen);
    }

    public static Frame layout(int width, int height) {
        // For an 800 x 400 screen the scale is 0.66, x = floor(796 * 0.34) = 270 and y = floor(400
        // * 0.34 * 0.4) = 54. The menu therefore hugs the right edge and sits 40% of the way down
        // the free vertical space.
        double scale = width < 450 || height < 250 ? 0.87 : width < 700 ? 0.76 : 0.66;
        return new Frame(Math.floor((width - 4) * (1 - scale)), Math.floor(height * (1 - scale) * 0.4), scale);
    }

    /** Lets the menu trail camera turns. */
    private static final MenuFollow follow = new MenuFollow();

    public static boolean pointerLook() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft != null && minecraft.screen != null && immersive(minecraft.screen)
                && minecraft.getOverlay() == null && minecraft.isWindowActive() && editing == null && altScreen == null
                && UiConfig.value(UiConfig.LOOK)
                && !minecraft.screen.isDragging() && !MenuMovement.typing(minecraft.screen);
    }

    public static void followCamera(RenderLevelStageEvent event) {
        // The event fires for several stages; filtering to one means the follow state advances
        // once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (!immersive(minecraft.screen) || !minecraft.isWindowActive()) {
            follow.reset();
            return;
        }
        Camera camera = event.getCamera();
        // Pointer interaction or typing marks the update as steady, which tells MenuFollow not to
        // chase the camera then.
        boolean steady = minecraft.screen.isDragging() || minecraft.mouseHandler.isLeftPressed()
                || minecraft.mouseHandler.isRightPressed() || MenuMovement.typing(minecraft.screen);
        if (editing == null && UiConfig.value(UiConfig.ANIMATIONS))
            follow.update(camera.getYRot(), camera.getXRot(), System.nanoTime(), steady);
        else follow.reset();
    }

    private static String key(Screen screen) {
        return screen.getClass().getName();
    }

    /** While editing, the unsaved placement takes precedence over the stored one. */
    private static Frame preferred(Screen screen) {
        // Being in edit mode is not enough: until a move, scroll or Home sets dirty, the stored
        // placement is still used.
        if (editing == screen && dirty) {
            return working == null ? layout(screen.width, screen.height)
                    : working.frame(screen.width, screen.height);
        }
        return MenuPlacement.frame(key(screen), screen.width, screen.height);
    }

    /** The preferred frame, with the follow animation applied unless editing. */
    private static Frame current() {
        Minecraft minecraft = Minecraft.getInstance();
        // Returning FLAT makes every mapping method a pass-through whenever immersion is off or a
        // loading overlay is shown.
        if (minecraft == null || !immersive(minecraft.screen) || minecraft.getOverlay() != null) return FLAT;
        Screen screen = minecraft.screen;
        Frame frame = preferred(screen);
        return editing == null ? follow.apply(frame, screen.width, screen.height) : frame;
    }

    /** Applies the frame being drawn to an overlay's pose. */
    public static void projectOverlay(GuiGraphics graphics) {
        if (drawing == FLAT) return;
        graphics.pose().translate(drawing.x, drawing.y, 0);
        graphics.pose().scale((float) drawing.scale, (float) drawing.scale, 1);
    }

    /** Scissor rectangles are carried through the frame being drawn. */
    public static ScreenRectangle clip(ScreenRectangle rectangle) {
        return rectangle == null || drawing == FLAT ? rectangle : drawing.clip(rectangle);
    }

    public static double mouse(double raw, boolean horizontal) {
        Frame frame = current();
        if (frame == FLAT) return raw;
        Window window = Minecraft.getInstance().getWindow();
        // The factor converts window pixels to GUI units; for example, a 1600-pixel window at GUI
        // width 800 gives 0.5.
        double factor = horizontal ? (double) window.getGuiScaledWidth() / window.getScreenWidth()
                : (double) window.getGuiScaledHeight() / window.getScreenHeight();
        if (factor <= 0) return raw;
        // The raw value goes to GUI units, then into menu-local units, then back to raw pixels.
        // With factor 0.5, x = 270 and scale 0.66, raw 740 becomes GUI 370, local ≈ 151.5, and
        // returns as ≈ 303.
        return (horizontal ? frame.localX(raw * factor) : frame.localY(raw * factor)) / factor;
    }

    /** Drag deltas are differentials, so only the shared projection's scale applies, no origin. */
    public static double drag(double raw) {
        // Under FLAT the scale is 1, so the delta is unchanged.
        return raw / current().scale;
    }

    public static boolean outside(double rawX, double rawY) {
        Frame frame = current();
        if (frame == FLAT) return false;
        Minecraft minecraft = Minecraft.getInstance();
        Window window = minecraft.getWindow();
        double guiX = frame.localX(rawX * window.getGuiScaledWidth() / window.getScreenWidth());
        double guiY = frame.localY(rawY * window.getGuiScaledHeight() / window.getScreenHeight());
        // The test is made in menu-local units against the unscaled screen bounds, so it reports
        // whether the cursor missed the drawn menu.
        return guiX < 0 || guiY < 0 || guiX >= minecraft.screen.width || guiY >= minecraft.screen.height;
    }

    public static boolean editing() {
        return editing != null;
    }

    private static void finishEdit() {
        // Entering and leaving edit mode without changes leaves the stored placement untouched.
        if (dirty && editing != null)
            MenuPlacement.save(working);
        editing = null;
        working = null;
        dirty = false;
        dragging = false;
    }

    /** Resets every transient mode. */
    public static void release() {
        finishEdit();
        altScreen = null;
        follow.reset();
    }

    /**
     * Left Alt arms edit mode; while editing, Escape or Enter finish the edit and Home resets
     * the placement. Every other key is swallowed while editing.
     */
    public static boolean keyDown(int key) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!immersive(minecraft.screen))
            return false;
        if (key == GLFW.GLFW_KEY_LEFT_ALT) {
            // Remember the screen on which Alt went down.
            if (altScreen == null) altScreen = minecraft.screen;
            return true;
        }
        if (editing != null) {
            if (key == GLFW.GLFW_KEY_ESCAPE || key == GLFW.GLFW_KEY_ENTER)
                finishEdit();
            else if (key == GLFW.GLFW_KEY_HOME) {
                // A null working placement with dirty set makes preferred() fall back to layout(),
                // and finishEdit then saves that reset.
                working = null;
                dirty = true;
                dragging = false;
            }
            return true;
        }
        return false;
    }

    /** Releasing Alt toggles edit mode, unless the screen was dragging outside of edit mode. */
    public static boolean keyUp(int key) {
        if (key != GLFW.GLFW_KEY_LEFT_ALT || altScreen == null)
            return false;
        Minecraft minecraft = Minecraft.getInstance();
        // The toggle needs Alt to be released on the same screen. A drag in progress outside edit
        // mode cancels entering the edit, but it never blocks leaving one.
        if (minecraft.screen == altScreen && (!minecraft.screen.isDragging() || editing != null)) {
            if (editing != null)
                finishEdit();
            else {
                // The follow offset is cleared first, so the edit starts from the placement
                // without animation.
                follow.reset();
                editing = minecraft.screen;
                working = null;
                dirty = false;
            }
        }
        // altScreen is cleared on every Left Alt release, whether or not the toggle happened.
        altScreen = null;
        return true;
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (!immersive(minecraft.screen) || !minecraft.isWindowActive() || minecraft.getOverlay() != null) {
            release();
            return;
        }
        // && binds tighter than ||, so this releases when a pending Alt or an active edit belongs
        // to a screen that is no longer shown.
        if (altScreen != null && altScreen != minecraft.screen || editing != null && editing != minecraft.screen)
            release();
    }

    private static double toGui(double raw, boolean horizontal) {
        Window window = Minecraft.getInstance().getWindow();
        return horizontal ? raw * window.getGuiScaledWidth() / window.getScreenWidth()
                : raw * window.getGuiScaledHeight() / window.getScreenHeight();
    }

    public static boolean editorButton(int button, int action, double rawX, double rawY) {
        if (editing == null) return false;
        if (button == 0) {
            if (action == GLFW.GLFW_PRESS) {
                Frame frame = preferred(editing);
                dragX = toGui(rawX, true) - frame.x;
                dragY = toGui(rawY, false) - frame.y;
                dragging = true;
            } else dragging = false;
        }
        return true;
    }

    public static void editorMove(double rawX, double rawY) {
        if (editing == null || !dragging) return;
        Screen screen = editing;
        // Moving keeps the current scale; only the origin follows the cursor minus the grab
        // offset.
        working = MenuPlacement.Position.at(toGui(rawX, true) - dragX, toGui(rawY, false) - dragY,
                preferred(screen).scale, screen.width, screen.height);
        dirty = true;
    }

    public static boolean editorScroll(double amount, double rawX, double rawY) {
        if (editing == null) return false;
        Screen screen = editing;
        Frame frame = preferred(screen);
        double guiX = toGui(rawX, true);
        double guiY = toGui(rawY, false);
        // Each scroll unit changes the scale by 0.035, clamped to [0.45, 1]. The origin is then
        // solved so the local point under the cursor stays put. With x = 270, scale 0.66 and
        // cursor 370 (local ≈ 151.5), scale 0.695 gives x ≈ 370 - 105.3 = 264.7.
        double scale = Math.clamp(frame.scale + amount * 0.035, 0.45, 1);
        working = MenuPlacement.Position.at(
                guiX - frame.localX(guiX) * scale,
                guiY - frame.localY(guiY) * scale,
                scale, screen.width, screen.height);
        dragging = false;
        dirty = true;
        return true;
    }

    private static void hint(GuiGraphics g, Screen screen, String key, int percent) {
        Minecraft minecraft = Minecraft.getInstance();
        List<FormattedCharSequence> lines = minecraft.font.split(UiText.tr(key, percent), screen.width - 14);
        // Each wrapped line gets its own backing box, stacked 11 pixels apart from the top-left
        // corner.
        int y = 5;
        for (FormattedCharSequence line : lines) {
            int width = minecraft.font.width(line);
            g.fill(3, y - 2, 9 + width, y + 9, 0xD019222D);
            g.drawString(minecraft.font, line, 6, y,
                    ModernUI.blend(UiConfig.selection(), 0xFFFFFF, 45), false);
            y += 11;
        }
    }

    /** Blurs the world behind the Air Menu when the blur option is on. */
    public static void blurWorld(GuiGraphics graphics, float partial) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getOverlay() != null || !immersive(minecraft.screen)
                || !UiConfig.value(UiConfig.BLUR)) {
            return;
        }
        // Buffered GUI geometry is flushed before the blur pass and depth testing is off during
        // it. The main render target is then rebound for writing, so later GUI drawing lands
        // there.
        graphics.flush();
        RenderSystem.disableDepthTest();
        minecraft.gameRenderer.processBlurEffect(partial);
        minecraft.getMainRenderTarget().bindWrite(false);
        RenderSystem.enableDepthTest();
    }

    public static void draw(Screen screen, GuiGraphics graphics, int mouseX, int mouseY, float partial,
                            Operation<Void> render) {
        Frame frame = current();
        if (frame == FLAT) {
            render.call(screen, graphics, mouseX, mouseY, partial);
            return;
        }
        // Recompute the mouse position in GUI units from the raw cursor.
        MouseHandler mouseHandler = Minecraft.getInstance().mouseHandler;
        // The cursor is rebuilt from the raw handler position in GUI units, and the screen
        // receives it unprojected; the projected frame is applied through the pose instead.
        mouseX = (int) Math.floor(toGui(mouseHandler.xpos(), true));
        mouseY = (int) Math.floor(toGui(mouseHandler.ypos(), false));
        // Rendering is skipped only when the scaled rectangle lies wholly off-screen; the hint
        // below is still drawn.
        boolean visible = frame.x < screen.width && frame.y < screen.height
                && frame.x + frame.scale * screen.width > 0 && frame.y + frame.scale * screen.height > 0;
        if (visible) {
            // The previous frame is restored in finally, so drawing never stays non-flat after an
            // exception.
            Frame previous = drawing;
            drawing = frame;
            graphics.pose().pushPose();
            try {
                graphics.pose().translate(frame.x, frame.y, 0);
                graphics.pose().scale((float) frame.scale, (float) frame.scale, 1);
                // While editing, the cursor is moved off-screen so nothing in the menu is hovered.
                render.call(screen, graphics, editing != null ? -10_000 : mouseX,
                        editing != null ? -10_000 : mouseY, partial);
                if (editing != null)
                    graphics.renderOutline(0, 0, screen.width, screen.height,
                            UiConfig.alpha(UiConfig.selection(), 100));
            } finally {
                graphics.pose().popPose();
                drawing = previous;
            }
        }
        // The hint shows the scale as a percentage; for example, 0.66 shows as 66.
        hint(graphics, screen, editing != null ? "ui.world.adjust" : "ui.world.adjust_hint",
                (int) Math.round(frame.scale * 100));
    }

    private AirMenu() {}
}
