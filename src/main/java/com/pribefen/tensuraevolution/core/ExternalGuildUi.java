/*
 * Builds, for one player, a snapshot of a server party mod's state and then carries out one chosen
 * action through that mod's commands or reflective API. The snapshot holds the player's party, its
 * members with roles, other online players and pending invitations, plus bit masks of the actions
 * each row allows. view reads the state, and review stores it per player under a rising revision
 * number. act accepts an action only if the stored review exists, has the given revision and still
 * equals a freshly built view; it then checks permitted before dispatching to ftb, opac or better.
 * Every step branches on ExternalGuilds.provider(). A read failure yields a view with no actions
 * and a status text, and an action failure becomes a message in the returned Result.
 */
package com.pribefen.tensuraevolution.core;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

import org.slf4j.LoggerFactory;

/**
 * Bridges a compatible server party mod with the guild interface. A review snapshots the actions
 * available per target; an action runs only while a fresh view still matches the reviewed one, and
 * goes through the party mod's own commands or API. When the native state cannot be read, no
 * action is offered.
 */
public final class ExternalGuildUi {
    /**
     * entries is copied into an unmodifiable list, so the stored snapshot cannot change through
     * the caller's list. Record equality over all five components is what review and act compare.
     */
    public record View(String provider, ExternalGuilds.Group group, List<SocialState.Entry> entries,
                       long actions, String status) { public View { entries = List.copyOf(entries); } }
    /**
     * Pairs a view with the revision number given to the client; act must receive this number
     * back.
     */
    public record Reviewed(View view, long revision) {}
    public record Result(Component message) {}

    /**
     * Last review per player, held weakly by the player object, so an entry goes away once nothing
     * else references that player. act removes the entry it consumes.
     */
    private static final WeakHashMap<ServerPlayer, Reviewed> REVIEWS = new WeakHashMap<>();
    /**
     * Shared revision counter. It grows by one each time a review differs from the stored one, so
     * each new snapshot gets a number not used before in this run.
     */
    private static long sequence;
    /**
     * Provider ids whose read failure has already been logged. Set.add returns false on repeats,
     * so view warns once per provider id.
     */
    private static final Set<String> WARNED = new HashSet<>();
    /**
     * Maps an action to one bit of a long mask by its enum ordinal, e.g. ordinal 3 gives 8. Java
     * reduces a long shift count modulo 64, so distinct bits exist only for the first 64 actions.
     */
    public static long bit(SocialModel.Action action) { return 1L << action.ordinal(); }
    public static boolean has(long mask, SocialModel.Action action) { return (mask & bit(action)) != 0; }

    /**
     * Drops the stored review, so a later act for this player fails until review runs again.
     */
    public static void forget(ServerPlayer player) { REVIEWS.remove(player); }
    /**
     * Builds a fresh view and keeps the old revision when the content is equal, so a refresh with
     * no change leaves the client's revision valid. Any difference creates a new revision that
     * replaces the stored one.
     */
    public static Reviewed review(ServerPlayer player) {
        View view = view(player);
        Reviewed existing = REVIEWS.get(player);
        if (existing != null && existing.view().equals(view)) return existing;
        Reviewed next = new Reviewed(view, ++sequence);
        REVIEWS.put(player, next);
        return next;
    }

    /**
     * Fetches the party mod's own party object for the player by reflection. It returns null when
     * the player has none or the provider is not one of the three handled. For FTB_TEAMS only a
     * team whose isPartyTeam returns true counts. A reflective failure inside the filter lambda,
     * which cannot throw checked exceptions, is rethrown as IllegalStateException so view's catch
     * still sees it.
     */
    private static Object nativeGroup(ServerPlayer player) throws ReflectiveOperationException {
        return switch (ExternalGuilds.provider()) {
            case FTB_TEAMS -> ((Optional<?>) ExternalGuilds.call(ExternalGuilds.call(
                    ExternalGuilds.api("dev.ftb.mods.ftbteams.api.FTBTeamsAPI", "api"), "getManager"),
                    "getTeamForPlayerID", player.getUUID())).filter(t -> {
                        try { return Boolean.TRUE.equals(ExternalGuilds.call(t, "isPartyTeam")); }
                        catch (ReflectiveOperationException exception) { throw new IllegalStateException(exception); }
                    }).orElse(null);
            case OPAC -> ExternalGuilds.call(ExternalGuilds.call(
                    ExternalGuilds.api("xaero.pac.common.server.api.OpenPACServerAPI", "get", player.server),
                    "getPartyManager"), "getPartyByMember", player.getUUID());
            case BETTER_PARTY -> ((Optional<?>) ExternalGuilds.api(
                    "dev.betterparty.api.v1.server.BetterPartyServerApi", "partyOf", player.server,
                    player.getUUID())).orElse(null);
            default -> null;
        };
    }

