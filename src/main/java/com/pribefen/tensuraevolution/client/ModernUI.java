/*
 * Static drawing helpers for a themed GUI, whose colour fields are refreshed from UiConfig by
 * applyTheme. background and panel call applyTheme before drawing, so helpers used after them see
 * the current theme colours. blend mixes two RGB colours by percent, and glass adds the configured
 * opacity as alpha. surface, pill and outline draw shapes that panel, card and row combine, and
 * the trim methods cut text to a pixel width with an ellipsis.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.InterfaceTheme;
import com.pribefen.tensuraevolution.core.LocalizedText;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public final class ModernUI {
    /**
     * Plain RGB with no alpha byte, so callers OR an alpha into them; the values hold the defaults
     * until applyTheme overwrites them.
     */
    public static int TEXT = 0xEAF4FF, MUTED = 0x95ACC2, CYAN = 0x67DDED, ORANGE = 0xFFC679;

    public static void applyTheme() {
        InterfaceTheme t = UiConfig.theme(); TEXT = t.text; MUTED = t.muted;
        CYAN = UiConfig.accent(); ORANGE = UiConfig.action();
    }
    private static int glass(int color) { return UiConfig.alpha(color, UiConfig.value(UiConfig.OPACITY)); }
    /**
     * Each channel is mixed linearly and the input alpha bytes are dropped; for example
     * blend(0xFF0000, 0x0000FF, 25) gives red 255*75/100=191 and blue 255*25/100=63, so 0xBF003F.
     */
    public static int blend(int a, int b, int pct) { int p = Math.clamp(pct,0,100), q = 100 - p;
        return (((a>>16&255)*q + (b>>16&255)*p)/100<<16) | (((a>>8&255)*q + (b>>8&255)*p)/100<<8) | ((a&255)*q + (b&255)*p)/100;
    }
    public static int buttonBackground(boolean active, boolean hover, boolean danger) {
        // Hover pushes the base further toward the raised colour, 90 against 60.
        int base = blend(UiConfig.theme().background, UiConfig.theme().raised, hover ? 90 : 60);
        // Active wins over danger, and with neither the base is blended with itself at 0, which
        // leaves it unchanged.
        return glass(blend(base, active ? CYAN : danger ? ORANGE : base, active ? 22 : danger ? 12 : 0));
    }
    private ModernUI() {}

    public static void background(GuiGraphics g, int w, int h) {
        applyTheme();
        Minecraft minecraft = Minecraft.getInstance();
        // Immersive AirMenu screens get no backdrop at all.
        if (minecraft != null && AirMenu.immersive(minecraft.screen)) return;
        int dim = UiConfig.value(UiConfig.DIM);
        // Both gradient ends use the same colour, so this is a flat dim fill.
        g.fillGradient(0,0,w,h, UiConfig.alpha(UiConfig.theme().background,dim), UiConfig.alpha(UiConfig.theme().background,dim));
        UiConfig.Decoration decoration = UiConfig.value(UiConfig.DECORATION);
        if (decoration == UiConfig.Decoration.SCANLINES) for (int y=0;y<h;y+=24) g.fill(0,y,w,y+1,0x07000000|CYAN);
        // Every 96 px from x=12 this draws a tick from the top, at most 18 px tall, and a 24 px
        // wide dash near the bottom.
        if (decoration == UiConfig.Decoration.CIRCUIT) for (int x=12;x<w;x+=96) { g.fill(x,0,x+1,Math.min(18,h),0x28000000|CYAN); g.fill(x,Math.max(0,h-18),x+24,h-17,0x28000000|CYAN); }
        // Steps of PI/20 spread 40 dots around the whole ellipse; with animations on, the angle
        // drifts with wall-clock seconds modulo 120.
        if (decoration == UiConfig.Decoration.ORBITS) for (int i=0;i<40;i++) { double a = i*Math.PI/20 + (UiConfig.value(UiConfig.ANIMATIONS) ? ((System.nanoTime()/1.0e9)%120)*0.04 : 0); int x=w/2+(int)(Math.cos(a)*w*.45), y=h/2+(int)(Math.sin(a)*h*.43); g.fill(x,y,x+2,y+2,0x24000000|CYAN); }
        // Fixed formulas scatter the stars the same way every frame, and Math.max(1, ...) keeps a
        // zero width or height from dividing by zero.
        if (decoration == UiConfig.Decoration.STARS) for (int i=0;i<30;i++) g.fill((i*113+17)%Math.max(1,w),(i*79+9)%Math.max(1,h),((i*113+17)%Math.max(1,w))+1,((i*79+9)%Math.max(1,h))+1,0x30000000|CYAN);
        g.fill(0,0,w,1,0x46000000|CYAN); g.fill(0,h-1,w,h,0x22000000|CYAN);
    }

    public static void surface(GuiGraphics g,int x,int y,int w,int h,int color) {
        if (w < 1 || h < 1) return;
        // corners are clipped unless the plain decoration is selected
        int cut = UiConfig.value(UiConfig.DECORATION) == UiConfig.Decoration.PLAIN ? 0 : Math.min(3, Math.min(w / 2, h / 2));
        // The cut is at most 3 and at most half the smaller side; w=40, h=5 gives 2, so the centre
        // column spans the full height while the side strips leave notched corners.
        g.fill(x + cut, y, x + w - cut, y + h, color);
        if (cut > 0) { g.fill(x, y + cut, x + cut, y + h - cut, color); g.fill(x + w - cut, y + cut, x + w, y + h - cut, color); }
    }
    public static void pill(GuiGraphics g,int x,int y,int w,int h,int color) {
        int r = Math.min(h / 2, w / 2);
        for (int row = 0; row < h; row++) {
            double dy = row + .5 - h / 2.0;
            // The inset of a circle of radius r at this row's distance from the centre; for h=10
            // and w=40, row 0 gives ceil(5-2.18)=3 and the middle rows give 1.
            int cut = (int)Math.ceil(r - Math.sqrt(Math.max(0, r*r - dy*dy)));
            g.fill(x + cut, y + row, x + w - cut, y + row + 1, color);
        }
    }
    public static void outline(GuiGraphics g,int x,int y,int w,int h,int color,boolean round) {
        // The side strips skip the top and bottom rows so translucent corner pixels are not drawn
        // twice.
        if (!round){g.fill(x,y,x+w,y+1,color);g.fill(x,y+h-1,x+w,y+h,color);g.fill(x,y+1,x+1,y+h-1,color);g.fill(x+w-1,y+1,x+w,y+h-1,color);return;}
        int r=Math.min(h/2,w/2);
        // The rounded form uses the same per-row inset as pill and fills the whole span only on
        // the first and last rows.
        for(int row=0;row<h;row++){double dy=row+.5-h/2.0;int cut=(int)Math.ceil(r-Math.sqrt(Math.max(0,r*r-dy*dy)));if(row==0||row==h-1)g.fill(x+cut,y+row,x+w-cut,y+row+1,color);else{g.fill(x+cut,y+row,x+cut+1,y+row+1,color);g.fill(x+w-cut-1,y+row,x+w-cut,y+row+1,color);}}
    }
    public static void panel(GuiGraphics g, int x,int y,int w,int h) {
        applyTheme();
        // Shadow strips sit on the right and bottom edges, offset by 2 to 3 px.
        if (UiConfig.value(UiConfig.SHADOWS)) { g.fill(x+w,y+3,x+w+2,y+h+2,0x35000000);g.fill(x+2,y+h,x+w,y+h+2,0x35000000); }
        surface(g,x,y,w,h,glass(UiConfig.theme().background));
        outline(g,x,y,w,h,UiConfig.alpha(UiConfig.theme().muted,35),false);
        g.fillGradient(x+1,y+1,x+w-1,y+Math.min(h-1,28), UiConfig.alpha(UiConfig.theme().raised,30), UiConfig.alpha(UiConfig.theme().background,0));
        // A short accent line along the top edge ends at most 48 px from x.
        g.fill(x+8,y,x+Math.min(w-8,48),y+1,UiConfig.alpha(CYAN,85));
        ClassicMotion.frame(g,x,y,w,h);
    }
    public static void card(GuiGraphics g, int x,int y,int w,int h) {
        surface(g,x,y,w,h,glass(blend(UiConfig.theme().background,UiConfig.theme().raised,72)));
        outline(g,x,y,w,h,UiConfig.alpha(UiConfig.theme().muted,20),false);
    }
    public static void row(GuiGraphics g,int x,int y,int w,int h,boolean selected,boolean hover) {
        // Selected beats hover, giving mix amounts of 85, 65 or 30.
        int base=blend(UiConfig.theme().background,UiConfig.theme().raised,selected?85:hover?65:30);
        surface(g,x,y,w,h,glass(selected?blend(base,CYAN,10):base));
        g.fill(x+4,y+h-1,x+w-4,y+h,UiConfig.alpha(selected?CYAN:UiConfig.theme().muted,selected?45:15));
        if(selected) g.fill(x,y+4,x+2,y+h-4,UiConfig.alpha(CYAN,90));
    }
    public static void meter(GuiGraphics g,int x,int y,int w,double value,double max,int color){
        g.fill(x,y,x+w,y+4,0xFF0B1420);
        // Non-finite input or a max of zero or less gives an empty bar; value 30, max 40 and w 50
        // give 0.75, and 37.5 rounds to 38 px.
        double fraction=Double.isFinite(value)&&Double.isFinite(max)&&max>0?Math.max(0,Math.min(1,value/max)):0;
        int fill=(int)Math.round(w*fraction);
        g.fill(x,y,x+fill,y+4,0xFF000000|color);
        g.fill(x,y,x+fill,y+1,0x60FFFFFF);
    }
    /**
     * trimPrepared takes text as given while trim runs it through LocalizedText first; both keep
     * room for the ellipsis, and a width below its size leaves only the ellipsis.
     */
    public static String trimPrepared(Font f,String s,int w){return f.width(s)<=w?s:f.plainSubstrByWidth(s,Math.max(0,w-f.width("…")))+"…";}
    public static String trim(Font f,String s,int w){s=LocalizedText.text(s);return f.width(s)<=w?s:f.plainSubstrByWidth(s,Math.max(0,w-f.width("…")))+"…";}
}
