/*
 * Draws small fixed-size icons, one per enum constant, by filling axis-aligned rectangles at
 * offsets from a top-left corner; every shape stays within 18 pixels across and 17 down. Each
 * glyph fills its body in the caller's color, then some paint cut-outs in the fixed color
 * 0xFF19283A over it.
 */
package com.pribefen.tensuraevolution.client;

import net.minecraft.client.gui.GuiGraphics;

public enum UiGlyph {
    HOME,
    SHOP,
    EQUIP,
    STATS,
    PEOPLE,
    NATIVE,
    BAG;

    /**
     * ORing in 0xFF000000 forces full alpha, so a plain 0xRRGGBB color with no alpha byte still
     * shows.
     */
    private static void r(GuiGraphics g, int x, int y, int w, int h, int col) {
        g.fill(x, y, x + w, y + h, 0xFF000000 | col);
    }

    /**
     * Later fills overwrite earlier ones, so each cut-out must stay after the shape it hollows.
     */
    public void draw(GuiGraphics g, int x, int y, int c) {
        switch (this) {
            case HOME -> {
                r(g, x+3, y+7, 12, 9, c);
                r(g, x+6, y+4, 6, 3, c);
                r(g, x+8, y+2, 2, 2, c);
                r(g, x+7, y+10, 4, 6, 0xFF19283A);
            }
            case SHOP -> {
                r(g, x+3, y+5, 12, 11, c);
                r(g, x+6, y+2, 6, 2, c);
                r(g, x+5, y+4, 2, 3, c);
                r(g, x+11, y+4, 2, 3, c);
                r(g, x+7, y+9, 4, 4, 0xFF19283A);
            }
            case EQUIP -> {
                // Four boxes in a 2x2 grid: i%2 picks the column and i/2 the row, so i=3 lands at
                // (x+10, y+10).
                for (int i = 0; i < 4; i++) {
                    int bx = x + 2 + (i % 2) * 8;
                    int by = y + 2 + (i / 2) * 8;
                    r(g, bx, by, 6, 6, c);
                    r(g, bx + 1, by + 1, 4, 4, 0xFF19283A);
                }
            }
            case STATS -> {
                r(g, x+2, y+11, 3, 5, c);
                r(g, x+7, y+7, 3, 9, c);
                r(g, x+12, y+2, 3, 14, c);
            }
            case PEOPLE -> {
                r(g, x+6, y+2, 5, 5, c);
                r(g, x+4, y+9, 9, 7, c);
                r(g, x+1, y+5, 3, 3, c);
                r(g, x+14, y+5, 3, 3, c);
                r(g, x, y+10, 3, 5, c);
                r(g, x+15, y+10, 3, 5, c);
            }
            case NATIVE -> {
                r(g, x+7, y+1, 4, 16, c);
                r(g, x+4, y+4, 10, 10, c);
                r(g, x+1, y+7, 16, 4, c);
                r(g, x+6, y+6, 6, 6, 0xFF19283A);
            }
            case BAG -> {
                r(g, x+5, y+1, 8, 3, c);
                r(g, x+2, y+5, 14, 11, c);
                r(g, x+4, y+10, 10, 1, 0xFF19283A);
                r(g, x+7, y+8, 4, 5, 0xFF19283A);
            }
        }
    }
}
