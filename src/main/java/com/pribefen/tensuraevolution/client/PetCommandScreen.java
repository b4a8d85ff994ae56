/*
 * Drives one subordinate mob, found by entity id and UUID, through seven order buttons and a role
 * button, reading its state from the client MobStatusState snapshot that MobStatusNetwork requests
 * refresh. A send stores a transaction number in pending and blocks further sends until tick sees
 * the snapshot echo that number or more than 100 ticks pass. While idle, tick re-polls status
 * every 40 ticks and rebuilds labels, checkmarks and enabled states from the snapshot. Closing
 * returns to the parent screen.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.CompanionRole;
import com.pribefen.tensuraevolution.core.LocalizedText;
import com.pribefen.tensuraevolution.core.MobStatusState;
import com.pribefen.tensuraevolution.core.PetOrders;
import com.pribefen.tensuraevolution.core.UiText;
import com.pribefen.tensuraevolution.network.MobStatusNetwork;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;

public final class PetCommandScreen extends ModernScreen {
    private final Screen parent;
    private final int entity;
    private final UUID uuid;
    /**
     * Button index matches the PetOrders.LABELS index and is the command id sent.
     */
    private final Button[] buttons = new Button[7];
    /**
     * pending is -1 when no command awaits a reply; age counts ticks spent waiting and cooldown
     * counts down to the next status poll.
     */
    private int x, y, w, h, pending = -1, age, cooldown;
    private String notice = "";
    private Button role;

    public PetCommandScreen(Screen parent, int entity, UUID uuid) {
        super(LocalizedText.component("Comandos do subordinado"));
        this.parent = parent;
        this.entity = entity;
        this.uuid = uuid;
    }

    @Override
    protected void init() {
        w = Math.min(420, width - 12);
        h = Math.min(230, height - 12);
        x = (width - w) / 2;
        y = (height - h) / 2;
        // Three columns with 8-pixel outer margins and two 6-pixel gaps, hence w minus 28.
        int bw = (w - 28) / 3;
        for (int i = 0; i < 7; i++) {
            int id = i;
            // The first three buttons form row 0 and the rest fill rows of three: button 3 is row
            // 1, column 0 and button 6 is row 2, column 0.
            int col = i < 3 ? i : (i - 3) % 3;
            int row = i < 3 ? 0 : 1 + (i - 3) / 3;
            buttons[i] = addRenderableWidget(ModernButton.build(LocalizedText.component(PetOrders.LABELS[i]),
                    b -> send(id), x + 8 + col * (bw + 6), y + 53 + row * Math.max(22, Math.min(30, (h - 100) / 3)), bw, 20));
            buttons[i].setTooltip(Tooltip.create(LocalizedText.component(PetOrders.LABELS[i])));
            ((ModernButton) buttons[i]).selected(() -> {
                // Evaluated when the selection is queried, so the highlight follows the latest
                // snapshot.
                MobStatusState.Snapshot state = MobStatusState.client(uuid);
                return state != null && PetOrders.selected(id, state.order(), state.behavior());
            }).sound(UiSounds.Cue.CONFIRM);
        }
        addRenderableWidget(ModernButton.build(LocalizedText.component("Voltar"), b -> onClose(), x + w - 88, y + h - 29, 80, 20));
        // Shows the balanced role until the first tick replaces it with the snapshot's role.
        role = addRenderableWidget(new ModernButton(x + 8, y + h - 29, w - 104, 20,
                UiText.tr("ui.pet.role", UiText.tr("ui.pet.role.balanced")), b -> changeRole()));
        MobStatusNetwork.request(entity, uuid);
        // Delays the next poll, because a request was just sent.
        cooldown = 40;
    }

    private void send(int command) {
        MobStatusState.Snapshot s = MobStatusState.client(uuid);
        // Requires a valid snapshot owned by and controllable for this player, and no command
        // already waiting.
        if (s == null || !s.valid() || !s.owned() || !s.controllable() || pending >= 0) return;
        pending = MobStatusState.nextTransaction();
        age = 0;
        notice = "Enviando comando...";
        MobStatusNetwork.command(entity, uuid, command, pending);
    }



    private void changeRole() {
        MobStatusState.Snapshot s = MobStatusState.client(uuid);
        if (s == null || !s.valid() || !s.owned() || !s.controllable() || pending >= 0) return;
        pending = MobStatusState.nextTransaction();
        age = 0;
        notice = "Enviando comando...";
        // Asks for the role after the current one, so repeated presses step through the roles.
        MobStatusNetwork.role(entity, uuid, s.role().next(), pending);
    }
    @Override
    public void tick() {
        MobStatusState.Snapshot s = MobStatusState.client(uuid);
        // A snapshot carrying the pending number means the server handled this command; its notice
        // replaces the sending message.
        if (s != null && s.transaction() == pending && pending >= 0) {
            pending = -1;
            notice = s.notice();
        }
        // age rises only while waiting, so the timeout fires on the 101st tick without a reply.
        if (pending >= 0 && ++age > 100) {
            pending = -1;
            notice = "Sem confirmação. Atualizando...";
            cooldown = 0; // Refresh state even when no reply arrived.
        }
        // With the post-decrement, a cooldown of 40 polls on the 41st idle tick; after a timeout,
        // cooldown 0 makes the poll happen in that same tick.
        if (pending < 0 && cooldown-- <= 0) {
            MobStatusNetwork.request(entity, uuid);
            cooldown = 40;
        }
        var current = s == null ? CompanionRole.BALANCED : s.role();
        role.active = s != null && s.valid() && s.owned() && s.controllable() && pending < 0;
        role.setMessage(UiText.tr("ui.pet.role", UiText.tr("ui.pet.role." + current.id())));
        role.setTooltip(Tooltip.create(UiText.tr("ui.pet.role." + current.id() + ".tooltip")));
        for (int i = 0; i < buttons.length; i++) {
            boolean selected = s != null && PetOrders.selected(i, s.order(), s.behavior());
            buttons[i].setMessage(LocalizedText.component((selected ? "✓ " : "") + PetOrders.LABELS[i]));
            // The current order is disabled, so it cannot be sent again.
            buttons[i].active = s != null && s.valid() && s.owned() && s.controllable() && pending < 0 && !selected;
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        renderBackground(g, mx, my, partial);
        ModernUI.panel(g, x, y, w, h);
        MobStatusState.Snapshot s = MobStatusState.client(uuid);
        text(g, s == null ? "Sincronizando..." : LocalizedText.data(s.name()), 10, 0xFFFFFF);
        text(g, "Movimento: seguindo, sentado/parado ou vagando", 32, 0xACC7DC);
        // The two hint lines only fit when the panel is at least 224 pixels tall.
        if (h >= 224) text(g, "Vagando mantém a rotina: villagers trabalham normalmente.", 147, 0xA7B0BC);
        if (h >= 224) text(g, "Sentado mantém no lugar; a pose depende do tipo de mob.", 162, 0xA7B0BC);
        // Notices starting with ui.pet.role. are translation keys; others are shown as they are.
        String shown = notice.startsWith("ui.pet.role.") ? UiText.text(notice) : notice;
        // A local notice wins, then an invalid snapshot's own notice, then the default hint.
        text(g, !shown.isEmpty() ? shown : s != null && !s.valid() ? s.notice()
                   : "Comandos disponíveis apenas para o dono, a até 80 blocos.", h - 43, 0xFFD080);
        super.render(g, mx, my, partial);
    }

    private void text(GuiGraphics g, String text, int offset, int color) {
        // Each line is cut to the panel width minus 20 pixels.
        LocalizedDraw.drawPreparedString(g, font, font.plainSubstrByWidth(LocalizedText.text(text), w - 20),
                x + 10, y + offset, color);
    }

    @Override public void onClose() { minecraft.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
}