    /**
     * Manager object used for invitation lookups, membership checks and every action in better.
     */
    private static Object betterManager(ServerPlayer player) throws ReflectiveOperationException {
        return ExternalGuilds.api("dev.betterparty.party.PartyManager", "forServer", player.server);
    }
    /**
     * Party manager used for invitation streams, membership checks and declining invites.
     */
    private static Object opacManager(ServerPlayer player) throws ReflectiveOperationException {
        return ExternalGuilds.call(ExternalGuilds.api(
                "xaero.pac.common.server.api.OpenPACServerAPI", "get", player.server), "getPartyManager");
    }

    /**
     * Walks the dispatcher tree one literal at a time. It answers true only if every node on the
     * path exists and canUse accepts the player's source, e.g. oparties member kick checks three
     * nodes. Any runtime failure while walking counts as not allowed.
     */
    private static boolean commandAllowed(ServerPlayer player, String path) {
        try {
            RootCommandNode<CommandSourceStack> root = player.server.getCommands().getDispatcher().getRoot();
            CommandNode<CommandSourceStack> node = root;
            for (String literal : path.split(" ")) {
                node = node.getChild(literal);
                if (node == null || !node.canUse(player.createCommandSourceStack())) return false;
            }
            return true;
        } catch (RuntimeException exception) { return false; }
    }

    /**
     * Sets the bit of each action whose command path the player may run. In OPAC both PROMOTE and
     * DEMOTE map to the same rank command, so they are granted or denied together.
     */
    private static long commands(ServerPlayer player, Map<SocialModel.Action, String> paths) {
        long mask = 0;
        for (var entry : paths.entrySet()) {
            if (commandAllowed(player, entry.getValue())) mask |= bit(entry.getKey());
        }
        return mask;
    }

    /**
     * Command roots per action for FTB_TEAMS, to which ftb appends arguments. DISBAND, PROMOTE and
     * DEMOTE have no entry here; they are granted and carried out separately.
     */
    private static final Map<SocialModel.Action, String> FTB = Map.of(
            SocialModel.Action.CREATE, "ftbteams party create",
            SocialModel.Action.INVITE, "ftbteams party invite",
            SocialModel.Action.JOIN, "ftbteams party join",
            SocialModel.Action.DECLINE_GUILD, "ftbteams party decline",
            SocialModel.Action.LEAVE, "ftbteams party leave",
            SocialModel.Action.KICK, "ftbteams party kick",
            SocialModel.Action.TRANSFER, "ftbteams party transfer_ownership");
    /**
     * Command roots for OPAC. opac adds the name, party id or confirm argument, and CANCEL_GUILD
     * reuses the kick command.
     */
    private static final Map<SocialModel.Action, String> OPAC = Map.of(
            SocialModel.Action.CREATE, "oparties create",
            SocialModel.Action.INVITE, "oparties member invite",
            SocialModel.Action.JOIN, "oparties join",
            SocialModel.Action.LEAVE, "oparties leave",
            SocialModel.Action.KICK, "oparties member kick",
            SocialModel.Action.TRANSFER, "oparties transfer",
            SocialModel.Action.DISBAND, "oparties destroy",
            SocialModel.Action.PROMOTE, "oparties member rank",
            SocialModel.Action.DEMOTE, "oparties member rank");

    /**
     * Builds one row, cutting the name to 64 and the role to 32 characters. Both must be non-null
     * because limit reads their length. Online means the id is found in the player list right now.
     */
    private static SocialState.Entry entry(UUID id, String name, SocialState.Relation relation,
                                           ServerPlayer player, boolean friendlyFire, String role,
                                           long actions) {
        return new SocialState.Entry(id, limit(name, 64), relation,
                player.server.getPlayerList().getPlayer(id) != null, friendlyFire, limit(role, 32), actions);
    }

