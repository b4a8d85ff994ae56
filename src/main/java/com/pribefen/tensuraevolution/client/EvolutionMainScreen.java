/*
 * Main hub menu: lays out a player panel with six navigation buttons that open other screens, a
 * sound toggle and a resume button, and keeps the shown player data fresh. init() works out the
 * panel geometry from a MenuFrame and stores it in fields that render() reads, so render depends
 * on init having run first. init asks the server for status, player overview and shop data, and
 * tick() then asks again for status and overview on a countdown. render draws the player name,
 * skill points and level cards, and an optional profile card with a live character preview and
 * HP/MP meters.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.LocalizedText;
import com.pribefen.tensuraevolution.core.MenuFrame;
import com.pribefen.tensuraevolution.core.PlayerOverviewState;
import com.pribefen.tensuraevolution.core.ShopMode;
import com.pribefen.tensuraevolution.core.ShopState;
import com.pribefen.tensuraevolution.core.StatusState;
import com.pribefen.tensuraevolution.core.UiText;
import com.pribefen.tensuraevolution.network.PlayerOverviewNetwork;
import com.pribefen.tensuraevolution.network.ShopNetwork;
import com.pribefen.tensuraevolution.network.StatusNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;

public final class EvolutionMainScreen extends ModernScreen {
    private final Screen parent;
    private MenuFrame frame;
    private int syncCooldown;
    private int bx, by, bw, bh, profileWidth;

    public EvolutionMainScreen() {
        this(null);
    }

    public EvolutionMainScreen(Screen parent) {
        super(LocalizedText.component("Tensura RPG System"));
        this.parent = parent;
    }

    @Override
    public void onClose() {
        // Returns to the screen this one was opened from; without a parent, it falls back to the
        // default close.
        if (parent != null) minecraft.setScreen(parent);
        else super.onClose();
    }

    @Override
    protected void init() {
        frame = MenuFrame.of(width, height, 960, 380);
        bx = frame.bodyX(); by = frame.y(); bw = frame.bodyWidth(); bh = frame.height();
        // The profile column only appears on a body at least 530 wide and 220 tall, for example
        // bw=600 gives min(210, 200) = 200; otherwise it is 0, and the buttons take the full
        // width.
        profileWidth = bw >= 530 && bh >= 220 ? Math.min(210, bw / 3) : 0;
        MenuNavigation.add(this, frame, 0, widget -> addRenderableWidget(widget));
        addRenderableWidget(new ModernButton(bx + bw - 78, by + 8, 68, 18,
                UiSounds.enabled() ? "SFX: ON" : "SFX: OFF", btn -> {
            UiSounds.toggle();
            btn.setMessage(LocalizedText.component(UiSounds.enabled() ? "SFX: ON" : "SFX: OFF"));
        }).selected(UiSounds::enabled));
        String[] labels = {ShopMode.enabled() ? "Loja de skills" : "Aprender habilidades", "Atributos RPG", "Equipar skills", "Comunidade", "Menu Tensura", "Invent\u00e1rio"};
        String[] notes = {ShopMode.enabled() ? "Comprar e explorar habilidades" : "Requisitos e custos originais do Tensura", "Planejar a evolu\u00e7\u00e3o do personagem", "Organizar as barras de habilidades", "Guildas, amigos e solicita\u00e7\u00f5es", "Ra\u00e7a, evolu\u00e7\u00e3o e op\u00e7\u00f5es nativas", "Itens e equipamentos"};
        // Buttons start to the right of the profile column plus a 10 px gap and split the rest
        // into two columns 8 px apart; with bw=600 and profileWidth=200, available is 366 and cw
        // is 179.
        int cx = bx + 12 + (profileWidth > 0 ? profileWidth + 10 : 0);
        int available = bx + bw - 12 - cx;
        int cw = (available - 8) / 2;
        // On tall panels the buttons start below the two stat cards that render draws at by+61
        // with height 38; the same 240 threshold decides in render whether those cards are drawn.
        int top = by + (bh >= 240 ? 111 : 65);
        // The height left above the bottom strip is shared by three button rows and clamped to
        // 22..60; bh=300 with top at by+111 gives (300-42-111)/3 = 49, so buttons are 43 tall and
        // show subtitles.
        int step = Math.max(22, Math.min(60, (by + bh - 42 - top) / 3));
        int buttonH = Math.max(18, step - 6);
        for (int i = 0; i < labels.length; i++) {
            // The loop index is copied into an effectively final local so the click lambda can
            // capture it.
            int action = i;
            // i%2 picks the column and i/2 the row, so the six labels fill three rows of two.
            ModernButton button = new ModernButton(cx + (i % 2) * (cw + 8), top + (i / 2) * step, cw, buttonH, labels[i],
                    btn -> minecraft.setScreen(switch (action) {
                        case 0 -> ShopModeClient.learning(this);
                        case 1 -> new StatusScreen(this);
                        case 2 -> new SkillCategoryPickerScreen(this);
                        case 3 -> new SocialScreen(this);
                        case 4 -> MenuCompatibility.nativeScreen(this, () -> new NativeTensuraMenuScreen(this));
                        default -> new InventoryScreen(minecraft.player);
                    }));
            // The glyph array is indexed by the same i, so its order has to stay aligned with
            // labels and notes.
            button.glyph(new UiGlyph[]{UiGlyph.SHOP, UiGlyph.STATS, UiGlyph.EQUIP,
                    UiGlyph.PEOPLE, UiGlyph.NATIVE, UiGlyph.BAG}[i]);
            if (buttonH >= 36) button.subtitle(notes[i]);
            if (i == 0) button.featured(true);
            button.setTooltip(Tooltip.create(LocalizedText.component(notes[i])));
            addRenderableWidget(button);
        }
        addRenderableWidget(new ModernButton(bx + bw - 96, by + bh - 29, 84, 20, "Retomar", btn -> onClose()));
        // Initial sync of all three data sets; the shop is only requested here, not in tick().
        StatusNetwork.request();
        PlayerOverviewNetwork.request();
        ShopNetwork.requestSync();
        // The countdown is post-decremented in tick(), so a repeat request fires on the 41st tick
        // after it is set to 40.
        syncCooldown = 40;
    }

    @Override
    public void tick() {
        if (syncCooldown-- <= 0) {
            StatusNetwork.request();
            PlayerOverviewNetwork.request();
            syncCooldown = 40;
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        // cx and available are recomputed below with the same formula as init and must stay
        // consistent with it.
        this.renderBackground(g, mx, my, partial);
        MenuNavigation.render(g, font, frame);
        ModernUI.panel(g, bx, by, bw, bh);
        LocalizedDraw.drawString(g, font, "PAINEL DO JOGADOR", bx + 12, by + 12, ModernUI.CYAN, false);
        LocalPlayer player = minecraft.player;
        // A snapshot is null when there is no player or no sync has arrived yet, which shows the
        // "Sincronizando..." placeholders.
        StatusState.Snapshot status = player == null ? null : StatusState.client(player.getUUID());
        ShopState.Snapshot shop = player == null ? null : ShopState.client(player.getUUID());
        int cx = bx + 12 + (profileWidth > 0 ? profileWidth + 10 : 0), available = bx + bw - 12 - cx;
        LocalizedDraw.drawPreparedString(g, font, ModernUI.trim(font, player == null ? "Bem-vindo" : LocalizedText.data(player.getName().getString()), available), cx, by + 43, ModernUI.TEXT, false);
        if (bh >= 240) {
            int tile = (available - 8) / 2;
            ModernUI.card(g, cx, by + 61, tile, 38);
            ModernUI.card(g, cx + tile + 8, by + 61, available - tile - 8, 38);
            LocalizedDraw.drawString(g, font, "PONTOS DE SKILL", cx + 8, by + 67, ModernUI.MUTED, false);
            LocalizedDraw.drawString(g, font, shop == null ? "Sincronizando..." : shop.points() + " SP", cx + 8, by + 82, ModernUI.ORANGE, false);
            LocalizedDraw.drawString(g, font, "EVOLU\u00c7\u00c3O RPG", cx + tile + 16, by + 67, ModernUI.MUTED, false);
            LocalizedDraw.drawString(g, font, status == null ? "Sincronizando..." : "N\u00edvel " + status.milestones(), cx + tile + 16, by + 82, ModernUI.CYAN, false);
        }
        if (profileWidth > 0 && player != null) {
            // The profile card runs from the name line down to 45 px above the panel bottom; the
            // last 65 px of the card hold the HP/MP text and meters.
            int px = bx + 12, py = by + 43, ph = bh - 88;
            ModernUI.card(g, px, py, profileWidth, ph);
            int bottom = py + ph - 65;
            if (UiConfig.value(UiConfig.CHARACTER))
                InventoryScreen.renderEntityInInventoryFollowsMouse(g, px + 4, py + 4, px + profileWidth - 4, bottom - 5,
                        Math.min(58, Math.max(25, (bottom - py) / 3)), 0.0625F, mx, my, player);
            PlayerOverviewState.Snapshot overview = PlayerOverviewState.client(player.getUUID());
            // Without an overview snapshot, HP falls back to the local player's own health and MP
            // shows as 0 of 0.
            double hp = overview == null ? player.getHealth() : overview.hp(), maxHp = overview == null ? player.getMaxHealth() : overview.maxHp();
            double mp = overview == null ? 0 : overview.mp(), maxMp = overview == null ? 0 : overview.maxMp();
            LocalizedDraw.drawString(g, font, "HP " + Math.round(hp) + " / " + Math.round(maxHp), px + 10, bottom, ModernUI.TEXT, false);
            ModernUI.meter(g, px + 10, bottom + 12, profileWidth - 20, hp, maxHp, 0x77D6AC);
            g.drawString(font, ModernUI.trimPrepared(font, overview == null ? UiText.text("ui.sync") : "MP " + (long) mp + " / " + (long) maxMp, profileWidth - 20), px + 10, bottom + 23, ModernUI.TEXT, false);
            ModernUI.meter(g, px + 10, bottom + 35, profileWidth - 20, mp, maxMp, ModernUI.CYAN);
            LocalizedDraw.drawString(g, font, "PERSONAGEM", px + 10, bottom + 48, ModernUI.MUTED, false);
        }
        if (bw >= 430) {
            // The hint is trimmed to bw-126, so it ends 18 px before the resume button at
            // bx+bw-96.
            g.drawString(font, ModernUI.trimPrepared(font,
                    UiText.text("ui.status.shortcut", TensuraEvolutionClient.statusKeyLabel()),
                    bw - 126), bx + 12, by + bh - 24, ModernUI.MUTED, false);
        }
        // Widgets are drawn last, on top of the panel and text.
        super.render(g, mx, my, partial);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this menu is open.
        return false;
    }
}
