// Stand-in for the host: the registered payloads, delivered in process between the client and server halves.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private record Entry<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> toClient, IPayloadHandler<T> toServer) {
    }

    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            work.run();
            return CompletableFuture.completedFuture(null);
        }
    }

    private static final Map<ResourceLocation, Entry<?>> PAYLOADS = new HashMap<>();
    private static Supplier<? extends Player> clientPlayer = () -> null;
    private static Supplier<? extends ServerPlayer> serverPlayer = () -> null;

    private NetworkRegistry() {
    }

    /** Set by the launcher: the client's own player and the server player of that same client. */
    public static void connect(Supplier<? extends Player> client, Supplier<? extends ServerPlayer> server) {
        clientPlayer = client;
        serverPlayer = server;
    }

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> toClient,
            IPayloadHandler<T> toServer) {
        @SuppressWarnings("unchecked")
        Entry<T> old = (Entry<T>) PAYLOADS.get(type.id());
        // Registering an id again keeps the earlier handler for any side passed as null, so a
        // playToClient and a playToServer for the same id end up as one entry with both handlers.
        if (old != null) {
            toClient = toClient != null ? toClient : old.toClient();
            toServer = toServer != null ? toServer : old.toServer();
        }
        PAYLOADS.put(type.id(), new Entry<>(codec, toClient, toServer));
    }

    /** Whether the payload id is registered; the one connection here negotiated every registered channel. */
    public static boolean hasChannel(Object listener, ResourceLocation id) {
        return PAYLOADS.containsKey(id);
    }

    /** Delivers to the client half if the target is the player of the connected client. */
    public static void sendToClient(ServerPlayer target, CustomPacketPayload payload) {
        Player receiver = clientPlayer.get();
        // A payload for any player other than the connected client's server player is dropped
        // without error, where NeoForge would send it over that player's connection.
        if (target == null || target != serverPlayer.get() || receiver == null) return;
        deliver(payload, true, receiver, target);
    }

    /** Delivers to the server half, as sent by the connected client's server player. */
    public static void sendToServer(CustomPacketPayload payload) {
        ServerPlayer sender = serverPlayer.get();
        // With no connected server player the payload is dropped, while NeoForge sends it over the
        // client's connection.
        if (sender == null) return;
        deliver(payload, false, sender, sender);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(CustomPacketPayload payload, boolean toClient,
            Player receiver, Player registries) {
        Entry<T> entry = (Entry<T>) PAYLOADS.get(payload.type().id());
        IPayloadHandler<T> handler = entry == null ? null : toClient ? entry.toClient() : entry.toServer();
        if (handler == null) {
            throw new IllegalStateException("No " + (toClient ? "client" : "server") + " handler for payload "
                    + payload.type().id());
        }
        // The payload is still encoded and decoded through its codec, so the handler gets a fresh
        // copy, and the codec problems a real connection would hit show up here too.
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries.registryAccess());
        entry.codec().encode(buffer, (T) payload);
        T received = entry.codec().decode(buffer);
        // The handler runs at once on the sender's thread, inside the send call.
        handler.handle(received, new Context(receiver));
    }
}
