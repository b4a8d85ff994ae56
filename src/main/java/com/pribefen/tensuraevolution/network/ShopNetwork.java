/*
 * Carries the skill shop between client and server: the client sends buy, starter-choice and
 * sync-request packets, and the server answers with a per-transaction result packet and with state
 * packets that carry skill points, the starter choice and item quotes. register must run before
 * any send; the three server-bound receivers are always installed, and the two client-bound ones
 * only in a client environment. Purchases go through purchase, which replays the stored result for
 * a repeated transaction and refreshes the player's state after a success. Catalog requests are
 * queued per player and served from tick, which builds a full quote list step by step in a Pending
 * job under a time budget and sends it once every entry is quoted.
 */
package com.pribefen.tensuraevolution.network;

import com.pribefen.tensuraevolution.core.AffinitySystem;
import com.pribefen.tensuraevolution.core.BuildAffinityPricing;
import com.pribefen.tensuraevolution.core.CharacterReset;
import com.pribefen.tensuraevolution.core.NightmareContentRules;
import com.pribefen.tensuraevolution.core.ProgressionData;
import com.pribefen.tensuraevolution.core.ShopMode;
import com.pribefen.tensuraevolution.core.ShopSkillBlacklist;
import com.pribefen.tensuraevolution.core.ShopState;
import com.pribefen.tensuraevolution.core.SkillCatalog;
import com.pribefen.tensuraevolution.core.SkillPointSystem;
import com.pribefen.tensuraevolution.core.TrulyUniqueShop;

import dev.architectury.networking.NetworkManager;
import dev.architectury.networking.forge.NetworkManagerImpl;
import dev.architectury.platform.Platform;
import dev.architectury.utils.Env;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.LoggerFactory;

public final class ShopNetwork {
    /**
     * Channel ids shared by sender and receiver; both sides must use the same strings, and the
     * byte layout written for each id must match what its receiver reads.
     */
    private static final ResourceLocation BUY_ID = ResourceLocation.parse("tensurarpg:shop_buy_v2");
    private static final ResourceLocation STARTER_ID = ResourceLocation.parse("tensurarpg:shop_starter_v2");
    private static final ResourceLocation REQUEST_SYNC_ID = ResourceLocation.parse("tensurarpg:shop_sync_request_v2");
    private static final ResourceLocation SYNC_STATE_ID = ResourceLocation.parse("tensurarpg:shop_sync_state_v5");
    private static final ResourceLocation RESULT_ID = ResourceLocation.parse("tensurarpg:shop_result_v3");
    /**
     * Most recent response per player UUID, used to replay a retried transaction; unlike the weak
     * maps below, entries stay until forget removes them.
     */
    private static final Map<UUID, ShopState.Response> lastResults = new HashMap<>();

    private static boolean registered;
    /**
     * At most one queued sync request per player; weak keys let entries go once the player object
     * is no longer referenced.
     */
    private static final Map<ServerPlayer, Request> requests = new WeakHashMap<>();
    /**
     * Game time at which a request for this player was last served, used by the four-tick throttle
     * in process.
     */
    private static final Map<ServerPlayer, Long> lastRequest = new WeakHashMap<>();
    /**
     * The player's catalog quoting job, kept across ticks until it is rebuilt, refreshed or
     * forgotten.
     */
    private static final Map<ServerPlayer, Pending> pending = new WeakHashMap<>();
    /**
     * Index of the player that the next tick starts with, per server.
     */
    private static final Map<MinecraftServer, Integer> nextPlayer = new WeakHashMap<>();
    /**
     * Incremented by every new Pending, so each built catalog carries a version the client can
     * echo back.
     */
    private static long nextVersion;

    private ShopNetwork() {
    }