    /**
     * Never throws for reflective, runtime or linkage failures. Each early return and the catch
     * give a view with no entries, a zero mask and a status text, so nothing can be acted on.
     */
    public static View view(ServerPlayer player) {
        ArrayList<SocialState.Entry> entries = new ArrayList<>();
        ExternalGuilds.Group group = null;
        long actions = 0;
        try {
            var installed = ModList.get();
            // If the configured provider's mod is not loaded, return before any reflective call.
            if (installed == null || !installed.isLoaded(ExternalGuilds.modId()))
                return new View(ExternalGuilds.id(), null, List.of(), 0,
                        "Mod de equipe indisponível no servidor.");
            // Runs before the group and the native party are read for this view.
            ExternalGuilds.invalidate(player.server);
            group = ExternalGuilds.group(player.server, player.getUUID());
            Object nativeGroup = nativeGroup(player);
            // Leader rights below require a group whose leader is this player.
            boolean leader = group != null && group.leader().equals(player.getUUID());
            // OPAC parties count as disabled when the player cannot use the root oparties command.
            if (ExternalGuilds.provider() == CompatibilityConfig.GuildProvider.OPAC
                    && !commandAllowed(player, "oparties"))
                return new View(ExternalGuilds.id(), group, List.of(), 0,
                        "Parties do OPaC estão desativadas no servidor.");
            if (ExternalGuilds.provider() == CompatibilityConfig.GuildProvider.OPAC) {
                // While the player is impersonating another through OPAC, the view offers nothing,
                // so no action can apply to the impersonated party.
                Object session = ExternalGuilds.api("xaero.pac.common.server.player.data.ServerPlayerData",
                        "from", player);
                if (ExternalGuilds.call(session, "getPartiesImpersonatedPlayerId") != null)
                    return new View(ExternalGuilds.id(), group, List.of(), 0,
                            "Saia do modo de representação do OPaC para gerenciar sua equipe aqui.");
            }
            // The FTB_TEAMS mask starts from command permissions. Leaders also get PROMOTE and
            // DEMOTE, which ftb runs through the team API.
            if (ExternalGuilds.provider() == CompatibilityConfig.GuildProvider.FTB_TEAMS) {
                actions = commands(player, FTB);
                if (leader) {
                    actions |= bit(SocialModel.Action.PROMOTE) | bit(SocialModel.Action.DEMOTE);
                    // A sole leader may DISBAND, which ftb runs as a leave. With other members
                    // present LEAVE is cleared, so the leader of a three-member party gets neither
                    // LEAVE nor DISBAND.
                    if (group.members().size() == 1) actions |= bit(SocialModel.Action.DISBAND);
                    else actions &= ~bit(SocialModel.Action.LEAVE);
                }
            } else if (ExternalGuilds.provider() == CompatibilityConfig.GuildProvider.OPAC) {
                actions = commands(player, OPAC);
                // CANCEL_GUILD is offered whenever kicking is, because opac handles a sent invite
                // with the member kick command.
                if (has(actions, SocialModel.Action.KICK)) actions |= bit(SocialModel.Action.CANCEL_GUILD);
                // DECLINE_GUILD goes through the party API in opac, so it needs no command check.
                // It is offered only to players outside a party.
                if (group == null) actions |= bit(SocialModel.Action.DECLINE_GUILD);
            } else if (ExternalGuilds.provider() == CompatibilityConfig.GuildProvider.BETTER_PARTY) {
                // BETTER_PARTY grants depend on membership and API checks, not on command
                // permissions.
                if (group == null) {
                    actions = bit(SocialModel.Action.CREATE) | bit(SocialModel.Action.JOIN)
                            | bit(SocialModel.Action.DECLINE_GUILD);
                } else {
                    actions = bit(SocialModel.Action.LEAVE);
                    if (Boolean.TRUE.equals(ExternalGuilds.api(
                            "dev.betterparty.api.v1.server.BetterPartyServerApi", "canInvite", player.server,
                            player.getUUID()))) actions |= bit(SocialModel.Action.INVITE);
                    if (leader) {
                        actions |= bit(SocialModel.Action.DISBAND) | bit(SocialModel.Action.TRANSFER)
                                | bit(SocialModel.Action.PROMOTE) | bit(SocialModel.Action.DEMOTE);
                        // Friendly-fire switching is offered only to the leader, and only when the
                        // mod's config allows it.
                        if (Boolean.TRUE.equals(ExternalGuilds.api(
                                "dev.betterparty.BetterPartyConfig", "friendlyFireProtectionAllowed")))
                            actions |= bit(SocialModel.Action.GUILD_FIRE);
                    }
                }
            }
            if (group != null) {
                // Members are sorted by UUID and capped at 512, so the same party state produces
                // the same list and review's equality check stays stable.
                for (var member : group.members().entrySet().stream().sorted(Map.Entry.comparingByKey())
                        .limit(512).toList()) {
                    UUID id = member.getKey();
                    // Stays MEMBER for any provider not matched below.
                    String role = "MEMBER";
                    long memberActions = 0;
                    if (ExternalGuilds.provider() == CompatibilityConfig.GuildProvider.FTB_TEAMS)
                        role = ((Enum<?>) ExternalGuilds.call(nativeGroup, "getRankForPlayer", id)).name();
                    if (ExternalGuilds.provider() == CompatibilityConfig.GuildProvider.OPAC) {
                        Object info = ExternalGuilds.call(nativeGroup, "getMemberInfo", id);
                        // OPAC rows show the leader as OWNER instead of the rank stored in its
                        // member info.
                        role = id.equals(group.leader()) ? "OWNER"
                                : ((Enum<?>) ExternalGuilds.call(info, "getRank")).name();
                    }
                    // A member missing from the native party makes orElseThrow fail, which ends in
                    // the catch with an empty view.
                    if (ExternalGuilds.provider() == CompatibilityConfig.GuildProvider.BETTER_PARTY)
                        role = ((Enum<?>) ExternalGuilds.call(((Optional<?>)
                                ExternalGuilds.call(nativeGroup, "member", id)).orElseThrow(), "role")).name();
                    // The viewer and the leader never get per-row actions. Others inherit KICK and
                    // TRANSFER from the global mask, and PROMOTE or DEMOTE by role name, e.g. a
                    // MODERATOR row can be demoted but not promoted.
                    if (!id.equals(player.getUUID()) && !id.equals(group.leader())) {
                        if (has(actions, SocialModel.Action.KICK)) memberActions |= bit(SocialModel.Action.KICK);
                        if (has(actions, SocialModel.Action.TRANSFER)) memberActions |= bit(SocialModel.Action.TRANSFER);
                        if (has(actions, SocialModel.Action.PROMOTE) && Set.of("MEMBER", "CLAIMER").contains(role))
                            memberActions |= bit(SocialModel.Action.PROMOTE);
                        if (has(actions, SocialModel.Action.DEMOTE)
                                && Set.of("OFFICER", "MODERATOR", "ADMIN").contains(role))
                            memberActions |= bit(SocialModel.Action.DEMOTE);
                        // BETTER_PARTY adds KICK for a target when the API says the viewer may
                        // remove that member.
                        if (ExternalGuilds.provider() == CompatibilityConfig.GuildProvider.BETTER_PARTY
                                && Boolean.TRUE.equals(ExternalGuilds.api(
                                "dev.betterparty.api.v1.server.BetterPartyServerApi", "canRemove", player.server,
                                player.getUUID(), id))) memberActions |= bit(SocialModel.Action.KICK);
                    }
                    // OPAC replaces the role-name rule with a comparison of rank ordinals between
                    // target and viewer.
                    if (ExternalGuilds.provider() == CompatibilityConfig.GuildProvider.OPAC
                            && !id.equals(player.getUUID()) && !id.equals(group.leader())) {
                        int target = ((Enum<?>) ExternalGuilds.call(ExternalGuilds.call(
                                nativeGroup, "getMemberInfo", id), "getRank")).ordinal();
                        int actor = ((Enum<?>) ExternalGuilds.call(ExternalGuilds.call(
                                nativeGroup, "getMemberInfo", player.getUUID()), "getRank")).ordinal();
                        memberActions &= ~(bit(SocialModel.Action.PROMOTE) | bit(SocialModel.Action.DEMOTE));
                        // Promotion needs the target below ordinal 3 and, for a non-leader, at
                        // least two steps below the viewer. With actor 3, target 1 qualifies (2 <
                        // 3) while target 2 does not.
                        if (has(actions, SocialModel.Action.PROMOTE) && target < 3
                                && (leader || target + 1 < actor))
                            memberActions |= bit(SocialModel.Action.PROMOTE);
                        // Demotion needs the target above ordinal 0 and, for a non-leader,
                        // strictly below the viewer, e.g. actor 3 may demote target 2.
                        if (has(actions, SocialModel.Action.DEMOTE) && target > 0
                                && (leader || target < actor))
                            memberActions |= bit(SocialModel.Action.DEMOTE);
                        // A non-leader loses KICK on members ranked above them.
                        if (!leader && target > actor) memberActions &= ~bit(SocialModel.Action.KICK);
                    }
                    // Every member row carries the party's friendly-fire flag.
                    entries.add(entry(id, member.getValue(), SocialState.Relation.MEMBER, player,
                            group.friendlyFire(), role, memberActions));
                }
            }
            // Other online players; each can be invited when the mask allows invites and the
            // party mod reports them as free to join.
            long permissions = actions;
            // permissions above and current here are effectively final copies of actions and
            // group, so the lambda below can read them.
            ExternalGuilds.Group current = group;
            // Takes up to 128 other players in UUID order so the row list stays stable. Online
            // party members appear here a second time, as ONLINE rows.
            player.server.getPlayerList().getPlayers().stream().filter(target -> target != player)
                    .sorted(Comparator.comparing(ServerPlayer::getUUID)).limit(128)
                    .forEach(target -> {
                        long direct = 0;
                        if (has(permissions, SocialModel.Action.INVITE)
                                && (current == null || !current.members().containsKey(target.getUUID()))
                                && inviteable(player, target.getUUID()))
                            direct = bit(SocialModel.Action.INVITE);
                        entries.add(entry(target.getUUID(), target.getGameProfile().getName(),
                                SocialState.Relation.ONLINE, player, false, "", direct));
                    });

            // For a FTB_TEAMS player without a party, scans all party teams for an invitation; at
            // most 128 such rows are added.
            if (ExternalGuilds.provider() == CompatibilityConfig.GuildProvider.FTB_TEAMS && group == null) {
                int pending = 0;
                Object manager = ExternalGuilds.call(ExternalGuilds.api(
                        "dev.ftb.mods.ftbteams.api.FTBTeamsAPI", "api"), "getManager");
                for (Object candidate : (Collection<?>) ExternalGuilds.call(manager, "getTeams")) {
                    if (!Boolean.TRUE.equals(ExternalGuilds.call(candidate, "isPartyTeam"))) continue;
                    // The rank map is requested with the NONE rank as argument. A row is added
                    // only if this player's mapped rank is named INVITED.
                    var ranks = (Map<?, ?>) ExternalGuilds.call(candidate, "getPlayersByRank",
                            Enum.valueOf((Class<Enum>) Class.forName("dev.ftb.mods.ftbteams.api.TeamRank"), "NONE"));
                    if (ranks.get(player.getUUID()) instanceof Enum<?> rank && rank.name().equals("INVITED")) {
                        // The row id is the team id, which ftb later resolves to the team's short
                        // name for join or decline. The row's mask keeps only JOIN and
                        // DECLINE_GUILD from the global mask.
                        entries.add(entry((UUID) ExternalGuilds.call(candidate, "getTeamId"),
                                ((Component) ExternalGuilds.call(
                                        candidate, "getName")).getString(), SocialState.Relation.INVITE, player,
                                false, "", actions & (bit(SocialModel.Action.JOIN)
                                        | bit(SocialModel.Action.DECLINE_GUILD))));
                        if (++pending >= 128) break;
                    }
                }
            }
            if (ExternalGuilds.provider() == CompatibilityConfig.GuildProvider.OPAC) {
                // try-with-resources closes the party stream after at most 128 parties that report
                // the player as invited are taken.
                try (Stream<?> invitations = ((Stream<?>) ExternalGuilds.call(opacManager(player),
                        "getAllStream")).filter(party -> {
                    try { return Boolean.TRUE.equals(ExternalGuilds.call(party, "isInvited", player.getUUID())); }
                    catch (ReflectiveOperationException exception) { return false; }
                }).limit(128)) {
                    for (Object party : invitations.toList()) {
                        // Invitations become rows only while the player has no party.
                        if (group == null)
                            entries.add(entry((UUID) ExternalGuilds.call(party, "getId"),
                                    (String) ExternalGuilds.call(party, "getDefaultName"),
                                    SocialState.Relation.INVITE, player, false, "", actions
                                            & (bit(SocialModel.Action.JOIN) | bit(SocialModel.Action.DECLINE_GUILD))));
                    }
                }
                // Invites this party sent appear as GUILD_SENT rows, only when the viewer may
                // cancel them; opac passes that row's name to the member kick command.
                if (nativeGroup != null && has(actions, SocialModel.Action.CANCEL_GUILD)) {
                    try (Stream<?> invited = ((Stream<?>) ExternalGuilds.call(nativeGroup, "getInvitedPlayersStream"))
                            .limit(128)) {
                        for (Object invitation : invited.toList())
                            entries.add(entry((UUID) ExternalGuilds.call(invitation, "getUUID"),
                                    (String) ExternalGuilds.call(invitation, "getUsername"),
                                    SocialState.Relation.GUILD_SENT, player, false, "",
                                    bit(SocialModel.Action.CANCEL_GUILD)));
                    }
                }
            }
            if (ExternalGuilds.provider() == CompatibilityConfig.GuildProvider.BETTER_PARTY && group == null) {
                Object manager = betterManager(player);
                // The invitation is looked up with the current server tick, passed as a long.
                Object invitation = ((Optional<?>) ExternalGuilds.call(manager, "invitationFor", player.getUUID(),
                        (long) player.server.getTickCount())).orElse(null);
                if (invitation != null) {
                    UUID partyId = (UUID) ExternalGuilds.call(invitation, "partyId");
                    Object party = ((Optional<?>) ExternalGuilds.call(manager, "party", partyId)).orElse(null);
                    // An invitation whose party no longer exists adds no row.
                    if (party != null)
                        entries.add(entry(partyId, (String) ExternalGuilds.call(party, "name"),
                                SocialState.Relation.INVITE, player, false, "", actions
                                        & (bit(SocialModel.Action.JOIN) | bit(SocialModel.Action.DECLINE_GUILD))));
                }
            }
            // Final order is by relation, then id, so equal states give equal entry lists for
            // review and act to compare.
            entries.sort(Comparator.comparing((SocialState.Entry value) -> value.relation().ordinal())
                    .thenComparing(SocialState.Entry::id));
            return new View(ExternalGuilds.id(), group, entries, actions, "");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            // Only the first failure per provider id is logged. The group read before the failure,
            // if any, stays in the error view.
            if (WARNED.add(ExternalGuilds.id()))
                LoggerFactory.getLogger(ExternalGuildUi.class).warn(
                        "Cannot prepare guild controls for {}", ExternalGuilds.id(), exception);
            return new View(ExternalGuilds.id(), group, List.of(), 0,
                    "Não foi possível ler os controles deste mod. Nenhuma alteração foi feita.");
        }
    }

