// Stand-in for the host: delivers mod packets in process between the server and client halves.
package dev.architectury.networking;

import dev.architectury.utils.Env;
import io.netty.buffer.Unpooled;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class NetworkManager {
    private static final Map<Side, Map<ResourceLocation, NetworkReceiver<RegistryFriendlyByteBuf>>> RECEIVERS = new EnumMap<>(Side.class);
    private static Supplier<? extends ServerPlayer> serverPlayer = () -> null;
    private static Supplier<? extends Player> clientPlayer = () -> null;

    private NetworkManager() {}

    public enum Side { S2C, C2S }

    @FunctionalInterface
    public interface NetworkReceiver<T> {
        void receive(T value, PacketContext context);
    }

    public interface PacketContext {
        Player getPlayer();

        void queue(Runnable runnable);

        Env getEnvironment();
    }

    public static Side s2c() { return Side.S2C; }

    public static Side c2s() { return Side.C2S; }

    /** The launcher sets the logged-in server player: the sender of C2S packets. */
    public static void setServerPlayer(Supplier<? extends ServerPlayer> supplier) { serverPlayer = supplier; }

    /** The launcher sets the client player: the receiver of S2C packets. */
    public static void setClientPlayer(Supplier<? extends Player> supplier) { clientPlayer = supplier; }

    public static void registerReceiver(Side side, ResourceLocation id, NetworkReceiver<RegistryFriendlyByteBuf> receiver) {
        RECEIVERS.computeIfAbsent(side, s -> new HashMap<>()).put(id, receiver);
    }

    /**
     * Does nothing here, unlike Architectury, which registers the payload type; S2C delivery works
     * without it.
     */
    public static void registerS2CPayloadType(ResourceLocation id) {}

    public static void sendToServer(ResourceLocation id, RegistryFriendlyByteBuf buf) {
        deliver(Side.C2S, id, buf, serverPlayer.get(), Env.SERVER);
    }

    /** Only the logged-in player has a client here; packets for anyone else are dropped. */
    public static void sendToPlayer(ServerPlayer player, ResourceLocation id, RegistryFriendlyByteBuf buf) {
        ServerPlayer local = serverPlayer.get();
        if (local != null && local != player) return;
        deliver(Side.S2C, id, buf, clientPlayer.get(), Env.CLIENT);
    }

    public static void sendToPlayers(Iterable<ServerPlayer> players, ResourceLocation id, RegistryFriendlyByteBuf buf) {
        for (ServerPlayer player : players) sendToPlayer(player, id, buf);
    }

    private static void deliver(Side side, ResourceLocation id, RegistryFriendlyByteBuf buf, Player player, Env env) {
        NetworkReceiver<RegistryFriendlyByteBuf> receiver = RECEIVERS.getOrDefault(side, Map.of()).get(id);
        if (receiver == null) return;
        // Copies the readable bytes into a new buffer rather than sending them over a connection,
        // as Architectury does.
        byte[] bytes = new byte[buf.readableBytes()];
        buf.getBytes(buf.readerIndex(), bytes);
        HolderLookup.Provider registries = buf.registryAccess();
        receiver.receive(new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes), registries), new PacketContext() {
            @Override public Player getPlayer() { return player; }

            // Runs the task at once on the caller's thread; Architectury queues it for the game
            // thread.
            @Override public void queue(Runnable runnable) { runnable.run(); }

            @Override public Env getEnvironment() { return env; }
        });
    }
}
