// Stand-in for the host: delivers mod packets in process between the server and client halves.
package dev.architectury.networking;

import dev.architectury.networking.forge.NetworkManagerImpl;
import dev.architectury.utils.Env;
import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class NetworkManager {
    private static final Map<Side, Map<ResourceLocation, NetworkReceiver<RegistryFriendlyByteBuf>>> RECEIVERS = new HashMap<>();
    private static final Map<ResourceLocation, StreamCodec<? super RegistryFriendlyByteBuf, ?>> CODECS = new HashMap<>();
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

        HolderLookup.Provider registryAccess();
    }

    public static Side s2c() { return Side.S2C; }

    public static Side c2s() { return Side.C2S; }

    /** The launcher sets the logged-in server player (sender of C2S packets). */
    public static void setServerPlayer(Supplier<? extends ServerPlayer> supplier) { serverPlayer = supplier; }

    /** The launcher sets the client player (receiver of S2C packets). */
    public static void setClientPlayer(Supplier<? extends Player> supplier) { clientPlayer = supplier; }

    public static void registerReceiver(Side side, ResourceLocation id, NetworkReceiver<RegistryFriendlyByteBuf> receiver) {
        RECEIVERS.computeIfAbsent(side, s -> new HashMap<>()).put(id, receiver);
    }

    public static <T extends CustomPacketPayload> void registerReceiver(Side side, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, NetworkReceiver<T> receiver) {
        CODECS.put(type.id(), codec);
        registerReceiver(side, type.id(), (buf, context) -> receiver.receive(codec.decode(buf), context));
    }

    public static void registerS2CPayloadType(ResourceLocation id) {}

    public static <T extends CustomPacketPayload> void registerS2CPayloadType(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        CODECS.put(type.id(), codec);
    }

    public static boolean canServerReceive(ResourceLocation id) { return receiver(Side.C2S, id) != null; }

    public static boolean canPlayerReceive(ServerPlayer player, ResourceLocation id) { return receiver(Side.S2C, id) != null; }

    public static void sendToServer(ResourceLocation id, RegistryFriendlyByteBuf buf) {
        deliver(Side.C2S, id, buf, serverPlayer.get(), Env.SERVER);
    }

    public static void sendToPlayer(ServerPlayer player, ResourceLocation id, RegistryFriendlyByteBuf buf) {
        ServerPlayer local = serverPlayer.get();
        if (local != null && local != player) return;
        deliver(Side.S2C, id, buf, clientPlayer.get(), Env.CLIENT);
    }

    public static void sendToPlayers(Iterable<ServerPlayer> players, ResourceLocation id, RegistryFriendlyByteBuf buf) {
        for (ServerPlayer player : players) sendToPlayer(player, id, buf);
    }

    public static void sendToServer(CustomPacketPayload payload) {
        sendToServer(payload.type().id(), encode(payload, NetworkManagerImpl.getClientRegistryAccess()));
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        sendToPlayer(player, payload.type().id(), encode(payload, NetworkManagerImpl.getClientRegistryAccess()));
    }

    @SuppressWarnings("unchecked")
    private static RegistryFriendlyByteBuf encode(CustomPacketPayload payload, HolderLookup.Provider registries) {
        StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                (StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload>) CODECS.get(payload.type().id());
        if (codec == null) throw new IllegalArgumentException("Unknown payload type " + payload.type().id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
        codec.encode(buf, payload);
        return buf;
    }

    private static NetworkReceiver<RegistryFriendlyByteBuf> receiver(Side side, ResourceLocation id) {
        return RECEIVERS.getOrDefault(side, Map.of()).get(id);
    }

    private static RegistryFriendlyByteBuf wrap(RegistryFriendlyByteBuf buf, HolderLookup.Provider registries) {
        byte[] bytes = new byte[buf.readableBytes()];
        buf.getBytes(buf.readerIndex(), bytes);
        return new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes), registries);
    }

    private static void deliver(Side side, ResourceLocation id, RegistryFriendlyByteBuf buf, Player player, Env env) {
        NetworkReceiver<RegistryFriendlyByteBuf> receiver = receiver(side, id);
        if (receiver == null) return;
        HolderLookup.Provider registries = buf.registryAccess();
        RegistryFriendlyByteBuf received = wrap(buf, registries);
        receiver.receive(received, new PacketContext() {
            @Override public Player getPlayer() { return player; }

            @Override public void queue(Runnable runnable) { runnable.run(); }

            @Override public Env getEnvironment() { return env; }

            @Override public HolderLookup.Provider registryAccess() { return registries; }
        });
    }
}