    /**
     * True only when the target may be invited. For FTB_TEAMS they must belong to a team that is
     * not a party team; for OPAC and BETTER_PARTY they must have no party. Any failure, or another
     * provider, gives false.
     */
    private static boolean inviteable(ServerPlayer player, UUID target) {
        try {
            return switch (ExternalGuilds.provider()) {
                case FTB_TEAMS -> {
                    Object manager = ExternalGuilds.call(ExternalGuilds.api(
                            "dev.ftb.mods.ftbteams.api.FTBTeamsAPI", "api"), "getManager");
                    Object team = ((Optional<?>) ExternalGuilds.call(manager, "getTeamForPlayerID", target))
                            .orElse(null);
                    yield team != null && !Boolean.TRUE.equals(ExternalGuilds.call(team, "isPartyTeam"));
                }
                case OPAC -> ExternalGuilds.call(opacManager(player), "getPartyByMember", target) == null;
                case BETTER_PARTY -> ((Optional<?>) ExternalGuilds.call(
                        betterManager(player), "partyOf", target)).isEmpty();
                default -> false;
            };
        } catch (ReflectiveOperationException | RuntimeException exception) { return false; }
    }

    /**
     * Applies one action for a revision the client got from review.
     */
    public static Result act(ServerPlayer player, String provider, long revision, SocialModel.Action action,
                             UUID target, String name, boolean toggle) {
        // The stored review is removed before anything else, so each revision works for one
        // attempt only, whatever the outcome. After a refusal the client must review again.
        Reviewed previous = REVIEWS.remove(player);
        View current = view(player);
        // Refuses when no review is stored, when the revision or provider id differs, or when the
        // fresh view no longer equals the reviewed one, e.g. because a member joined in between.
        if (previous == null || previous.revision() != revision || !current.provider().equals(provider)
                || !previous.view().equals(current))
            return message("A equipe ou suas permissões mudaram. Atualize e confirme novamente.");
        // Checked against the fresh view, which at this point equals the reviewed one.
        if (!permitted(current, action, target))
            return message("Ação indisponível para sua função ou para este jogador.");
        try {
            Result result = switch (ExternalGuilds.provider()) {
                case FTB_TEAMS -> ftb(player, current, action, target, name);
                case OPAC -> opac(player, current, action, target, name);
                case BETTER_PARTY -> better(player, current, action, target, name, toggle);
                default -> message("Sistema de equipe mudou. Atualize o menu.");
            };
            // Reached only when the dispatch returned without throwing.
            ExternalGuilds.invalidate(player.server);
            return result;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            // Reflective calls wrap the callee's exception, so the cause is unwrapped to reach a
            // CommandSyntaxException thrown by native code.
            Throwable cause = exception instanceof InvocationTargetException invocation
                    ? invocation.getCause() : exception;
            // The syntax exception's raw message is shown as is when it is a Component; otherwise
            // its text is used.
            if (cause instanceof CommandSyntaxException syntax)
                return new Result(syntax.getRawMessage() instanceof Component component ? component
                        : Component.literal(syntax.getMessage()));
            LoggerFactory.getLogger(ExternalGuildUi.class).warn(
                    "Native guild operation failed for {} / {}", ExternalGuilds.id(), action, exception);
            return message("O mod de equipe recusou a operação ou sua API está indisponível. Atualize os dados.");
        }
    }

