/*
 * Holds the social state: guilds, friendships, pending friend requests, pending guild invites,
 * known player names and per-player friend-fire flags. All changes go through act, which applies
 * one action only when the caller's revision matches and then bumps the revision. save writes
 * everything to NBT. load rebuilds a model from NBT and re-applies the name, uniqueness,
 * membership and size limits rather than trusting the data. Other code reads through guild,
 * friends, allied and protectedPair.
 */
package com.pribefen.tensuraevolution.core;

import java.text.Normalizer;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class SocialModel {
    /**
     * MEMBERS caps one guild's size, FRIENDS caps each player's friend set, and PENDING caps both
     * the incoming and outgoing queues of requests and invites.
     */
    public static final int MEMBERS = 64, FRIENDS = 128, PENDING = 64;
    public enum Action { CREATE, INVITE, JOIN, DECLINE_GUILD, LEAVE, KICK, TRANSFER, DISBAND, GUILD_FIRE,
        REQUEST_FRIEND, ACCEPT_FRIEND, DECLINE_FRIEND, CANCEL_FRIEND, REMOVE_FRIEND, FRIEND_FIRE,
        CANCEL_GUILD, PROMOTE, DEMOTE }

    /**
     * The leader is added to members at construction, and members keeps insertion order. When fire
     * is true, members are not protected from each other.
     */
    public static final class Guild {
        public final UUID id; public final String name; private UUID leader; private boolean fire;
        private final LinkedHashSet<UUID> members = new LinkedHashSet<>();
        private Guild(UUID id, String name, UUID leader) {
            this.id = id; this.name = name; this.leader = leader; members.add(leader);
        }
        public UUID leader() { return leader; }
        public boolean fire() { return fire; }
        public Set<UUID> members() { return Collections.unmodifiableSet(members); }
    }

    /**
     * Guilds are keyed by id in insertion order, which fixes their order in save.
     */
    private final Map<UUID, Guild> guilds = new LinkedHashMap<>();
    /**
     * Player to guild id. This map must mirror Guild.members, and every place that changes one
     * also changes the other.
     */
    private final Map<UUID, UUID> membership = new HashMap<>();
    /**
     * Friendship is stored in both directions, and act adds and removes both sides together.
     */
    private final Map<UUID, LinkedHashSet<UUID>> friends = new HashMap<>();
    /**
     * Keyed by the request's target and holding its senders, so outgoing requests must be found by
     * scanning.
     */
    private final Map<UUID, LinkedHashSet<UUID>> requests = new HashMap<>();
    private final Map<UUID, LinkedHashSet<UUID>> invites = new HashMap<>();
    // guild invites are keyed by invited player and contain the inviting leader's guild id.
    private final Map<UUID, String> names = new HashMap<>(); private final Set<UUID> friendFire = new HashSet<>();
    /**
     * Bumped by every successful act and by a changed name. act rejects a call whose expected
     * value differs.
     */
    private long revision;

    public long revision() { return revision; }
    /**
     * A player without a guild yields a null id, and looking up null finds no guild.
     */
    public Guild guild(UUID player) { return guilds.get(membership.get(player)); }
    public Guild byId(UUID id) { return guilds.get(id); }
    public String name(UUID id) { return names.getOrDefault(id, id.toString().substring(0, 8)); }
    public boolean known(UUID id) { return names.containsKey(id); }
    /**
     * Stores at most the first 64 characters and changes the revision only when the stored name
     * differs.
     */
    public void remember(UUID id, String name) { if (name != null && !name.equals(names.get(id))) { names.put(id, name.substring(0, Math.min(64, name.length()))); revision++; } }
    private static Set<UUID> read(Map<UUID, LinkedHashSet<UUID>> map, UUID id) {
        LinkedHashSet<UUID> s = map.get(id); return s == null ? Collections.emptySet() : Collections.unmodifiableSet(s);
    }
    public Set<UUID> friends(UUID id) { return read(friends, id); }
    public Set<UUID> requests(UUID id) { return read(requests, id); }
    public Set<UUID> invites(UUID id) { return read(invites, id); }
    /**
     * Scans every target's sender set, so the cost grows with the number of players who have
     * pending requests.
     */
    public Set<UUID> outgoing(UUID id) {
        LinkedHashSet<UUID> result = new LinkedHashSet<>();
        requests.forEach((target, senders) -> { if (senders.contains(id)) result.add(target); });
        return Collections.unmodifiableSet(result);
    }
    public Set<UUID> guildOutgoing(UUID id) {
        LinkedHashSet<UUID> result = new LinkedHashSet<>();
        invites.forEach((target, guilds) -> { if (guilds.contains(id)) result.add(target); });
        return Collections.unmodifiableSet(result);
    }
    public boolean friendFire(UUID id) { return friendFire.contains(id); }
    public boolean friendship(UUID a, UUID b) { LinkedHashSet<UUID> f = friends.get(a); return f != null && f.contains(b); }
    /**
     * The containsKey check keeps two guildless players from matching because both of their guild
     * lookups are null.
     */
    public boolean allied(UUID a, UUID b) { return a != null && b != null && (a.equals(b) || friendship(a, b) || membership.containsKey(a) && Objects.equals(membership.get(a), membership.get(b))); }
    public boolean protectedPair(UUID a, UUID b) {
        if (a == null || b == null || a.equals(b)) return false;
        // The guild rule wins: guildmates with fire on are not protected even if they are also
        // friends.
        Guild g = guild(a); if (g != null && g.members.contains(b)) return !g.fire;
        return friendship(a, b) && (!friendFire(a) || !friendFire(b));
    }

    /** Returns the normalized guild name, or null when its length or characters are not allowed. */
    public static String validGuildName(String input) {
        if (input == null) return null;
        // Length is counted in code points after strip and NFKC, so a character outside the basic
        // plane counts once. Control characters, format characters and code point 167 are refused.
        String value = Normalizer.normalize(input.strip(), Normalizer.Form.NFKC);
        int length = value.codePointCount(0, value.length());
        if (length < 2 || length > 32 || value.codePoints().anyMatch(code ->
                Character.isISOControl(code) || code == 167 || Character.getType(code) == Character.FORMAT))
            return null;
        return value;
    }
    /**
     * Makes name uniqueness case-insensitive under the root locale.
     */
    private static String key(String v) { return v.toLowerCase(Locale.ROOT); }
    private static void add(Map<UUID, LinkedHashSet<UUID>> m, UUID k, UUID v) { m.computeIfAbsent(k, x -> new LinkedHashSet<>()).add(v); }
    /**
     * Empty sets are dropped, so a key exists only while it has entries.
     */
    private static void remove(Map<UUID, LinkedHashSet<UUID>> m, UUID k, UUID v) { LinkedHashSet<UUID> s = m.get(k); if (s != null) { s.remove(v); if (s.isEmpty()) m.remove(k); } }

    /** Applies one action when the expected revision matches and returns the message for the player. */
    public String act(UUID actor, long expected, Action action, UUID target, String text, boolean enabled) {
        // For example, a menu opened at revision 5 fails once another change has moved the
        // revision to 6. No early return changes the revision.
        if (actor == null || action == null || expected != revision) return "Dados mudaram. Atualize o menu e tente novamente.";
        Guild g = guild(actor); boolean leader = g != null && g.leader.equals(actor);
        switch (action) {
            // Membership is checked before the name. The new guild gets a random id, and any
            // invites the creator had are cleared.
            case CREATE -> {
                String name = validGuildName(text);
                if (g != null) return "Você já pertence a uma guilda.";
                if (name == null) return "Nome de guilda: 2–32 caracteres, sem códigos de formatação.";
                if (guilds.values().stream().anyMatch(x -> key(x.name).equals(key(name)))) return "Este nome de guilda já existe.";
                Guild fresh = new Guild(UUID.randomUUID(), name, actor);
                guilds.put(fresh.id, fresh); membership.put(actor, fresh.id); invites.remove(actor);
            }
            case INVITE -> {
                // A true leader flag guarantees g is non-null in this branch and in the later
                // leader-only branches.
                if (!leader) return "Só o líder pode convidar.";
                if (target == null || target.equals(actor) || !known(target)) return "Escolha um jogador conhecido pelo servidor.";
                if (guild(target) != null) return "Este jogador já está em uma guilda.";
                // The size check counts only current members, not pending invites, so accepted
                // invites can still meet a full guild at JOIN.
                if (g.members.size() >= MEMBERS || invites(target).size() >= PENDING || guildOutgoing(g.id).size() >= PENDING)
                    return "Limite de membros ou convites atingido.";
                if (invites(target).contains(g.id)) return "Convite já enviado.";
                add(invites, target, g.id);
            }
            case JOIN -> {
                // Here target is a guild id, not a player. A successful join clears all of the
                // actor's other invites.
                Guild chosen = byId(target);
                if (g != null || chosen == null || !invites(actor).contains(target)) return "Convite indisponível.";
                if (chosen.members.size() >= MEMBERS) return "Esta guilda está cheia.";
                chosen.members.add(actor); membership.put(actor, target); invites.remove(actor);
            }
            case DECLINE_GUILD -> { if (!invites(actor).contains(target)) return "Convite indisponível."; remove(invites, actor, target); }
            case LEAVE -> {
                if (g == null) return "Você não pertence a uma guilda.";
                // A sole leader may leave, and the now empty guild is dissolved. A leader with
                // other members must transfer leadership or disband.
                if (leader && g.members.size() > 1) return "Transfira a liderança antes de sair ou dissolva a guilda.";
                g.members.remove(actor); membership.remove(actor); if (g.members.isEmpty()) dissolve(g);
            }
            case KICK -> {
                if (!leader || target == null || target.equals(actor) || !g.members.contains(target)) return "Remoção sem permissão ou membro inválido.";
                g.members.remove(target); membership.remove(target);
            }
            // The previous leader stays as an ordinary member.
            case TRANSFER -> { if (!leader || target == null || target.equals(actor) || !g.members.contains(target)) return "Escolha outro membro da sua guilda."; g.leader = target; }
            case DISBAND -> { if (!leader) return "Só o líder pode dissolver a guilda."; dissolve(g); }
            case GUILD_FIRE -> { if (!leader) return "Só o líder controla o fogo amigo da guilda."; g.fire = enabled; }
            case REQUEST_FRIEND -> {
                if (target == null || target.equals(actor) || !known(target)) return "Escolha outro jogador conhecido pelo servidor.";
                if (friends(actor).contains(target)) return "Vocês já são amigos.";
                // A request in the opposite direction does not become a friendship here. Both
                // requests can be pending until one is accepted.
                if (requests(target).contains(actor)) return "Pedido já enviado.";
                if (friends(actor).size() >= FRIENDS || friends(target).size() >= FRIENDS || requests(target).size() >= PENDING || outgoing(actor).size() >= PENDING)
                    return "Limite de amigos ou pedidos atingido.";
                add(requests, target, actor);
            }
            case ACCEPT_FRIEND -> {
                if (!requests(actor).contains(target)) return "Pedido indisponível.";
                if (friends(actor).size() >= FRIENDS || friends(target).size() >= FRIENDS) return "Limite de amigos atingido.";
                // Both request directions are removed, which clears the reverse request if each
                // player had asked the other.
                add(friends, actor, target); add(friends, target, actor); remove(requests, actor, target); remove(requests, target, actor);
            }
            case DECLINE_FRIEND -> { if (!requests(actor).contains(target)) return "Pedido indisponível."; remove(requests, actor, target); }
            // Withdraws the actor's own request to target.
            case CANCEL_FRIEND -> { if (!requests(target).contains(actor)) return "Pedido indisponível."; remove(requests, target, actor); }
            case REMOVE_FRIEND -> { if (!friends(actor).contains(target)) return "Amizade indisponível."; remove(friends, actor, target); remove(friends, target, actor); }
            // Always succeeds and bumps the revision, even when the flag already had that value.
            case FRIEND_FIRE -> { if (enabled) friendFire.add(actor); else friendFire.remove(actor); }
            case CANCEL_GUILD -> { if (!leader || !invites(target).contains(g.id)) return "Convite indisponível ou sem permissão."; remove(invites, target, g.id); }
            // Always rejected, so the revision stays unchanged.
            case PROMOTE, DEMOTE -> { return "A guilda interna usa apenas líder e membros."; }
        }
        revision++; return "Alteração confirmada.";
    }
    private void dissolve(Guild g) {
        // Clears every member's membership and removes this guild from all invite sets, dropping
        // any sets left empty.
        for (UUID m : g.members) membership.remove(m); guilds.remove(g.id);
        invites.values().forEach(s -> s.remove(g.id)); invites.values().removeIf(Set::isEmpty);
    }

    private static CompoundTag pair(UUID a, UUID b) { CompoundTag t = new CompoundTag(); t.putUUID("a", a); t.putUUID("b", b); return t; }
    public CompoundTag save() {
        CompoundTag root = new CompoundTag(); root.putInt("schema", 1); root.putLong("revision", revision);
        // Friend-fire flags travel on the player entries, so only players present in names are
        // written with their flag.
        ListTag players = new ListTag(); names.forEach((id, name) -> { CompoundTag t = new CompoundTag(); t.putUUID("id", id); t.putString("name", name); t.putBoolean("fire", friendFire(id)); players.add(t); });
        root.put("players", players);
        ListTag list = new ListTag(); guilds.values().forEach(g -> { CompoundTag t = new CompoundTag(); t.putUUID("id", g.id); t.putUUID("leader", g.leader); t.putString("name", g.name); t.putBoolean("fire", g.fire); ListTag m = new ListTag(); g.members.forEach(x -> { CompoundTag n = new CompoundTag(); n.putUUID("id", x); m.add(n); }); t.put("members", m); list.add(t); }); root.put("guilds", list);
        // Each edge is saved as a and b. Friends appear once per direction, requests as target
        // then sender, and invites as player then guild id.
        for (var e : Map.of("friends", friends, "requests", requests, "invites", invites).entrySet()) {
            ListTag edges = new ListTag(); e.getValue().forEach((a, s) -> s.forEach(b -> edges.add(pair(a, b)))); root.put(e.getKey(), edges);
        }
        return root;
    }
    public static SocialModel load(CompoundTag root) {
        // A negative stored revision is clamped to 0, and names are cut to 64 characters as in
        // remember.
        SocialModel model = new SocialModel(); model.revision = Math.max(0, root.getLong("revision"));
        for (Tag value : root.getList("players", Tag.TAG_COMPOUND)) { CompoundTag t = (CompoundTag) value; if (t.hasUUID("id")) { model.names.put(t.getUUID("id"), t.getString("name").substring(0, Math.min(64, t.getString("name").length()))); if (t.getBoolean("fire")) model.friendFire.add(t.getUUID("id")); } }
        // Holds lowercased names, so the first guild with a name wins and later case variants are
        // skipped.
        HashSet<String> taken = new HashSet<>();
        for (Tag value : root.getList("guilds", Tag.TAG_COMPOUND)) {
            CompoundTag t = (CompoundTag) value; String name = validGuildName(t.getString("name"));
            if (name == null || !t.hasUUID("id") || !t.hasUUID("leader") || !taken.add(key(name))) continue;
            // Skips a repeated id and a guild whose leader already belongs to an earlier guild.
            UUID id = t.getUUID("id"), leader = t.getUUID("leader"); if (model.guilds.containsKey(id) || model.membership.containsKey(leader)) continue;
            Guild g = new Guild(id, name, leader); g.fire = t.getBoolean("fire"); model.membership.put(leader, id);
            // The leader is registered before the loop, so a leader entry in the list is skipped.
            // Members already in another guild and members beyond MEMBERS are dropped.
            for (Tag m : t.getList("members", Tag.TAG_COMPOUND)) { CompoundTag c = (CompoundTag) m; if (c.hasUUID("id") && g.members.size() < MEMBERS && !model.membership.containsKey(c.getUUID("id"))) { UUID member = c.getUUID("id"); g.members.add(member); model.membership.put(member, id); } }
            model.guilds.put(id, g);
        }
        // Friends load before requests, so the friendship check on requests sees them. Each
        // friendship arrives twice, and the set-based add makes the repeat harmless. Invites are
        // kept only for an existing guild and a player who has no guild.
        for (String kind : List.of("friends", "requests", "invites")) for (Tag value : root.getList(kind, Tag.TAG_COMPOUND)) {
            CompoundTag t = (CompoundTag) value; if (!t.hasUUID("a") || !t.hasUUID("b")) continue; UUID a = t.getUUID("a"), b = t.getUUID("b");
            if (kind.equals("friends")) { if (!a.equals(b) && model.friends(a).size() < FRIENDS && model.friends(b).size() < FRIENDS) { add(model.friends, a, b); add(model.friends, b, a); } }
            else if (kind.equals("requests")) { if (!a.equals(b) && !model.friendship(a, b) && model.requests(a).size() < PENDING && model.outgoing(b).size() < PENDING) add(model.requests, a, b); }
            else if (model.byId(b) != null && model.guild(a) == null && model.invites(a).size() < PENDING && model.guildOutgoing(b).size() < PENDING) add(model.invites, a, b);
        }
        return model;
    }
}
