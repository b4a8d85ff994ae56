package com.pribefen.tensuraevolution.core;

public record MenuFrame(int x, int y, int width, int height, int rail) {
    /** Centraliza a janela com margem de 6 e reserva a faixa lateral em telas grandes. */
    public static MenuFrame of(int screenW, int screenH, int maxW, int maxH) {
        // Example: screen 800x600 with max 900x400 gives w=788, h=400, x=6, y=100, and a rail of
        // 136.
        int w = Math.max(1, Math.min(maxW, screenW - 12)), h = Math.max(1, Math.min(maxH, screenH - 12));
        return new MenuFrame((screenW - w) / 2, (screenH - h) / 2, w, h, w >= 760 && h >= 250 ? 136 : 0);
    }

    /**
     * The body starts after the rail plus a gap of 8.
     */
    public int bodyX() { return x + (rail == 0 ? 0 : rail + 8); }
    public int bodyWidth() { return width - (rail == 0 ? 0 : rail + 8); }

    /** Duas colunas a partir de 540 de largura; ao menos uma linha de lista. */
    public ShopLayout shop() {
        int w = bodyWidth(), left = bodyX(); boolean two = w >= 540;
        // List rows are 24 high after 151 is reserved. Example: w=644 gives a left column of
        // (614*45/100)=276.
        return new ShopLayout(left, y, w, height, two, two ? (w - 30) * 45 / 100 : w - 20, Math.max(1, (height - 151) / 24));
    }

    public StatusLayout status() {
        int w = bodyWidth(), columns = w < 540 && height >= 210 ? 1 : 2;
        // Six rows are split across the columns, so 2 columns give 3 rows each, never shorter than
        // 18.
        return new StatusLayout(bodyX(), y, w, height, columns, (w - 16 - (columns - 1) * 8) / columns, Math.max(18, (height - 128) / (6 / columns)));
    }
}