    /**
     * Per-target actions need an entry with that id whose own mask has the bit, e.g. KICK on a
     * member row. JOIN and DECLINE_GUILD match the invitation row's party id. CREATE, LEAVE,
     * DISBAND, GUILD_FIRE and any other action read only the view-wide mask. A null target never
     * passes the first group.
     */
    public static boolean permitted(View view, SocialModel.Action action, UUID target) {
        return switch (action) {
            case INVITE, KICK, TRANSFER, CANCEL_GUILD, PROMOTE, DEMOTE, JOIN, DECLINE_GUILD ->
                    target != null && view.entries().stream()
                            .anyMatch(entry -> entry.id().equals(target) && has(entry.actions(), action));
            default -> has(view.actions(), action);
        };
    }

    /**
     * Returns the name of the first row for the id that is not an invitation. An id matched only
     * by an INVITE row, or by none, throws NoSuchElementException, which act turns into its
     * failure message.
     */
    private static String targetName(View view, UUID target) {
        return view.entries().stream().filter(entry -> entry.id().equals(target)
                && entry.relation() != SocialState.Relation.INVITE).findFirst().orElseThrow().name();
    }

    /**
     * Carries out a FTB_TEAMS action. The target is a player id, except for JOIN and
     * DECLINE_GUILD, where it is a team id.
     */
    private static Result ftb(ServerPlayer player, View view, SocialModel.Action action, UUID target,
                              String name) throws ReflectiveOperationException {
        if (action == SocialModel.Action.PROMOTE || action == SocialModel.Action.DEMOTE) {
            // Promotion and demotion go through the party team's API, using a profile built from
            // the target's id and listed name.
            Object team = nativeGroup(player);
            ExternalGuilds.call(team, action == SocialModel.Action.PROMOTE ? "promote" : "demote",
                    player, List.of(new GameProfile(target, targetName(view, target))));
            return message("Cargo atualizado pelo FTB Teams.");
        }
        if (action == SocialModel.Action.CREATE) {
            // The name is validated before it is appended to the command; a null result stops with
            // a message.
            String valid = SocialModel.validGuildName(name);
            if (valid == null) return message("Nome da equipe: 2–32 caracteres, sem códigos de formatação.");
            return command(player, FTB.get(action) + " " + valid);
        }
        // DISBAND is granted only to a sole leader, so leaving the party is what runs here.
        if (action == SocialModel.Action.DISBAND) return command(player, "ftbteams party leave");
        // A null base means the action has no FTB command, and the message returns before any
        // command is built.
        String base = FTB.get(action);
        if (base == null) return message("Operação não oferecida pelo FTB Teams.");
        String suffix = switch (action) {
            // playerToken rejects any name that could add arguments, e.g. KICK on Steve runs
            // ftbteams party kick Steve.
            case INVITE, KICK, TRANSFER -> " " + playerToken(targetName(view, target));
            // The team id from the invitation row is resolved to the team's short name. A team
            // that no longer exists makes orElseThrow throw.
            case JOIN, DECLINE_GUILD -> " " + ExternalGuilds.call(((Optional<?>) ExternalGuilds.call(
                    ExternalGuilds.call(ExternalGuilds.api("dev.ftb.mods.ftbteams.api.FTBTeamsAPI", "api"),
                            "getManager"), "getTeamByID", target)).orElseThrow(), "getShortName");
            default -> "";
        };
        return command(player, base + suffix);
    }

