/*
 * Reads guild or party membership from the external mod chosen in the guild-provider config,
 * calling its API by reflection. group is the entry point: it consults a per-server cache that is
 * valid for one server tick. On a miss, read checks that the mod is loaded and dispatches to ftb,
 * opac or better, which build a Group through the call and api helpers. allied and protects answer
 * from that Group, and any failure logs once and acts as no group.
 */
package com.pribefen.tensuraevolution.core;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.neoforged.fml.ModList;

import org.slf4j.LoggerFactory;

/** Optional read-only guild/party membership facade for supported external providers. */
public final class ExternalGuilds {

    /**
     * Snapshot of one external group: its id, display name, leader, member UUIDs mapped to names,
     * and whether members may hurt each other.
     */
    public record Group(UUID id, String name, UUID leader, Map<UUID, String> members,
                        boolean friendlyFire) {
        public Group {
            // Map.copyOf makes the members immutable and rejects null keys or values; its
            // iteration order is unspecified, so the insertion order the readers build is not
            // kept.
            members = Map.copyOf(members);
        }
    }

    /**
     * Warning keys already logged, so each missing mod and each provider read failure is reported
     * once while the class is loaded.
     */
    private static final Set<String> warned = new HashSet<>();

    /**
     * Lookups for one server tick under one provider; absent groups are stored as empty Optionals.
     */
    private record Cache(long tick, CompatibilityConfig.GuildProvider provider,
                         Map<UUID, Optional<Group>> values) {
    }

    /**
     * One cache per server, weakly keyed so a dropped server's cache can be collected.
     */
    private static final WeakHashMap<MinecraftServer, Cache> caches = new WeakHashMap<>();

    public static CompatibilityConfig.GuildProvider provider() {
        return CompatibilityConfig.value(CompatibilityConfig.GUILD_PROVIDER);
    }

    /**
     * Any provider other than INTERNAL switches membership reads to an external mod.
     */
    public static boolean active() {
        return provider() != CompatibilityConfig.GuildProvider.INTERNAL;
    }

    /**
     * The lower-cased provider name, used in log messages and warning keys.
     */
    public static String id() {
        return provider().name().toLowerCase(Locale.ROOT);
    }

    /**
     * True for the listed social actions about guild membership or guild settings; every other
     * action returns false.
     */
    public static boolean guildAction(SocialModel.Action action) {
        return switch (action) {
            case CREATE, INVITE, JOIN, DECLINE_GUILD, LEAVE, KICK, TRANSFER, DISBAND, GUILD_FIRE,
                 CANCEL_GUILD, PROMOTE, DEMOTE -> true;
            default -> false;
        };
    }

    /**
     * The mod id that must be loaded for the chosen provider; the default branch covers INTERNAL.
     */
    public static String modId() {
        return switch (provider()) {
            case FTB_TEAMS -> "ftbteams";
            case OPAC -> "openpartiesandclaims";
            case BETTER_PARTY -> "better_party";
            default -> "tensurarpg";
        };
    }

    /**
     * Returns the player's external group, or null when inactive, given null arguments, not in a
     * group, or when the read fails.
     */
    public static Group group(MinecraftServer server, UUID player) {
        if (!active() || server == null || player == null) return null;
        Cache cache = caches.get(server);
        long tick = server.getTickCount();
        // The cache is replaced when the tick advances or the configured provider changes, so each
        // player is read at most once per tick per provider.
        if (cache == null || cache.tick() != tick || cache.provider() != provider()) {
            cache = new Cache(tick, provider(), new HashMap<>());
            caches.put(server, cache);
        }
        // The Optional wrapper lets a null result be cached, since computeIfAbsent stores nothing
        // for a null mapping.
        return cache.values().computeIfAbsent(player, key ->
                Optional.ofNullable(read(server, key))).orElse(null);
    }