    /**
     * The flag plus synchronized makes a second call return without registering any receiver
     * twice.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        // All fields are read from the buffer inside the receiver, and only the decoded values are
        // captured by the queued task that calls purchase.
        NetworkManager.registerReceiver(NetworkManager.Side.C2S, BUY_ID, (buffer, context) -> {
            ResourceLocation skill = buffer.readResourceLocation();
            int transaction = buffer.readVarInt();
            int expectedCost = buffer.readVarInt();
            context.queue(() -> {
                Player current = context.getPlayer();
                if (current instanceof ServerPlayer player) {
                    purchase(player, skill, transaction, false, expectedCost);
                }
            });
        });
        NetworkManager.registerReceiver(NetworkManager.Side.C2S, REQUEST_SYNC_ID, (buffer, context) -> {
            boolean catalog = buffer.readBoolean();
            long version = buffer.readLong();
            ResourceLocation priority = buffer.readBoolean() ? buffer.readResourceLocation() : null;
            context.queue(() -> {
                Player current = context.getPlayer();
                if (!(current instanceof ServerPlayer player)) {
                    return;
                }
                Request existing = requests.get(player);
                // A new catalog request always replaces the queued one, but a plain sync never
                // replaces a queued catalog request; for example, queued catalog=true followed by
                // catalog=false keeps the catalog request.
                if (catalog || existing == null || !existing.catalog()) {
                    requests.put(player, new Request(catalog, version, priority));
                }
            });
        });
        NetworkManager.registerReceiver(NetworkManager.Side.C2S, STARTER_ID, (buffer, context) -> {
            ResourceLocation skill = buffer.readResourceLocation();
            int transaction = buffer.readVarInt();
            context.queue(() -> {
                Player current = context.getPlayer();
                if (current instanceof ServerPlayer player) {
                    purchase(player, skill, transaction, true, 0);
                }
            });
        });
        // Client-bound receivers exist only in a client environment; otherwise the payload types
        // are only declared so the server can send them.
        if (Platform.getEnvironment() == Env.CLIENT) {
            NetworkManager.registerReceiver(NetworkManager.Side.S2C, RESULT_ID, (buffer, context) -> {
                int transaction = buffer.readVarInt();
                ResourceLocation skill = buffer.readResourceLocation();
                boolean success = buffer.readBoolean();
                // The 1024 limit matches the limit used by writeUtf in sendResult.
                String message = buffer.readUtf(1024);
                int points = buffer.readVarInt();
                boolean starterChosen = buffer.readBoolean();
                String starterId = buffer.readUtf();
                // The quote is present only when the server found the skill in its catalog.
                ShopState.Item quote = buffer.readBoolean() ? readItem(buffer) : null;
                context.queue(() -> {
                    if (context.getPlayer() != null) {
                        ShopState.result(new ShopState.Response(context.getPlayer().getUUID(), transaction, skill, success, message),
                                points, starterChosen, starterId, quote);
                        ProgressionData.setSkillPoints(context.getPlayer(), points);
                    }
                });
            });
            NetworkManager.registerReceiver(NetworkManager.Side.S2C, SYNC_STATE_ID, (buffer, context) -> {
                boolean complete = buffer.readBoolean();
                long version = buffer.readLong();
                int points = buffer.readVarInt();
                boolean starterChosen = buffer.readBoolean();
                String starterId = buffer.readUtf();
                int count = buffer.readVarInt();
                // A complete catalog may hold up to 16384 items, while a partial message (a single
                // priority quote or a bare state update) holds at most one; any other count aborts
                // decoding with an exception.
                if (count < 0 || count > (complete ? 16_384 : 1)) {
                    throw new IllegalArgumentException("Invalid shop catalog size");
                }
                Map<ResourceLocation, ShopState.Item> items = new LinkedHashMap<>();
                for (int index = 0; index < count; index++) {
                    // Ids travel as strings and are parsed back, matching writeUtf of the id text
                    // in send.
                    ResourceLocation id = ResourceLocation.parse(buffer.readUtf());
                    items.put(id, readItem(buffer));
                }
                context.queue(() -> {
                    if (context.getPlayer() != null) {
                        ProgressionData.setSkillPoints(context.getPlayer(), points);
                        ShopState.receiveQuotes(context.getPlayer().getUUID(), points, starterChosen, starterId, items, complete, version);
                    }
                });
            });
        } else {
            NetworkManager.registerS2CPayloadType(SYNC_STATE_ID);
            NetworkManager.registerS2CPayloadType(RESULT_ID);
        }
    }

    /**
     * Client side; the field order here must match the BUY_ID receiver, and expectedCost is the
     * price the client showed, checked against the server's price before buying.
     */
    public static void buy(ResourceLocation id, int transaction, int expectedCost) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), NetworkManagerImpl.getClientRegistryAccess());
        buffer.writeResourceLocation(id);
        buffer.writeVarInt(transaction);
        buffer.writeVarInt(expectedCost);
        NetworkManager.sendToServer(BUY_ID, buffer);
    }

    public static void requestSync() {
        request(false, null);
    }

    public static void requestCatalog(ResourceLocation priority) {
        request(true, priority);
    }

    /**
     * Sends the catalog flag, the client's current catalog version and an optional priority skill;
     * the server uses the version to skip resending a catalog the client already holds.
     */
    private static void request(boolean catalog, ResourceLocation priority) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), NetworkManagerImpl.getClientRegistryAccess());
        buffer.writeBoolean(catalog);
        buffer.writeLong(ShopState.catalogVersion());
        buffer.writeBoolean(priority != null);
        if (priority != null) {
            buffer.writeResourceLocation(priority);
        }
        NetworkManager.sendToServer(REQUEST_SYNC_ID, buffer);
    }

    /**
     * Client side; no cost is sent because starter choices skip the price check in purchase.
     */
    public static void chooseStarter(ResourceLocation id, int transaction) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), NetworkManagerImpl.getClientRegistryAccess());
        buffer.writeResourceLocation(id);
        buffer.writeVarInt(transaction);
        NetworkManager.sendToServer(STARTER_ID, buffer);
    }

    private static void purchase(ServerPlayer player, ResourceLocation id, int transaction, boolean starter, int expectedCost) {
        // A disabled shop answers with a failure that is not stored in lastResults, so the same
        // transaction is processed normally once the shop is enabled.
        if (!ShopMode.enabled()) {
            sendResult(player, new ShopState.Response(player.getUUID(), transaction, id, false,
                    "Loja desativada. A aprendizagem usa os requisitos e custos originais do Tensura. HUD e atributos continuam ativos."));
            return;
        }
        // The same transaction id for the same skill resends the stored response without buying
        // again; only the latest response is kept, so a retry of an older transaction after a
        // newer one runs as a new attempt.
        ShopState.Response previous = lastResults.get(player.getUUID());
        if (previous != null && previous.transaction() == transaction && previous.skill().equals(id)) {
            sendResult(player, previous);
            return;
        }
        boolean ok = false;
        SkillCatalog.Entry quotedEntry = SkillCatalog.find(id);
        // Normal buys compare the server's current effective cost with the cost the client showed;
        // for example, client 100 and server 120 means nothing is bought and the price-update
        // message is sent. Starter choices and skills missing from the catalog skip this check.
        boolean priceChanged = !starter && quotedEntry != null
                && BuildAffinityPricing.effectiveCost(player, quotedEntry) != expectedCost;
        try {
            if (!priceChanged) {
                ok = starter ? SkillPointSystem.chooseStarterUnique(player, id) : SkillPointSystem.buy(player, id);
            }
        } catch (RuntimeException | LinkageError error) {
            LoggerFactory.getLogger(ShopNetwork.class)
                    .warn("Player shop purchase failed for {}: {}", player.getUUID(), id, error);
        }
        // Price change takes precedence over success or failure.
        String message = priceChanged ? "Preço atualizado. Revise a compra antes de confirmar."
                : ok ? "Compra concluída."
                : "Compra não concluída. Confira o saldo e os requisitos atualizados.";
        SkillCatalog.Entry entry = SkillCatalog.find(id);
        // A failed attempt at the current price on a known skill gets a more specific reason,
        // checked in this order: blacklist, category block (normal buys only), missing
        // requirements text, already learned; if none applies the generic message stays.
        if (!ok && !priceChanged && entry != null) {
            ShopState.Item quote = ShopState.describeItem(player, entry);
            if (ShopSkillBlacklist.blocked(id)) {
                message = ShopSkillBlacklist.explanation();
            } else if (!starter && quote.categoryBlocked()) {
                message = "Compras desta categoria desativadas neste servidor.";
            } else if (!quote.missing().isEmpty()) {
                message = quote.missing();
            } else if (quote.learned()) {
                message = "Você já possui esta skill.";
            }
        }
        // The response is stored before sending so that a retry replays it; a success also drops
        // the pending quote job and pushes fresh state through refresh.
        ShopState.Response response = new ShopState.Response(player.getUUID(), transaction, id, ok, message);
        lastResults.put(player.getUUID(), response);
        sendResult(player, response);
        if (ok) {
            refresh(player);
        }
    }

    /**
     * Besides the outcome, writes the player's current points and starter state and, when the
     * skill is in the catalog, a fresh quote for it; the write order mirrors the RESULT_ID
     * receiver.
     */
    private static void sendResult(ServerPlayer player, ShopState.Response response) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.registryAccess());
        buffer.writeVarInt(response.transaction());
        buffer.writeResourceLocation(response.skill());
        buffer.writeBoolean(response.success());
        buffer.writeUtf(response.notice(), 1024);
        buffer.writeVarInt(ProgressionData.getSkillPoints(player));
        buffer.writeBoolean(ProgressionData.hasChosenStarterUnique(player));
        buffer.writeUtf(ProgressionData.getStarterUniqueId(player));
        SkillCatalog.Entry entry = SkillCatalog.find(response.skill());
        buffer.writeBoolean(entry != null);
        if (entry != null) {
            writeItem(buffer, ShopState.describeItem(player, entry));
        }
        NetworkManager.sendToPlayer(player, RESULT_ID, buffer);
    }

    /**
     * Java evaluates constructor arguments left to right, so the argument order here is the wire
     * order and must stay identical to writeItem.
     */
    private static ShopState.Item readItem(RegistryFriendlyByteBuf buffer) {
        return new ShopState.Item(buffer.readVarInt(), buffer.readBoolean(), buffer.readBoolean(),
                buffer.readBoolean(), buffer.readBoolean(), buffer.readUtf(), buffer.readUtf(),
                buffer.readUtf(), buffer.readUtf(), buffer.readUtf(), buffer.readBoolean());
    }

    /**
     * Any field added here must be read at the same position in readItem.
     */
    private static void writeItem(RegistryFriendlyByteBuf buffer, ShopState.Item item) {
        buffer.writeVarInt(item.cost());
        buffer.writeBoolean(item.learned());
        buffer.writeBoolean(item.restricted());
        buffer.writeBoolean(item.raceCompatible());
        buffer.writeBoolean(item.starterEligible());
        buffer.writeUtf(item.race());
        buffer.writeUtf(item.raceTags());
        buffer.writeUtf(item.requirements());
        buffer.writeUtf(item.missing());
        buffer.writeUtf(item.uniqueOwner());
        buffer.writeBoolean(item.categoryBlocked());
    }

    /**
     * Clears every per-player entry, including the UUID-keyed lastResults that weak keys do not
     * release.
     */
    public static void forget(ServerPlayer player) {
        pending.remove(player);
        requests.remove(player);
        lastRequest.remove(player);
        lastResults.remove(player.getUUID());
    }

    /**
     * Dropping the job forces the next catalog request to build quotes from scratch instead of
     * reusing stale ones.
     */
    public static void refresh(ServerPlayer player) {
        pending.remove(player);
        sync(player);
    }

    /**
     * Sends only points and starter state with no items and version 0, marked complete only when
     * the shop is disabled.
     */
    public static void sync(ServerPlayer player) {
        send(player, Map.of(), !ShopMode.enabled(), 0L);
    }

    public static void tick(ServerTickEvent.Post event) {
        // Nothing is queued for any player, so the tick does no work.
        if (pending.isEmpty() && requests.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        int size = players.size();
        if (size == 0) {
            return;
        }
        // Round-robin over players, spending at most about 2 ms per tick on quotes.
        int index = Math.floorMod(nextPlayer.getOrDefault(server, 0), size);
        long deadline = System.nanoTime() + 2_000_000L;
        // Each player is visited at most once per tick, and the deadline is checked only after a
        // visit, so at least one player is processed.
        for (int visited = 0; visited < size; visited++) {
            process(players.get(index), deadline);
            index = (index + 1) % size;
            if (System.nanoTime() >= deadline) {
                break;
            }
        }
        // The next tick starts where this one stopped, so players after a slow one are not
        // starved.
        nextPlayer.put(server, index);
    }

    private static void process(ServerPlayer player, long deadline) {
        Pending job = pending.get(player);
        Request request = requests.get(player);
        if (job == null && request == null) {
            return;
        }
        // While the shop is off or a character reset is pending, queued work is dropped and an
        // empty complete state is sent.
        if (!ShopMode.enabled() || CharacterReset.pending(player)) {
            pending.remove(player);
            requests.remove(player);
            send(player, Map.of(), true, 0L);
            return;
        }
        long now = player.level().getGameTime();
        // The default of Long.MIN_VALUE / 2 lets the first request pass without the subtraction
        // overflowing; requests less than four game ticks after the last served one stay queued
        // unless game time went backwards.
        long previous = lastRequest.getOrDefault(player, Long.MIN_VALUE / 2);
        if (request != null && (now < previous || now - previous >= 4)) {
            requests.remove(player);
            lastRequest.put(player, now);
            if (!request.catalog()) {
                sync(player);
            } else {
                ShopQuoteInputs inputs = null;
                try {
                    boolean requiredUnique = TrulyUniqueShop.enabled(player.getServer());
                    // Ownership reconciliation and affinity refresh run only when no job exists,
                    // or when truly-unique mode is on but the job was built from inputs captured
                    // with it off.
                    if (job == null || requiredUnique && job.inputs != null && !job.inputs.trulyUnique()) {
                        TrulyUniqueShop.reconcileOnline(player.getServer());
                        AffinitySystem.refresh(player);
                    }
                    // A failed capture leaves inputs null and is handled below instead of aborting
                    // the request.
                    inputs = ShopQuoteInputs.capture(player);
                } catch (RuntimeException | LinkageError ignored) {
                }
                // A new job is built when none exists, when capture failed and the old job had
                // finished, or when the captured inputs differ from the job's; equal inputs keep
                // the job and its cached quotes.
                if (job == null || (inputs == null && job.complete()) || inputs != null && !inputs.equals(job.inputs)) {
                    job = new Pending(inputs);
                    pending.put(player, job);
                }
                // The priority skill is quoted at once and sent alone as a partial message; if
                // capture failed, its cached quote is discarded so it is recomputed.
                if (request.priority() != null && !NightmareContentRules.internal(request.priority())) {
                    SkillCatalog.Entry entry = SkillCatalog.find(request.priority());
                    if (entry != null) {
                        if (inputs == null) {
                            job.items.remove(entry.id());
                        }
                        send(player, Map.of(entry.id(), job.quote(player, entry)), false, 0L);
                    }
                }
                // A finished catalog is resent only when the client's version differs from the
                // job's version.
                if (job.sent && request.version() != job.version) {
                    send(player, job.items, true, job.version);
                }
            }
        }
        // Incremental quoting stops for a job that is missing, already sent, or out of time.
        if (job == null || job.sent || System.nanoTime() >= deadline) {
            return;
        }
        int processed = 0;
        // At most 24 entries per player per tick, fewer if the deadline passes; the cursor keeps
        // the position for the next tick.
        while (!job.complete() && processed++ < 24) {
            job.quote(player, job.catalog.get(job.cursor++));
            if (System.nanoTime() >= deadline) {
                break;
            }
        }
        // The full map goes out once, tagged with the job version, so later requests carrying that
        // version get no resend.
        if (job.complete()) {
            job.sent = true;
            send(player, job.items, true, job.version);
        }
    }

    /**
     * Field order mirrors the SYNC_STATE_ID receiver, which rejects more than one item when
     * complete is false.
     */
    private static void send(ServerPlayer player, Map<ResourceLocation, ShopState.Item> items, boolean complete, long version) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.registryAccess());
        buffer.writeBoolean(complete);
        buffer.writeLong(version);
        buffer.writeVarInt(ProgressionData.getSkillPoints(player));
        buffer.writeBoolean(ProgressionData.hasChosenStarterUnique(player));
        buffer.writeUtf(ProgressionData.getStarterUniqueId(player));
        buffer.writeVarInt(items.size());
        for (Map.Entry<ResourceLocation, ShopState.Item> entry : items.entrySet()) {
            buffer.writeUtf(entry.getKey().toString());
            writeItem(buffer, entry.getValue());
        }
        NetworkManager.sendToPlayer(player, SYNC_STATE_ID, buffer);
    }

    private record Request(boolean catalog, long version, ResourceLocation priority) {
    }

    /**
     * One catalog quoting pass for a player; the version comes from the shared counter when the
     * job is constructed.
     */
    private static final class Pending {
        final ShopQuoteInputs inputs;
        final List<SkillCatalog.Entry> catalog;
        final long version = ++nextVersion;
        final Map<ResourceLocation, ShopState.Item> items = new LinkedHashMap<>();
        int cursor;
        boolean sent;

        Pending(ShopQuoteInputs inputs) {
            this.inputs = inputs;
            // Falls back to the live catalog when capture failed.
            this.catalog = inputs == null ? SkillCatalog.all() : inputs.catalog();
        }

        /**
         * Quotes are cached by skill id, so a priority quote computed earlier is reused by the
         * catalog pass, and the linked map keeps the order in which items were first quoted.
         */
        ShopState.Item quote(ServerPlayer player, SkillCatalog.Entry entry) {
            return items.computeIfAbsent(entry.id(), key -> ShopState.describeItem(player, entry));
        }

        /**
         * An empty catalog counts as complete immediately.
         */
        boolean complete() {
            return cursor >= catalog.size();
        }
    }
}