    /**
     * Carries out an OPAC action. name is ignored, since create runs without it.
     */
    private static Result opac(ServerPlayer player, View view, SocialModel.Action action, UUID target,
                               String name) throws ReflectiveOperationException {
        // Declining uses the party API directly. The invite is removed only if the party exists
        // and still lists the player as invited.
        if (action == SocialModel.Action.DECLINE_GUILD) {
            Object party = ExternalGuilds.call(opacManager(player), "getPartyById", target);
            if (party != null && Boolean.TRUE.equals(ExternalGuilds.call(party, "isInvited", player.getUUID()))) {
                ExternalGuilds.call(party, "uninvitePlayer", player.getUUID());
                return message("Convite recusado no OPaC.");
            }
            return message("Convite indisponível.");
        }
        if (action == SocialModel.Action.CREATE) return command(player, "oparties create");
        // Here targetName finds the GUILD_SENT row, and its name is handed to the same kick
        // command used for members.
        if (action == SocialModel.Action.CANCEL_GUILD)
            return command(player, "oparties member kick " + playerToken(targetName(view, target)));
        if (action == SocialModel.Action.PROMOTE || action == SocialModel.Action.DEMOTE) {
            // The current role comes from the target's MEMBER row and moves one step in the fixed
            // rank list, e.g. CLAIMER promoted gives index 2, so the command is oparties member
            // rank MODERATOR followed by the name.
            String current = view.entries().stream()
                    .filter(entry -> entry.id().equals(target) && entry.relation() == SocialState.Relation.MEMBER)
                    .findFirst().orElseThrow().role();
            List<String> ranks = List.of("MEMBER", "CLAIMER", "MODERATOR", "ADMIN");
            int next = ranks.indexOf(current) + (action == SocialModel.Action.PROMOTE ? 1 : -1);
            return command(player, "oparties member rank " + ranks.get(next)
                    + " " + playerToken(targetName(view, target)));
        }
        String base = OPAC.get(action);
        if (base == null) return message("Operação não oferecida pelo OPaC.");
        // TRANSFER and DISBAND append confirm, and JOIN passes the party UUID taken from the
        // invitation row.
        String suffix = switch (action) {
            case INVITE, KICK -> " " + playerToken(targetName(view, target));
            case TRANSFER -> " " + playerToken(targetName(view, target)) + " confirm";
            case JOIN -> " " + target;
            case DISBAND -> " confirm";
            default -> "";
        };
        return command(player, base + suffix);
    }

