/*
 * Draws a compact party panel at the top right, with HP, SHP and MP bars for each member. tick
 * asks the server for a fresh view every 20 ticks when the channel exists. receive stores the
 * member list and records the tick it arrived on. render draws that list only while it is at most
 * 60 ticks old, rotating through pages of members. Losing the player or connection, or switching
 * the HUD option off, clears all state.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.UiText;
import com.pribefen.tensuraevolution.network.GuildHudNetwork;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Compact vital display for party members. */
public final class GuildHud {
    private static List<GuildHudNetwork.Member> rows = List.of();
    /**
     * received starts at -100 so the panel stays hidden until the first view arrives; next is the
     * tick of the next request.
     */
    private static int ticks, received = -100, next;
    private GuildHud() {}

    static void clear() { rows = List.of(); ticks = 0; next = 0; received = -100; }
    public static void receive(GuildHudNetwork.View view) { rows = view.members(); received = ticks; }

    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.getConnection() == null || !UiConfig.value(UiConfig.GUILD_HUD)) { clear(); return; }
        // next is 0 after clear, so the first tick after joining sends a request at once.
        if (++ticks >= next) {
            next = ticks + 20;
            // Requests are sent only when the connection has the request channel registered.
            if (NetworkRegistry.hasChannel(mc.getConnection(), GuildHudNetwork.Request.ID.id()))
                PacketDistributor.sendToServer(new GuildHudNetwork.Request());
        }
    }

    static void render(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Data older than 60 ticks, about three missed replies at one request per 20 ticks, hides
        // the panel.
        if (rows.isEmpty() || mc.player == null || mc.screen != null || mc.options.hideGui
                || ticks - received > 60 || !UiConfig.value(UiConfig.GUILD_HUD)) return;
        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.font;
        // The panel is at most 126 px wide and a third of the screen wide, placed 5 px from the
        // right edge.
        int w = Math.min(126, g.guiWidth() / 3), x = g.guiWidth() - w - 5, y = 18;
        // Each member row takes 37 px and 70 px are held back; a 240 px tall screen gives 170 / 37
        // = 4 rows, kept between 1 and 5.
        int rowsPerPage = Math.max(1, Math.min(5, (g.guiHeight() - 70) / 37));
        // Ceiling division; rows is non-empty here, so pages is at least 1 and the modulo below
        // never divides by zero.
        int pages = (rows.size() + rowsPerPage - 1) / rowsPerPage;
        // The shown page advances every 140 ticks and wraps back to the first.
        int page = (ticks / 140) % pages, end = Math.min(rows.size(), (page + 1) * rowsPerPage);
        String title = UiText.text("ui.party.title") + (pages > 1 ? "  " + (page + 1) + "/" + pages : "");
        g.fill(x, y, x + w, y + 13, 0xDB13202C);
        g.drawString(font, title, x + 4, y + 2, UiConfig.accent(), false); y += 14;
        for (int i = page * rowsPerPage; i < end; i++) {
            GuildHudNetwork.Member m = rows.get(i);
            g.fill(x, y, x + w, y + 35, 0xCB101A24);
            String level = UiText.text("ui.party.level", m.level());
            // The name is cut to leave room for the level text plus 12 px of padding.
            g.drawString(font, font.plainSubstrByWidth(m.name(), Math.max(0, w - font.width(level) - 12)),
                    x + 4, y + 2, 0xFFFFFF, false);
            g.drawString(font, level, x + w - 4 - font.width(level), y + 2, 0xC1D2DC, false);
            meter(g, x + 4, y + 12, w - 8, "HP", m.hp(), m.maxHp(), 0x79D6AC);
            meter(g, x + 4, y + 20, w - 8, "SHP", m.shp(), m.maxShp(), 0xDDA6FF);
            meter(g, x + 4, y + 28, w - 8, "MP", m.mp(), m.maxMp(), 0x66CDE8);
            y += 37;
        }
    }

    private static void meter(GuiGraphics g, int x, int y, int w, String label, double value, double max, int color) {
        g.fill(x, y, x + w, y + 6, 0xEB28313B);
        // A max of zero or less draws an empty bar; other values are clamped so the fill stays
        // within the bar.
        double fraction = max > 0 ? Math.clamp(value / max, 0.0D, 1.0D) : 0.0D;
        g.fill(x, y, x + (int) Math.round(w * fraction), y + 6,
                UiConfig.alpha(ModernUI.blend(color, 0, 48), 100));
        PoseStack pose = g.pose(); pose.pushPose();
        // The label is drawn at three-quarter scale inside the 6 px bar.
        pose.translate(x + 2, y, 0.0F); pose.scale(0.75F, 0.75F, 1.0F);
        String text = label + "  " + ProfilePresentation.shortNumber(value) + "/" + ProfilePresentation.shortNumber(max);
        g.drawString(Minecraft.getInstance().font, text, 0, 0, 0xFFFFFF, true);
        pose.popPose();
    }
}
