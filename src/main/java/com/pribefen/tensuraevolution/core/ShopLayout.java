/*
 * Computes the shop screen's centered rectangle from the screen size and switches to a two-column
 * layout at widths of 540 or more. The list, detail and footer positions are derived from that
 * rectangle.
 */
package com.pribefen.tensuraevolution.core;

/**
 * 商店畫面的整數版面配置，置中並限制在螢幕尺寸內。
 */
public record ShopLayout(int x, int y, int width, int height, boolean wide,
                         int listWidth, int rows) {
    /**
     * For example, a 1000 by 600 screen gives w 840, h 430, wide, listWidth 364, origin 80,85 and
     * 11 rows of 24 once 151 is reserved; the max(1, ...) floors stop tiny screens from giving
     * zero or negative sizes.
     */
    public static ShopLayout of(int screenWidth, int screenHeight) {
        int w = Math.max(1, Math.min(840, screenWidth - 12));
        int h = Math.max(1, Math.min(430, screenHeight - 12));
        boolean wide = w >= 540;
        int left = wide ? (w - 30) * 45 / 100 : w - 20;
        return new ShopLayout((screenWidth - w) / 2, (screenHeight - h) / 2,
                w, h, wide, left, Math.max(1, (h - 151) / 24));
    }

    public int listX() {
        return x + 10;
    }

    public int listY() {
        return y + 99;
    }

    public int detailX() {
        return wide ? x + listWidth + 22 : x + 10;
    }

    public int detailWidth() {
        return wide ? width - listWidth - 32 : width - 20;
    }

    public int footer() {
        return y + height - 30;
    }

    /**
     * Half-open hit test against the rectangle passed in; it ignores the record's own fields.
     */
    public boolean contains(double mx, double my, int px, int py, int w, int h) {
        return mx >= px && mx < px + w && my >= py && my < py + h;
    }
}