    /**
     * Carries out a BETTER_PARTY action through the party manager. Each call returns an object
     * whose message becomes the Result, and then the native party UI is resynced.
     */
    private static Result better(ServerPlayer player, View view, SocialModel.Action action, UUID target,
                                 String name, boolean toggle) throws ReflectiveOperationException {
        Object manager = betterManager(player);
        Object result;
        switch (action) {
            case CREATE -> {
                String valid = SocialModel.validGuildName(name);
                if (valid == null) return message("Nome da equipe: 2–32 caracteres, sem códigos de formatação.");
                // New parties are created invite-only in the OTHER category with size min(8,
                // configured maximum), e.g. a configured maximum of 5 gives 5 and one of 20 gives
                // 8.
                Object access = Enum.valueOf((Class<Enum>) Class.forName(
                        "dev.betterparty.party.PartyAccess"), "INVITE_ONLY");
                Object category = Enum.valueOf((Class<Enum>) Class.forName(
                        "dev.betterparty.party.PartyCategory"), "OTHER");
                int maximum = ((Number) ExternalGuilds.api("dev.betterparty.BetterPartyConfig",
                        "maximumPartySize")).intValue();
                result = ExternalGuilds.call(manager, "createParty", player, valid, access, "",
                        Math.min(8, maximum), category);
            }
            case INVITE -> {
                // Invites need the target online now, since the manager takes the player object.
                var guest = player.server.getPlayerList().getPlayer(target);
                if (guest == null) return message("Este jogador saiu do servidor.");
                result = ExternalGuilds.call(manager, "invite", player, guest, (long) player.server.getTickCount());
            }
            // JOIN and DECLINE_GUILD act on the player's pending invitation at the current tick;
            // the target id is not passed.
            case JOIN, DECLINE_GUILD -> result = ExternalGuilds.call(manager,
                    action == SocialModel.Action.JOIN ? "acceptInvite" : "denyInvite",
                    player, (long) player.server.getTickCount());
            case LEAVE, DISBAND -> result = ExternalGuilds.call(manager,
                    action == SocialModel.Action.LEAVE ? "leave" : "disband", player);
            case GUILD_FIRE -> {
                // toggle is the wanted friendly-fire state. The native call flips the state, so it
                // runs only when the current state differs. group is present here because
                // GUILD_FIRE is granted only inside a party.
                if (view.group().friendlyFire() == toggle) return message("Fogo amigo já está nessa configuração.");
                result = ExternalGuilds.call(manager, "toggleFriendlyFire", player);
            }
            case KICK -> result = ExternalGuilds.call(manager, "kick", player, playerToken(targetName(view, target)));
            case TRANSFER -> result = ExternalGuilds.call(manager, "transferLeadership", player,
                    playerToken(targetName(view, target)));
            case PROMOTE -> result = ExternalGuilds.call(manager, "promote", player,
                    playerToken(targetName(view, target)));
            case DEMOTE -> result = ExternalGuilds.call(manager, "demote", player,
                    playerToken(targetName(view, target)));
            // Any other action throws, and act's catch turns this into its refusal message.
            default -> throw new IllegalArgumentException();
        }
        Component component = (Component) ExternalGuilds.call(result, "message");
        // Sync targets are the actor, every member from the pre-action view and the target, so a
        // kicked player is refreshed too; the set removes duplicates.
        HashSet<UUID> notify = new HashSet<>();
        notify.add(player.getUUID());
        if (view.group() != null) notify.addAll(view.group().members().keySet());
        if (target != null) notify.add(target);
        // Offline ids are skipped. A sync failure is logged at debug level and does not change the
        // result.
        for (UUID id : notify) {
            ServerPlayer user = player.server.getPlayerList().getPlayer(id);
            if (user != null) {
                try { ExternalGuilds.api("dev.betterparty.network.PartyNetwork", "syncFull", user); }
                catch (ReflectiveOperationException | RuntimeException exception) {
                    LoggerFactory.getLogger(ExternalGuildUi.class).debug("Native party UI sync delayed", exception);
                }
            }
        }
        return new Result(component);
    }

