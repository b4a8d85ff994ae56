// Stand-in for the host: a rectangle on screen.
package net.minecraft.client.gui.navigation;

public record ScreenRectangle(int x, int y, int width, int height) {
    public int left() {
        return x;
    }

    public int top() {
        return y;
    }

    public int right() {
        return x + width;
    }

    public int bottom() {
        return y + height;
    }

    public boolean containsPoint(int px, int py) {
        return px >= x && px < right() && py >= y && py < bottom();
    }
}