    private static Group read(MinecraftServer server, UUID player) {
        // A missing provider mod yields null and a single warning keyed with the missing: prefix.
        if (ModList.get() == null || !ModList.get().isLoaded(modId())) {
            if (warned.add("missing:" + id())) {
                LoggerFactory.getLogger(ExternalGuilds.class).warn(
                        "Selected guild provider {} is not installed; internal guild data retained but not used", id());
            }
            return null;
        }
        // Any reflection, runtime or linkage failure from the provider collapses to null, with one
        // warning per provider id.
        try {
            return switch (provider()) {
                case FTB_TEAMS -> ftb(server, player);
                case OPAC -> opac(server, player);
                case BETTER_PARTY -> better(server, player);
                default -> null;
            };
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            if (warned.add(id())) {
                LoggerFactory.getLogger(ExternalGuilds.class).warn(
                        "Cannot read {} guild API; internal guilds are not substituted", id(), exception);
            }
            return null;
        }
    }

    /** Invokes the first public method whose name, arity and argument types match. */
    static Object call(Object receiver, String name, Object... arguments) throws ReflectiveOperationException {
        // A Class receiver means a static call, so invoke is given a null target.
        Class<?> owner = receiver instanceof Class<?> type ? type : receiver.getClass();
        // getMethods lists public methods, including inherited ones, in no fixed order, so the
        // first compatible overload found wins.
        for (Method method : owner.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != arguments.length) continue;
            Class<?>[] parameters = method.getParameterTypes();
            boolean compatible = true;
            for (int index = 0; index < parameters.length; index++) {
                // A null argument matches any parameter; other arguments must be instances of the
                // parameter type, with primitives compared through their wrappers.
                if (arguments[index] != null && !boxed(parameters[index]).isInstance(arguments[index])) {
                    compatible = false;
                }
            }
            if (compatible) {
                // A public method on a non-public class can still be inaccessible, so access is
                // forced when canAccess says no.
                if (!method.canAccess(receiver instanceof Class<?> ? null : receiver)) method.trySetAccessible();
                return method.invoke(receiver instanceof Class<?> ? null : receiver, arguments);
            }
        }
        // No match raises NoSuchMethodException, which read turns into null.
        throw new NoSuchMethodException(owner.getName() + "." + name);
    }

    /**
     * Loads the class by name and calls one of its static methods.
     */
    static Object api(String className, String name, Object... arguments) throws ReflectiveOperationException {
        return call(Class.forName(className), name, arguments);
    }

    /**
     * Maps long, int, boolean, double and float to their wrappers so isInstance can test boxed
     * arguments; any other type comes back unchanged.
     */
    private static Class<?> boxed(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == long.class) return Long.class;
        if (type == int.class) return Integer.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        return type;
    }

    /**
     * Drops the cached lookups for a server, so the next group call reads fresh data.
     */
    public static void invalidate(MinecraftServer server) {
        caches.remove(server);
    }

    private static String text(Object value) {
        // Components give their plain string; anything else goes through String.valueOf, so null
        // becomes "null".
        return value instanceof Component component ? component.getString() : String.valueOf(value);
    }

    /**
     * FTB Teams lookup. A team that is not a party team yields null, and friendly fire comes from
     * the EXTERNAL_GUILD_FIRE setting.
     */
    private static Group ftb(MinecraftServer server, UUID player) throws ReflectiveOperationException {
        Object api = api("dev.ftb.mods.ftbteams.api.FTBTeamsAPI", "api");
        Object manager = call(api, "getManager");
        Object team = ((Optional<?>) call(manager, "getTeamForPlayerID", player)).orElse(null);
        if (team == null || !Boolean.TRUE.equals(call(team, "isPartyTeam"))) return null;
        Map<UUID, String> members = new LinkedHashMap<>();
        for (Object member : (Collection<?>) call(team, "getMembers")) {
            // Member names come from the team manager, keyed by the member UUID.
            members.put((UUID) member, text(call(manager, "getPlayerName", member)));
        }
        return new Group((UUID) call(team, "getTeamId"), text(call(team, "getName")),
                (UUID) call(team, "getOwner"), members,
                CompatibilityConfig.value(CompatibilityConfig.EXTERNAL_GUILD_FIRE));
    }

    /**
     * Open Parties and Claims lookup through its server API instance for this server.
     */
    private static Group opac(MinecraftServer server, UUID player) throws ReflectiveOperationException {
        Object api = api("xaero.pac.common.server.api.OpenPACServerAPI", "get", server);
        Object party = call(call(api, "getPartyManager"), "getPartyByMember", player);
        if (party == null) return null;
        Object owner = call(party, "getOwner");
        UUID leader = (UUID) call(owner, "getUUID");
        Map<UUID, String> members = new LinkedHashMap<>();
        // Try-with-resources closes the member stream after it is collected.
        try (var stream = (Stream<?>) call(party, "getMemberInfoStream")) {
            for (Object member : stream.toList()) {
                members.put((UUID) call(member, "getUUID"), text(call(member, "getUsername")));
            }
        }
        // The owner is added if the member stream did not list them.
        members.putIfAbsent(leader, text(call(owner, "getUsername")));
        String name = text(call(party, "getDefaultName"));
        Object configs = call(api, "getPlayerConfigManager");
        // A non-blank PARTY_NAME in the owner's effective config replaces the party's default
        // name.
        Object config = call(configs, "getPartyOwnerConfig", leader);
        if (config != null) {
            Class<?> options = Class.forName("xaero.pac.common.server.player.config.api.v2.PlayerConfigOptions");
            Object option = options.getField("PARTY_NAME").get(null);
            Object effective = call(config, "getEffective", option);
            if (effective instanceof String value && !value.isBlank()) name = value;
        }
        return new Group((UUID) call(party, "getId"), name, leader, members,
                CompatibilityConfig.value(CompatibilityConfig.EXTERNAL_GUILD_FIRE));
    }

    /**
     * Better Party lookup; a party without a leader yields null.
     */
    private static Group better(MinecraftServer server, UUID player) throws ReflectiveOperationException {
        Object party = ((Optional<?>) api("dev.betterparty.api.v1.server.BetterPartyServerApi", "partyOf",
                server, player)).orElse(null);
        if (party == null) return null;
        Map<UUID, String> members = new LinkedHashMap<>();
        for (Object member : (Collection<?>) call(party, "members")) {
            members.put((UUID) call(member, "playerId"), text(call(member, "name")));
        }
        Object leader = ((Optional<?>) call(party, "leader")).orElse(null);
        if (leader == null) return null;
        // Friendly fire is on when the party enables it or when the mod's config does not allow
        // friendly-fire protection.
        return new Group((UUID) call(party, "partyId"), text(call(party, "name")),
                (UUID) call(leader, "playerId"), members,
                Boolean.TRUE.equals(call(party, "friendlyFire"))
                        || !Boolean.TRUE.equals(api("dev.betterparty.BetterPartyConfig",
                        "friendlyFireProtectionAllowed")));
    }

    /**
     * Display name for a UUID: the online player's profile, then the server profile cache, or else
     * the first eight characters of the UUID string.
     */
    private static String name(MinecraftServer server, UUID id) {
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        if (player != null) return player.getGameProfile().getName();
        GameProfileCache cache = server.getProfileCache();
        return cache == null ? id.toString().substring(0, 8)
                : cache.get(id).map(GameProfile::getName).orElse(id.toString().substring(0, 8));
    }

    /**
     * True when second is in first's group; membership is read only from first's side.
     */
    public static boolean allied(MinecraftServer server, UUID first, UUID second) {
        Group group = group(server, first);
        return group != null && group.members().containsKey(second);
    }

    /**
     * True when second is in first's group and that group has friendly fire turned off.
     */
    public static boolean protects(MinecraftServer server, UUID first, UUID second) {
        Group group = group(server, first);
        return group != null && group.members().containsKey(second) && !group.friendlyFire();
    }

    private ExternalGuilds() {
    }
}