    /**
     * Runs a command as the player with its output captured. It returns the last message the
     * command sent, or a generic success or refusal text based on the result count when it sent
     * none. Exceptions other than CommandSyntaxException reach the caller.
     */
    public static Result command(ServerPlayer player, String command) {
        ArrayList<Component> feedback = new ArrayList<>();
        // Collects every message the command sends. shouldInformAdmins returning false keeps the
        // command from being reported to operators.
        CommandSource source = new CommandSource() {
            @Override public void sendSystemMessage(Component component) { feedback.add(component); }
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
            @Override public boolean shouldInformAdmins() { return false; }
        };
        try {
            int result = player.server.getCommands().getDispatcher().execute(command,
                    player.createCommandSourceStack().withSource(source));
            if (!feedback.isEmpty()) return new Result(feedback.getLast());
            return message(result > 0 ? "Alteração processada pelo mod de equipe."
                    : "O mod de equipe recusou esta alteração.");
        } catch (CommandSyntaxException exception) {
            return new Result(exception.getRawMessage() instanceof Component component
                    ? component : Component.literal(exception.getMessage()));
        }
    }

    /**
     * Accepts only 1 to 16 letters, digits or underscores, so a name cannot add spaces or extra
     * arguments to a built command. Null or anything else throws IllegalArgumentException.
     */
    public static String playerToken(String name) {
        if (name == null || !name.matches("[A-Za-z0-9_]{1,16}"))
            throw new IllegalArgumentException("Invalid native player name");
        return name;
    }
    /**
     * Keeps the first max characters, e.g. a 70-character name limited to 64 keeps 64 and a
     * shorter one is returned unchanged.
     */
    private static String limit(String value, int max) {
        return value.length() <= max ? value : value.substring(0, max);
    }
    private static Result message(String text) { return new Result(LocalizedText.component(text)); }
    /**
     * No instances are made; every member is static.
     */
    private ExternalGuildUi() {}
}
