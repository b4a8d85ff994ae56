/*
 * Shows the player's community panel: their guild, friends, pending requests and invites, and
 * online players, each on its own tab. All data comes from the snapshot that SocialState holds for
 * the local player. filter() turns it into the visible list for the current tab and search text,
 * and buttons() rebuilds the action buttons for the selected entry or tab. perform() sends an
 * action through SocialNetwork, asking for a second click on risky ones, and tracks it by a
 * transaction id. tick() watches for new snapshots, settles or times out that transaction, and
 * asks the server for fresh data on a fixed cadence.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.ExternalGuildUi;
import com.pribefen.tensuraevolution.core.ExternalGuilds;
import com.pribefen.tensuraevolution.core.LocalizedText;
import com.pribefen.tensuraevolution.core.MenuFrame;
import com.pribefen.tensuraevolution.core.ShopLayout;
import com.pribefen.tensuraevolution.core.SkillSearch;
import com.pribefen.tensuraevolution.core.SocialModel;
import com.pribefen.tensuraevolution.core.SocialState;
import com.pribefen.tensuraevolution.core.UiText;
import com.pribefen.tensuraevolution.network.SocialNetwork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class SocialScreen extends ModernScreen {
    private final Screen parent;
    private ShopLayout layout;
    private MenuFrame frame;
    private EditBox input;
    private boolean settings;
    private Button back;
    /**
     * tab 0 is the guild, 1 friends, 2 requests and invites, and any other value online players;
     * pending is -1 when no action awaits a reply, age counts ticks since the action was sent, and
     * cooldown counts ticks until the next automatic refresh.
     */
    private int tab, scroll, pending = -1, age, cooldown;
    /**
     * Last snapshot seen by tick(), compared by reference to spot new data from the server.
     */
    private SocialState.Snapshot last;
    private SocialState.Entry selected;
    private final List<SocialState.Entry> visible = new ArrayList<>();
    private final List<Button> actions = new ArrayList<>();
    private String notice = "";
    private Component feedback;
    /**
     * Key "ACTION:target" set by the first click on a risky action, together with the revision it
     * was set at; the action is sent only on a second click while both still match.
     */
    private String confirmation;
    private long confirmationRevision = -1L;

    public SocialScreen(Screen parent) {
        super(LocalizedText.component("Comunidade"));
        this.parent = parent;
    }

    private SocialState.Snapshot state() {
        // Null while no player exists; every caller treats null as "still syncing" and draws or
        // enables nothing that needs data.
        return minecraft.player == null ? null : SocialState.client(minecraft.player.getUUID());
    }

    @Override
    protected void init() {
        // Keeps the search text when init() runs again, for example after a resize, since a new
        // EditBox replaces the old one.
        String previous = input == null ? "" : input.getValue();
        frame = MenuFrame.of(width, height, 1020, 430);
        layout = frame.shop();
        MenuNavigation.add(this, frame, 4, this::addRenderableWidget);
        int x = layout.x(), y = layout.y(), w = layout.width();
        String[] names = {"Guilda", "Amigos", "Convites", "Jogadores"};
        // Tab width leaves a 10 px margin on each side plus three 4 px gaps, which totals 32; for
        // a width of 500 each tab is 117 px.
        int tw = (w - 32) / 4;
        for (int i = 0; i < 4; i++) {
            final int choice = i;
            addRenderableWidget(new ModernButton(x + 10 + i * (tw + 4), y + 40, tw, 20, names[i], b -> {
                tab = choice; settings = false; selected = null; confirmation = null; scroll = 0;
                input.setValue(""); filter(); buttons();
            }).selected(() -> tab == choice));
        }
        input = new EditBox(font, x + 10, y + 67, w - 20, 18, LocalizedText.component("Nome / pesquisa"));
        input.setMaxLength(64);
        input.setHint(LocalizedText.component("Pesquisar jogador | Nome da nova guilda"));
        input.setValue(previous);
        // Each edit resets the scroll, cancels any half-done confirmation and rebuilds both the
        // list and the buttons.
        input.setResponder(s -> { scroll = 0; confirmation = null; filter(); buttons(); });
        addRenderableWidget(input);
        back = addRenderableWidget(backButton());
        addRenderableWidget(new ModernButton(x + w - 95, layout.footer(), 85, 20, "Atualizar",
                b -> { SocialNetwork.request(); cooldown = 40; }));
        addRenderableWidget(optionsButton());
        // The request here and the cooldown of 40 give an immediate sync without tick() sending a
        // second request at once.
        last = state(); filter(); buttons(); SocialNetwork.request(); cooldown = 40;
    }

    private boolean leader(SocialState.Snapshot s) { return s != null && s.player().equals(s.leader()); }

    /**
     * Rebuilds the visible list from the current snapshot and then repairs scroll and selection so
     * that both still point into it.
     */
    private void filter() {
        SocialState.Snapshot s = state(); visible.clear();
        if (s == null) return;
        String query = SkillSearch.normalize(input == null ? "" : input.getValue());
        for (SocialState.Entry e : s.entries()) {
            boolean include = switch (tab) {
                // One tab can hold several relations: tab 2 gathers received and sent friend
                // requests as well as received and sent guild invites.
                case 0 -> e.relation() == SocialState.Relation.MEMBER;
                case 1 -> e.relation() == SocialState.Relation.FRIEND;
                case 2 -> e.relation() == SocialState.Relation.REQUEST
                        || e.relation() == SocialState.Relation.SENT
                        || e.relation() == SocialState.Relation.INVITE
                        || e.relation() == SocialState.Relation.GUILD_SENT;
                default -> e.relation() == SocialState.Relation.ONLINE;
            };
            if (include && (query.isEmpty() || SkillSearch.normalize(e.name()).contains(query)))
                visible.add(e);
        }
        // Sorted by name ignoring case, then by relation order, so one player listed under two
        // relations keeps a stable order.
        visible.sort(Comparator.comparing(SocialState.Entry::name, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(e -> e.relation().ordinal()));
        // Clamps scroll so the last page stays full; with 30 entries and 10 rows the largest value
        // is 20, and with fewer entries than rows it is 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, visible.size() - layout.rows())));
        if (selected != null) {
            SocialState.Entry old = selected;
            // New snapshots bring new entry objects, so the selection is found again by id and
            // relation; if it is gone, the selection is cleared.
            selected = visible.stream().filter(e -> e.id().equals(old.id()) && e.relation() == old.relation())
                    .findFirst().orElse(null);
        }
    }

    private Button backButton() {
        return new ModernButton(layout.x() + 10, layout.footer(), 80, 20, "Voltar", b -> {
            // Reads as settings || (narrow && selected): these cases step back to the list, and
            // only a click from the list itself closes the screen.
            if (settings || !layout.wide() && selected != null) {
                selected = null; settings = false; confirmation = null; buttons();
            } else onClose();
        });
    }

    private Button optionsButton() {
        return new ModernButton(layout.x() + layout.width() - 85, layout.y() + 8, 75, 20, "Opções", b -> {
            // Options only explain the guild and friend rules, so tabs 2 and 3 fall back to the
            // guild tab.
            selected = null; settings = !settings; if (tab > 1) tab = 0; confirmation = null; filter(); buttons();
        }).selected(() -> settings);
    }

    /**
     * The list is drawn unless settings are open; in a narrow layout a selection replaces the list
     * with the detail view.
     */
    private boolean list() { return !settings && (layout.wide() || selected == null); }

    /**
     * The settings text is centred and capped at 460 px; otherwise the layout's own detail column
     * is used.
     */
    private int detailWidth() { return settings ? Math.min(460, layout.width() - 20) : layout.detailWidth(); }

    private int detailX() { return settings ? layout.x() + (layout.width() - detailWidth()) / 2 : layout.detailX(); }

    private String optionsDetail(SocialState.Snapshot s) {
        if (tab == 1) return UiText.text("ui.social.friend_rule");
        return UiText.text("ui.social.guild_rule") + "\n"
                + (s == null ? "Aguardando servidor..."
                : s.external() ? externalDetail(s)
                : s.guild() == null ? "Crie uma guilda ou aceite um convite."
                : LocalizedText.data(s.guildName()) + " | " + (leader(s) ? "Líder" : "Membro"));
    }

    /**
     * Adds one action button at the next free slot under the detail text. External guild actions
     * the server does not permit are skipped entirely rather than disabled.
     */
    private void button(String label, SocialModel.Action action, UUID target, boolean enabled, boolean risky) {
        SocialState.Snapshot snapshot = state();
        if (snapshot != null && snapshot.external() && ExternalGuilds.guildAction(action)
                && !allowed(snapshot, action, target)) return;
        // Short layouts use a two-column grid. The third button (two already placed) goes to
        // column 0, row 1, at listY+34+24; a tall layout puts it at listY+54+48.
        boolean grid = layout.height() < 300;
        int dw = grid ? (detailWidth() - 4) / 2 : detailWidth();
        int dx = detailX() + (grid ? (actions.size() % 2) * (dw + 4) : 0);
        int dy = layout.listY() + (grid ? 34 : 54) + (grid ? actions.size() / 2 : actions.size()) * 24;
        // Buttons that would overlap the footer line are silently dropped.
        if (dy + 20 > layout.footer() - 12) return;
        ModernButton b = new ModernButton(dx, dy, dw, 20, label, ignored -> perform(action, target, enabled, risky));
        b.active = pending < 0 && state() != null;
        b.setTooltip(Tooltip.create(LocalizedText.component(label)));
        actions.add(addRenderableWidget(b));
    }

    /**
     * Without a target, the guild-wide action list decides; with one, any entry carrying that id
     * and listing the action permits it.
     */
    public static boolean allowed(SocialState.Snapshot s, SocialModel.Action action, UUID target) {
        if (!s.external()) return true;
        return target == null ? ExternalGuildUi.has(s.guildActions(), action)
                : s.entries().stream().anyMatch(entry -> entry.id().equals(target)
                && ExternalGuildUi.has(entry.actions(), action));
    }

    private void buttons() {
        for (Button b : actions) removeWidget(b);
        actions.clear();
        if (back != null) back.setMessage(LocalizedText.component(settings ? "Voltar à lista" : "Voltar"));
        // A narrow layout that is showing a non-empty list hides the detail area, so no action
        // buttons are made; an empty list still shows the detail area and its buttons.
        SocialState.Snapshot s = state(); if (s == null || !layout.wide() && list() && !visible.isEmpty()) return;
        if (selected != null) {
            UUID id = selected.id();
            switch (selected.relation()) {
                case MEMBER -> {
                    // Leaders, or anyone in an external guild (subject to allowed()), may manage
                    // other members but never themselves.
                    if ((leader(s) || s.external()) && !id.equals(s.player())) {
                        button("Transferir liderança", SocialModel.Action.TRANSFER, id, false, true);
                        button("Remover da guilda", SocialModel.Action.KICK, id, false, true);
                        if (s.external()) {
                            button("Promover cargo", SocialModel.Action.PROMOTE, id, false, true);
                            button("Rebaixar cargo", SocialModel.Action.DEMOTE, id, false, true);
                        }
                    }
                }
                case FRIEND -> {
                    button("Remover amizade", SocialModel.Action.REMOVE_FRIEND, id, false, true);
                    if (leader(s) || s.external())
                        button("Convidar para a guilda", SocialModel.Action.INVITE, id, false, false);
                }
                case REQUEST -> {
                    button("Aceitar amizade", SocialModel.Action.ACCEPT_FRIEND, id, false, false);
                    button("Recusar", SocialModel.Action.DECLINE_FRIEND, id, false, false);
                }
                case SENT -> button("Cancelar pedido", SocialModel.Action.CANCEL_FRIEND, id, false, false);
                case INVITE -> {
                    button("Entrar na guilda", SocialModel.Action.JOIN, id, false, false);
                    button("Recusar convite", SocialModel.Action.DECLINE_GUILD, id, false, false);
                }
                case GUILD_SENT -> {
                    if (leader(s) || s.external())
                        button("Cancelar convite", SocialModel.Action.CANCEL_GUILD, id, false, false);
                }
                case ONLINE -> {
                    // Offers a friend request only if no FRIEND entry with the same id exists in
                    // the whole snapshot.
                    if (s.entries().stream().noneMatch(e -> e.relation() == SocialState.Relation.FRIEND
                            && e.id().equals(id)))
                        button("Pedir amizade", SocialModel.Action.REQUEST_FRIEND, id, false, false);
                    if (leader(s) || s.external())
                        button("Convidar para a guilda", SocialModel.Action.INVITE, id, false, false);
                }
                default -> {}
            }
        } else if (tab == 0) {
            if (s.guild() == null)
                button(s.provider().equals("opac") ? "Criar party OPaC" : "Criar guilda com o nome acima",
                        SocialModel.Action.CREATE, null, false, false);
            else {
                if (leader(s) || s.external())
                    button("Fogo amigo: " + (s.guildFire() ? "ON → OFF" : "OFF → ON"),
                            SocialModel.Action.GUILD_FIRE, null, !s.guildFire(), false);
                button("Sair da guilda", SocialModel.Action.LEAVE, null, false, true);
                if (leader(s))
                    button("Dissolver guilda", SocialModel.Action.DISBAND, null, false, true);
            }
        } else if (tab == 1)
            button("Fogo amigo: " + (s.friendFire() ? "ON → OFF" : "OFF → ON"),
                    SocialModel.Action.FRIEND_FIRE, null, !s.friendFire(), false);
    }

    /**
     * Sends one action, guarded so at most one is in flight. Risky actions need two clicks on the
     * same key with no revision change between them: a first click on KICK for a player arms the
     * confirmation, and a second click at the same revision sends it.
     */
    private void perform(SocialModel.Action action, UUID target, boolean enabled, boolean risky) {
        SocialState.Snapshot s = state(); if (s == null || pending >= 0) return;
        feedback = null; String key = action + ":" + target;
        // External guilds are versioned by their guild revision, others by the snapshot revision;
        // a change cancels any confirmation that is waiting.
        long review = s.external() ? s.guildRevision() : s.revision();
        if (risky && (!key.equals(confirmation) || confirmationRevision != review)) {
            confirmation = key; confirmationRevision = review;
            notice = "Confirme clicando novamente."; return;
        }
        // The transaction id is what tick() looks for in a later snapshot to know this action was
        // answered.
        confirmation = null; feedback = null; pending = SocialState.nextTransaction(); age = 0;
        notice = "Aguardando o servidor...";
        SocialNetwork.action(s.session(), s.revision(), pending, action, target, input.getValue(), enabled,
                s.provider(), s.guildRevision());
        // Disables the buttons at once so no second click slips in before tick() runs.
        for (Button b : actions) b.active = false;
    }

    @Override
    public void tick() {
        SocialState.Snapshot s = state();
        // Runs only when SocialState has swapped in a different snapshot object.
        if (s != last) {
            // Only the snapshot answering our own transaction clears pending and takes over its
            // notice and feedback.
            if (s != null && s.transaction() == pending && pending >= 0) {
                pending = -1; notice = s.notice(); feedback = s.feedback();
            }
            // The list and buttons are rebuilt only when session, revisions, provider, guild or
            // entries differ, so a snapshot that just carries a reply keeps the current selection.
            if (last == null || s == null || !last.session().equals(s.session())
                    || last.revision() != s.revision() || last.guildRevision() != s.guildRevision()
                    || !last.provider().equals(s.provider()) || !Objects.equals(last.guild(), s.guild())
                    || !last.entries().equals(s.entries())) {
                confirmation = null; filter(); buttons();
            }
            last = s;
        }
        // After 200 ticks with no matching reply the action is dropped, fresh data is requested
        // and the buttons are rebuilt.
        if (pending >= 0 && ++age > 200) { pending = -1; notice = "Sem confirmação. Atualize os dados antes de repetir."; SocialNetwork.request(); buttons(); }
        // cooldown is checked before it is decremented, so starting from 40 the automatic request
        // fires on the 41st tick.
        if (cooldown-- <= 0) { SocialNetwork.request(); cooldown = 40; }
        // Re-evaluated each tick so the buttons come back as soon as pending clears and stay off
        // while no snapshot exists.
        for (Button b : actions) b.active = pending < 0 && s != null;
    }

    private static String role(String role) {
        // Maps role strings from the server to display names; both OWNER and LEADER show as
        // leader, and any unknown role shows as a plain member.
        return switch (role) {
            case "OWNER", "LEADER" -> "Líder";
            case "OFFICER" -> "Oficial";
            case "MODERATOR" -> "Moderador";
            case "ADMIN" -> "Administrador";
            case "CLAIMER" -> "Gestor de claims";
            default -> "Membro";
        };
    }

    private static String externalDetail(SocialState.Snapshot s) {
        // A status string from the server takes priority; otherwise any provider other than the
        // two named ones is shown as "Better Party".
        if (!s.guildStatus().isEmpty()) return s.guildStatus();
        String provider = s.provider().equals("ftb_teams") ? "FTB Teams"
                : s.provider().equals("opac") ? "OPaC" : "Better Party";
        return provider + " | Gerencie sua equipe neste menu.";
    }

    private String label(SocialState.Entry e) {
        return switch (e.relation()) {
            case MEMBER -> e.role().isEmpty() ? "Membro" : role(e.role());
            case FRIEND -> "Amigo";
            case REQUEST -> "Pedido recebido";
            case SENT -> "Pedido enviado";
            case INVITE -> "Convite de guilda";
            case GUILD_SENT -> "Convite enviado";
            case ONLINE -> "Jogador online";
        };
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        renderBackground(g, mx, my, partial);
        MenuNavigation.render(g, font, frame);
        ModernUI.panel(g, layout.x(), layout.y(), layout.width(), layout.height());
        SocialState.Snapshot s = state(); int x = layout.x(), y = layout.y();
        LocalizedDraw.drawString(g, font, "COMUNIDADE", x + 10, y + 13, ModernUI.CYAN, false);
        // The header always describes the guild, whatever tab is open.
        String header = s == null ? "Sincronizando..." : s.guild() == null ? "Sem guilda"
                : LocalizedText.data(s.guildName()) + " | " + (leader(s) ? "Líder" : "Membro")
                + " | Fogo amigo " + (s.guildFire() ? "ON" : "OFF");
        LocalizedDraw.drawPreparedString(g, font, ModernUI.trim(font, header, layout.width() - 220),
                x + 120, y + 13, ModernUI.TEXT, false);
        // Rows are 22 px high on a 24 px pitch, starting at the scroll offset; the loop stops
        // early when the list runs out.
        if (list()) for (int i = 0; i < layout.rows() && scroll + i < visible.size(); i++) {
            SocialState.Entry e = visible.get(scroll + i); int ry = layout.listY() + i * 24;
            ModernUI.row(g, layout.listX(), ry, layout.listWidth(), 22,
                    e.equals(selected), layout.contains(mx, my, layout.listX(), ry, layout.listWidth(), 22));
            String extra = e.relation() == SocialState.Relation.MEMBER && s != null
                    && e.id().equals(s.leader()) ? " | Líder" : "";
            LocalizedDraw.drawPreparedString(g, font, ModernUI.trim(font,
                    LocalizedText.data(e.name()) + extra, layout.listWidth() - 12), layout.listX() + 6,
                    ry + 3, ModernUI.TEXT, false);
            LocalizedDraw.drawPreparedString(g, font, ModernUI.trim(font,
                    label(e) + (e.online() ? " | online" : ""), layout.listWidth() - 12), layout.listX() + 6,
                    ry + 13, ModernUI.MUTED, false);
        }
        // The detail text shows when the list is hidden, beside it in a wide layout, or in place
        // of an empty list.
        if (!list() || layout.wide() || visible.isEmpty()) {
            String detail = settings ? optionsDetail(s) : selected != null
                    ? LocalizedText.data(selected.name()) + "\n" + label(selected)
                    + (selected.role().isEmpty() ? "" : " | " + role(selected.role()))
                    + (selected.relation() == SocialState.Relation.FRIEND
                    ? "\nFogo amigo dele: " + (selected.fire() ? "ON" : "OFF") : "")
                    : s == null ? "Aguardando servidor..."
                    : tab == 0 ? s.external() ? externalDetail(s) : s.guild() == null
                    ? "Crie uma guilda ou aceite um convite.\nConvide jogadores na aba Jogadores."
                    : LocalizedText.data(s.guildName()) + "\nSelecione um membro para gerenciar."
                    : tab == 1 ? UiText.text("ui.social.friend_rule")
                    : tab == 2 ? "Selecione um pedido para aceitar, recusar\nou cancelar."
                    : "Selecione um jogador para pedir amizade\nou convidar para sua guilda.";
            // Limits detail lines through the height check below: with 24, lines at dy 0 and 11
            // fit and the one at 22 stops; with 46, four lines fit.
            int dy = layout.listY(); int textHeight = layout.height() < 300 ? 24 : 46;
            for (FormattedCharSequence line : font.split(LocalizedText.component(detail), detailWidth())) {
                if (dy + 10 > layout.listY() + textHeight) break;
                LocalizedDraw.drawString(g, font, line, detailX(), dy, ModernUI.TEXT, false); dy += 11;
            }
        }
        // Priority for the footer: server feedback, then the notice, then the external status or
        // the guild rule. Only its first wrapped line is drawn.
        String footer = notice.isEmpty() ? s != null && s.external() ? externalDetail(s)
                : UiText.text("ui.social.guild_rule") : notice;
        Component message = feedback != null ? feedback : LocalizedText.component(footer);
        List<FormattedCharSequence> lines = font.split(message, layout.width() - 20);
        if (!lines.isEmpty()) LocalizedDraw.drawString(g, font,
                lines.getFirst(), x + 10, layout.footer() - 12, ModernUI.MUTED, false);
        super.render(g, mx, my, partial);
        // Drawn after super.render so the full feedback appears as a tooltip above the widgets
        // when its footer line is hovered.
        if (feedback != null && layout.contains(mx, my, x + 10, layout.footer() - 13, layout.width() - 20, 12))
            g.renderTooltip(font, feedback, mx, my);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button == 0 && list() && layout.contains(mx, my, layout.listX(), layout.listY(),
                layout.listWidth(), layout.rows() * 24)) {
            // The cast applies to the offset before integer division, so 50 px below listY gives
            // row 2; a click in the 2 px gap between rows counts as the row above.
            int i = scroll + (int) (my - layout.listY()) / 24;
            // Selecting a row closes settings and clears any confirmation and messages before the
            // buttons are rebuilt.
            if (i < visible.size()) { selected = visible.get(i); settings = false; confirmation = null; feedback = null; notice = ""; buttons(); return true; }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (list() && layout.contains(mx, my, layout.listX(), layout.listY(), layout.listWidth(),
                layout.rows() * 24)) {
            // Each wheel event moves one row, within the same limits filter() uses.
            scroll = Math.max(0, Math.min(Math.max(0, visible.size() - layout.rows()),
                    scroll + (sy > 0.0 ? -1 : sy < 0.0 ? 1 : 0)));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public void onClose() { minecraft.setScreen(parent); }

    @Override
    public boolean isPauseScreen() { return false; }
}
