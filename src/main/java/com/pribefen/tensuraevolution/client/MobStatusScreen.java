/*
 * Shows one mob's status and lets its owner plan how to spend free stat points before sending the
 * plan to the server. The plus and minus buttons edit the local plan array, clamped by free points
 * and overflow limits. submit sends a copy of the plan with the snapshot revision and a new
 * transaction id. tick clears the plan when a snapshot echoes that transaction, when the revision
 * changes, or after a 100-tick timeout, and it polls for a fresh snapshot while nothing is
 * pending. render draws the header lines, one row per stat and the hover tooltips from the same
 * client snapshot, looked up by UUID.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.DexterityMovement;
import com.pribefen.tensuraevolution.core.LocalizedText;
import com.pribefen.tensuraevolution.core.MenuFrame;
import com.pribefen.tensuraevolution.core.MobShopState;
import com.pribefen.tensuraevolution.core.MobStatusRules;
import com.pribefen.tensuraevolution.core.MobStatusState;
import com.pribefen.tensuraevolution.core.ShopMode;
import com.pribefen.tensuraevolution.core.StatusConfig;
import com.pribefen.tensuraevolution.core.StatusLayout;
import com.pribefen.tensuraevolution.core.StatusRules;
import com.pribefen.tensuraevolution.core.StatusSystem;
import com.pribefen.tensuraevolution.core.UiText;
import com.pribefen.tensuraevolution.network.MobStatusNetwork;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

public final class MobStatusScreen extends ModernScreen {
    /**
     * Numeric entity id used for network requests, for the horse check in description and by the
     * screens opened from here.
     */
    private final int entity;
    /**
     * Key for the client-side snapshot in MobStatusState and also sent in every request.
     */
    private final UUID uuid;
    /**
     * Points queued per stat but not yet sent, indexed in StatusRules.Stat order; it is added to
     * the allocated values for display and descriptions.
     */
    private final int[] plan = new int[StatusRules.COUNT];
    private final Button[] plus = new Button[StatusRules.COUNT];
    private final Button[] minus = new Button[StatusRules.COUNT];
    private StatusLayout grid;
    private Button apply;
    private Button clear;
    private Button commands;
    private Button shop;
    private Button abilities;
    private int x;
    private int y;
    private int w;
    private int h;
    private int row;
    /**
     * Amount one plus or minus press moves; the step button cycles it 1, 5, 10 and back to 1.
     */
    private int step = 1;
    /**
     * Ticks left until the next snapshot request; request resets it to 40, and tick checks before
     * decrementing, so polling happens about every 41 ticks.
     */
    private int cooldown;
    /**
     * Transaction id of the allocation awaiting the server, or -1 for none; while set, editing,
     * submitting and navigation are all refused.
     */
    private int pending = -1;
    /**
     * Ticks since the last submit; once it passes 100 the screen gives up waiting and asks for a
     * fresh snapshot.
     */
    private int pendingTicks;
    /**
     * Last snapshot revision seen; whenever the snapshot's revision differs, the plan is discarded
     * because it was built on older allocations.
     */
    private long revision = -1;
    /**
     * Local message that, when non-empty, takes precedence over the snapshot's own notice in the
     * footer.
     */
    private String notice = "";

    public MobStatusScreen(int entity, UUID uuid) {
        super(LocalizedText.component("Status do mob"));
        this.entity = entity;
        this.uuid = uuid;
    }

    @Override
    protected void init() {
        // Layout comes from a 680 by 360 frame fitted to the window, and every row and button
        // position below is derived from it.
        grid = MenuFrame.of(width, height, 680, 360).status();
        w = grid.width();
        h = grid.height();
        x = grid.x();
        y = grid.y();
        row = grid.cellHeight();
        for (int i = 0; i < StatusRules.COUNT; i++) {
            // Copy of the loop variable so each lambda captures its own stat index.
            int index = i;
            // The minus and plus buttons sit 52 and 27 px from the cell's right edge, 22 px wide,
            // and their height is capped at 18 or row minus 4 for short rows.
            minus[i] = addRenderableWidget(ModernButton.build(
                    LocalizedText.component("−"), b -> change(index, -step),
                    grid.cellX(i) + grid.cellWidth() - 52, rowY(i) + 2, 22,
                    Math.min(18, row - 4)));
            plus[i] = addRenderableWidget(ModernButton.build(
                    LocalizedText.component("+"), b -> change(index, step),
                    grid.cellX(i) + grid.cellWidth() - 27, rowY(i) + 2, 22,
                    Math.min(18, row - 4)));
        }
        int bottom = y + h - 30;
        // Four equal buttons with 4 px gaps and 8 px side margins, since 8 + 4·bw + 12 + 8 equals
        // w; for example w = 680 gives bw = 163.
        int bw = (w - 28) / 4;
        apply = addRenderableWidget(ModernButton.build(
                LocalizedText.component("Confirmar"), b -> submit(), x + 8, bottom, bw, 20));
        clear = addRenderableWidget(ModernButton.build(
                LocalizedText.component("Limpar plano"), b -> Arrays.fill(plan, 0), x + 12 + bw, bottom, bw, 20));
        addRenderableWidget(ModernButton.build(LocalizedText.component("Passo: 1"), b -> {
            // The label is updated together with step so it always shows the current value.
            step = step == 1 ? 5 : step == 5 ? 10 : 1;
            b.setMessage(LocalizedText.component("Passo: " + step));
        }, x + 16 + 2 * bw, bottom, bw, 20));
        addRenderableWidget(ModernButton.build(LocalizedText.component("Fechar"), b -> onClose(),
                x + 20 + 3 * bw, bottom, bw, 20));
        // Navigation strip is at most 300 px wide, right-aligned 10 px from the panel edge, and
        // split into three buttons with 4 px gaps; for w = 680 each is 97 px.
        int navWidth = Math.min(300, w - 20);
        int navButtonWidth = (navWidth - 8) / 3;
        int navX = x + w - navWidth - 10;
        shop = addRenderableWidget(new ModernButton(navX, y + 52, navButtonWidth, 20, "Loja de skills", b -> openSkills(false)));
        abilities = addRenderableWidget(new ModernButton(navX + navButtonWidth + 4, y + 52, navButtonWidth, 20,
                "Skills / IA", b -> openSkills(true)));
        abilities.setTooltip(Tooltip.create(LocalizedText.component("Ver habilidades aprendidas e ajustar o uso automático. Mobs usam IA; não equipam slots de jogador.")));
        commands = addRenderableWidget(new ModernButton(navX + 2 * (navButtonWidth + 4), y + 52, navButtonWidth, 20,
                "Comandos", b -> minecraft.setScreen(new PetCommandScreen(this, entity, uuid))));
        ((ModernButton) apply).featured(true).sound(UiSounds.Cue.CONFIRM);
        // init also runs again on resize, so each run asks for a fresh snapshot and restarts the
        // poll countdown.
        request();
    }

    /**
     * Uses the same ownership and no-pending guard as editing; the shop state is cleared first so
     * the new screen does not show data left from another mob, and this screen is passed along as
     * the parent.
     */
    private void openSkills(boolean learnedOnly) {
        var s = state();
        if (s == null || !s.valid() || !s.owned() || pending >= 0) {
            return;
        }
        MobShopState.clear();
        minecraft.setScreen(new MobSkillShopScreen(this, entity, uuid, learnedOnly));
    }

    private void request() {
        MobStatusNetwork.request(entity, uuid);
        cooldown = 40;
    }

    private int rowY(int i) {
        return grid.cellY(i);
    }

    private MobStatusState.Snapshot state() {
        return MobStatusState.client(uuid);
    }

    private long spent() {
        long total = 0;
        for (int v : plan) {
            total += v;
        }
        return total;
    }

    /**
     * Applies a plus or minus press to the plan; stats the mob does not support are refused.
     */
    private void change(int i, int amount) {
        var s = state();
        if (s == null || !s.valid() || !s.owned() || pending >= 0) {
            return;
        }
        if (!MobStatusRules.supports(s.supported(), i)) {
            return;
        }
        if (amount > 0) {
            // A positive amount is clamped to the free points (points minus spent), to what keeps
            // plan[i] within int and allocated plus plan within long, and never below zero; with
            // 10 points, 7 spent and step 5, only 3 are added.
            amount = (int) Math.max(0,
                    Math.min(amount, Math.min(Integer.MAX_VALUE - plan[i],
                    Math.min(s.points() - spent(), Long.MAX_VALUE - s.allocated()[i] - plan[i]))));
        } else {
            // A negative amount can remove at most what is planned; with plan 3 and step 5 it
            // becomes -3.
            amount = -Math.min(-amount, plan[i]);
        }
        plan[i] += amount;
        // Any edit drops the local notice so an old server message does not linger over a changed
        // plan.
        notice = "";
    }

    private void submit() {
        var s = state();
        if (s == null || !s.valid() || !s.owned() || pending >= 0 || spent() == 0) {
            return;
        }
        // The plan stays visible until tick sees the server answer this transaction; the revision
        // lets the server tell that the plan was made against the allocations the client saw.
        pending = MobStatusState.nextTransaction();
        pendingTicks = 0;
        MobStatusNetwork.allocate(entity, uuid, s.revision(), pending, plan.clone());
        notice = "Confirmando no servidor...";
    }

    @Override
    public void tick() {
        var s = state();
        if (s != null) {
            // The server's snapshot echoed this transaction, so the plan has been applied and its
            // notice is shown.
            if (pending >= 0 && s.transaction() == pending) {
                pending = -1;
                Arrays.fill(plan, 0);
                notice = s.notice();
            }
            if (revision != s.revision()) {
                revision = s.revision();
                Arrays.fill(plan, 0);
            }
            // Losing ownership or validity discards any plan, since it can no longer be submitted.
            if (!s.valid() || !s.owned()) {
                Arrays.fill(plan, 0);
            }
        }
        // Gives up after 100 ticks without an answer, clears the plan and requests a fresh
        // balance.
        if (pending >= 0 && ++pendingTicks > 100) {
            pending = -1;
            Arrays.fill(plan, 0);
            notice = "Atualizando saldo do servidor...";
            request();
        }
        // Polling is paused while a transaction is pending; the countdown keeps falling, so a
        // request is sent on the first tick after pending clears.
        if (cooldown-- <= 0 && pending < 0) {
            request();
        }
        for (int i = 0; i < StatusRules.COUNT; i++) {
            boolean allowed = s != null && s.valid() && s.owned() && pending < 0
                    && MobStatusRules.supports(s.supported(), i);
            minus[i].active = allowed && plan[i] > 0;
            // allowed is false when s is null, so the short-circuit keeps s from being
            // dereferenced here.
            plus[i].active = allowed && spent() < s.points()
                    && s.allocated()[i] < Long.MAX_VALUE - plan[i]
                    && plan[i] < Integer.MAX_VALUE;
        }
        apply.active = s != null && s.valid() && s.owned() && pending < 0 && spent() > 0 && spent() <= s.points();
        shop.active = s != null && s.valid() && s.owned() && pending < 0;
        // abilities copies the conditions before shop alone also requires the shop mode to be
        // enabled, so this order matters.
        abilities.active = shop.active;
        shop.active &= ShopMode.enabled();
        commands.active = s != null && s.valid() && s.owned() && s.controllable() && pending < 0;
        clear.active = pending < 0 && spent() > 0;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        renderBackground(g, mx, my, partial);
        ModernUI.panel(g, x, y, w, h);
        var s = state();
        // Shows a syncing title until the first snapshot exists, and the level only for valid
        // targets.
        LocalizedDraw.drawPreparedString(g, font, fit(s == null ? "Status do mob | Sincronizando..."
                : LocalizedText.data(s.name()) + (s.valid() ? " | Nível " + s.level() : ""), w - 20),
                x + 10, y + 8, 0xffffff);
        if (s != null) {
            LocalizedDraw.drawPreparedString(g, font, fit("HP " + number(s.health()) + "/" + number(s.maxHealth()) + " | "
                    + (s.owned() ? "Seu pet | Pontos: " + s.points() + " (plano: " + spent() + ")"
                    : s.valid() ? "Inspeção | Atributos automáticos" : "Atributos indisponíveis"), w - 20),
                    x + 10, y + 31, 0xffda80);
            LocalizedDraw.drawPreparedString(g, font, fit("XP: " + number(s.xp()) + "/" + number(s.nextXp())
                    + " | Níveis conquistados: " + s.earned(), w - 20), x + 10, y + 44, 0xacc7dc);
            // The extra hint line appears only on wide panels, and its width leaves room for the
            // navigation buttons on the right.
            if (w >= 540) {
                LocalizedDraw.drawPreparedString(g, font, fit(s.owned()
                        ? "+" + s.perLevel() + " pontos por nível | Lutas do pet e do dono"
                        : s.valid() ? "Domesticar preserva os atributos; novos pontos ficam livres."
                        : "Este alvo não participa da progressão de atributos.", w - Math.min(300, w - 20) - 30),
                        x + 10, y + 58, 0xa7b0bc);
            }
        }
        for (int i = 0; i < StatusRules.COUNT; i++) {
            int ry = rowY(i);
            boolean supported = s != null && MobStatusRules.supports(s.supported(), i);
            int cx = grid.cellX(i), cw = grid.cellWidth();
            // Rows with planned points are highlighted, and the hover test spans the whole row
            // height.
            ModernUI.row(g, cx, ry, cw, row - 4, plan[i] > 0,
                    mx >= cx && mx < cx + cw && my >= ry && my < ry + row);
            // Shows the allocated value with the planned amount as a suffix, for example "12 +3".
            String points = s == null ? "..." : s.allocated()[i] + (plan[i] == 0 ? "" : " +" + plan[i]);
            LocalizedDraw.drawPreparedString(g, font, fit(StatusRules.Stat.values()[i].label + ": " + points, cw - 64),
                    cx + 8, ry + 5, supported ? 0xffffff : 0x777e89);
            // Descriptions only fit when rows are at least 38 px tall; otherwise they are
            // reachable only through the tooltip.
            if (row >= 38 && s != null) {
                LocalizedDraw.drawPreparedString(g, font, fit(supported
                        ? description(i, s.allocated()[i] + plan[i])
                        : "Este mob não usa este atributo.", cw - 16), cx + 8, ry + 24, 0xacbed1);
            }
        }
        // Footer precedence is the local notice, then the server notice, then a default tip.
        String message = !notice.isEmpty() ? notice
                : s == null || s.notice().isEmpty() ? "Cura passiva após 10s fora de combate. Níveis seguintes custam mais XP."
                : s.notice();
        LocalizedDraw.drawPreparedString(g, font, fit(message, w - 20), x + 10, y + h - 43, 0xffd080);
        // Widgets are drawn after the panel and rows so they sit on top, and tooltips come
        // afterwards so they cover the widgets.
        super.render(g, mx, my, partial);
        for (int i = 0; i < StatusRules.COUNT; i++) {
            // The hover area stops 56 px before the cell's right edge so the tooltip does not
            // appear over the plus and minus buttons.
            if (mx > grid.cellX(i) && mx < grid.cellX(i) + grid.cellWidth() - 56 && my >= rowY(i) && my < rowY(i) + row) {
                String tip = s == null || !MobStatusRules.supports(s.supported(), i)
                        ? "Sem efeito útil identificado para este mob; investimento bloqueado."
                        : description(i, s.allocated()[i] + plan[i]);
                g.renderTooltip(font, font.split(LocalizedText.component(tip), Math.min(340, width - 24)), mx, my);
            }
        }
    }

    /**
     * Builds the effect text for stat i at a given total, including planned points.
     */
    private String description(int i, long points) {
        if (!StatusConfig.SPEC.isLoaded()) return UiText.text("ui.sync");
        // For horses, stat 0 is shown as jump: 1 + 0.005 per point, so 20 points gives ×1.10.
        if (i == 0 && minecraft.level != null
                && minecraft.level.getEntity(entity) instanceof AbstractHorse) {
            return "Salto ×" + String.format(Locale.ROOT, "%.2f", 1.0 + points * 0.005);
        }
        if (i == 0) {
            return "Corpo a corpo/explosões ×" + String.format(Locale.ROOT, "%.2f",
                    1.0 + points * StatusConfig.STRENGTH.get());
        }
        if (i == 1) {
            // Each multiplier is 1 plus the bonus DexterityMovement.flightBonus computes from the
            // points and a configured factor; land and flight both use DEX_MOVE, swimming uses
            // DEX_SWIM.
            return "Reflexos +" + points + " | Terra ×"
                    + String.format(Locale.ROOT, "%.2f", 1.0 + DexterityMovement.flightBonus(points, StatusConfig.DEX_MOVE.get()))
                    + " | Nado ×"
                    + String.format(Locale.ROOT, "%.2f", 1.0 + DexterityMovement.flightBonus(points, StatusConfig.DEX_SWIM.get()))
                    + " | Voo ×"
                    + String.format(Locale.ROOT, "%.2f", 1.0 + DexterityMovement.flightBonus(points, StatusConfig.DEX_MOVE.get()));
        }
        return StatusSystem.summary(i, points);
    }

    private String fit(String s, int pixels) {
        s = LocalizedText.text(s);
        // Localizes first, then truncates so the text plus "..." fits in the given pixels; the max
        // guards against widths narrower than the ellipsis.
        return font.width(s) <= pixels ? s : font.plainSubstrByWidth(s, Math.max(0, pixels - font.width("..."))) + "...";
    }

    private static String number(double n) {
        // One decimal with a root locale; infinite or NaN values are shown as a text instead of a
        // number.
        return Double.isFinite(n) ? String.format(Locale.ROOT, "%.1f", n) : "Muito alto";
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
