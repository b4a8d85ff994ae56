/*
 * Computes side panels to the left and right of the inventory rectangle that starts at `nativeX`.
 * The left panel is clamped to the space left of `nativeX` minus 12. The right panel gets what
 * remains of the width after an 8 gap, a 4 edge margin and any reservation. Each panel is enabled
 * only above minimum sizes.
 */
package com.pribefen.tensuraevolution.core;

/** Safe left/right panels which never cross the vanilla inventory. */
public record CreativePanelLayout(int leftX, int leftWidth, int rightX, int rightWidth,
        int y, int height, int buttonHeight) {
    public static CreativePanelLayout of(int width, int height, int nativeX,
            int nativeWidth, int reservation, boolean spatial) {
        int leftWanted = spatial ? 120 : 150;
        int leftWidth = Math.max(0, Math.min(leftWanted, nativeX - 12));
        int rightX = nativeX + nativeWidth + 8;
        int rightWanted = spatial ? 160 : 200;
        int rightWidth = Math.max(0, Math.min(rightWanted, width - rightX - 4
                - Math.max(0, reservation)));
        int panelHeight = Math.min(spatial ? 240 : 280, Math.max(0, height - 16));
        // Example, not spatial: width 480, height 270, nativeX 160, nativeWidth 195. The left
        // width is min(150, 148) = 148 at x 4. The right panel sits at x 363 with width min(200,
        // 113) = 113. The height is min(280, 254) = 254 with y 8. The button height is (226 / 9) -
        // 1 = 24, clamped to 22.
        return new CreativePanelLayout(nativeX - 8 - leftWidth, leftWidth,
                rightX, rightWidth, (height - panelHeight) / 2, panelHeight,
                Math.max(12, Math.min(22, (panelHeight - 28) / 9 - 1)));
    }

    public int buttonY(int index) { return y + 24 + index * (buttonHeight + 1); }
    public boolean contains(double x, double py) {
        // A side counts only while enabled, so a hidden panel never catches clicks.
        return py >= y && py < y + height && ((left() && x >= leftX && x < leftX + leftWidth)
                || (right() && x >= rightX && x < rightX + rightWidth));
    }

    /**
     * These thresholds decide whether each panel is drawn. A width clamped to 0 always disables
     * its side.
     */
    public boolean left() { return leftWidth >= 24 && height >= 148; }
    public boolean right() { return rightWidth >= 30 && height >= 160; }
}
