/*
 * Computes a screen-centered panel and a grid for eleven category cells from the screen size, then
 * maps a cell index to its pixel position.
 */
package com.pribefen.tensuraevolution.core;

public record SkillCategoryLayout(int x, int y, int width, int height, int columns, int cellWidth,
        int cellHeight) {
    public static SkillCategoryLayout of(int screenWidth, int screenHeight) {
        int width = Math.max(1, Math.min(820, screenWidth - 12));
        int height = Math.max(1, Math.min(340, screenHeight - 12));
        // Only a panel narrower than 500 but at least 230 tall gets two columns; e.g. a 400x300
        // screen gives a 388x288 panel, 2 columns, 6 rows, 179-wide and 34-high cells.
        int columns = width < 500 && height >= 230 ? 2 : 3;
        // 11 category cells laid out in a grid
        int rows = (11 + columns - 1) / columns;
        return new SkillCategoryLayout((screenWidth - width) / 2, (screenHeight - height) / 2,
                width, height, columns, (width - 24 - (columns - 1) * 6) / columns,
                Math.min(52, Math.max(18, (height - 82) / rows)));
    }

    public int cellX(int index) {
        return x + 12 + index % columns * (cellWidth + 6);
    }

    public int cellY(int index) {
        return y + 48 + index / columns * cellHeight;
    }
}
