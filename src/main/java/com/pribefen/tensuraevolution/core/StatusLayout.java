package com.pribefen.tensuraevolution.core;

/**
 * Pure layout calculation for the status window.
 */
public record StatusLayout(int x, int y, int width, int height, int columns, int cellWidth, int cellHeight) {
    public static StatusLayout of(int screenWidth, int screenHeight) {
        // Keeps a 6-pixel margin per side, caps the size at 680×360, and never goes below 1.
        int width = Math.max(1, Math.min(680, screenWidth - 12));
        int height = Math.max(1, Math.min(360, screenHeight - 12));
        // Two columns when wide enough, or when the window is too short for six stacked rows.
        int columns = width >= 540 || height < 210 ? 2 : 1;
        int cellWidth = (width - 16 - (columns - 1) * 8) / columns;
        // Six cells in all: 3 rows in two columns, 6 rows in one.
        int rows = 6 / columns;
        int cellHeight = Math.max(18, (height - 128) / rows);
        // Example: an 854×480 screen gives 680×360 at (87, 60) with 2 columns, cellWidth 328 and
        // cellHeight 77.
        return new StatusLayout((screenWidth - width) / 2, (screenHeight - height) / 2,
                width, height, columns, cellWidth, cellHeight);
    }

    /** Width shared by the three equal navigation buttons. */
    public int navigationWidth() { return Math.max(1, Math.min(100, (width - 116) / 3)); }

    /** X position for navigation button {@code index}, from left to right. */
    public int navigationX(int index) {
        int buttonWidth = navigationWidth();
        // Example: width 680 gives 100-pixel buttons, the first at x + 362, with a step of 104.
        // The last button then ends 10 pixels from the right edge.
        return x + width - 10 - 3 * buttonWidth - 8 + index * (buttonWidth + 4);
    }

    public int cellX(int index) { return x + 8 + index % columns * (cellWidth + 8); }

    /**
     * Short windows start the grid 4 pixels higher, matching the two-column layout chosen for
     * heights under 210.
     */
    public int cellY(int index) { return y + (height < 210 ? 72 : 76) + index / columns * cellHeight; }
}
