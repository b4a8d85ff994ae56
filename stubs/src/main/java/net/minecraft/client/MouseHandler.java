// Stand-in for the host: the mouse; presses, scrolls and moves go to the open screen as the game sends them.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

public class MouseHandler {
    private double xpos;
    private double ypos;
    private int activeButton = -1;
    private boolean mouseGrabbed;

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public boolean isLeftPressed() {
        return activeButton == 0;
    }

    public boolean isRightPressed() {
        return activeButton == 1;
    }

    public boolean isMiddlePressed() {
        return activeButton == 2;
    }

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    /**
     * Only sets the flag, whereas the game's grabMouse also centres and hides the cursor through
     * GLFW.
     */
    public void grabMouse() {
        mouseGrabbed = true;
    }

    public void releaseMouse() {
        mouseGrabbed = false;
    }

    private static double guiX(double x) {
        var window = Minecraft.getInstance().getWindow();
        return x * window.getGuiScaledWidth() / window.getScreenWidth();
    }

    private static double guiY(double y) {
        var window = Minecraft.getInstance().getWindow();
        return y * window.getGuiScaledHeight() / window.getScreenHeight();
    }

    public void onMove(long window, double x, double y) {
        double dx = guiX(x) - guiX(xpos);
        double dy = guiY(y) - guiY(ypos);
        xpos = x;
        ypos = y;
        Screen screen = Minecraft.getInstance().screen;
        if (screen != null) {
            screen.mouseMoved(guiX(x), guiY(y));
            if (activeButton != -1) {
                screen.mouseDragged(guiX(x), guiY(y), activeButton, dx, dy);
            }
        }
    }

    public void onPress(long window, int button, int action, int modifiers) {
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action, modifiers)).isCanceled()) {
            return;
        }
        boolean pressed = action == 1;
        // A single slot holds the pressed button, so a second press replaces it and any release
        // clears it; the game tracks left, right and middle presses separately.
        activeButton = pressed ? button : -1;
        Screen screen = Minecraft.getInstance().screen;
        if (screen != null) {
            if (pressed) {
                screen.mouseClicked(guiX(xpos), guiY(ypos), button);
            } else {
                screen.mouseReleased(guiX(xpos), guiY(ypos), button);
            }
        }
        NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(button, action, modifiers));
    }

    public void onScroll(long window, double scrollX, double scrollY) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen != null) {
            screen.mouseScrolled(guiX(xpos), guiY(ypos), scrollX, scrollY);
        } else {
            NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(scrollX, scrollY));
        }
    }
}
