/*
 * Sends the server's shop mode to a player as two booleans, and on the client decodes it and
 * passes it to ShopModeClient on the main thread. register is synchronized and guarded by a flag,
 * so repeated calls register the channel once. sync reads ShopMode.mode() at call time.
 */
package com.pribefen.tensuraevolution.network;

import com.pribefen.tensuraevolution.client.ShopModeClient;
import com.pribefen.tensuraevolution.core.ShopMode;

import dev.architectury.networking.NetworkManager;
import dev.architectury.platform.Platform;
import dev.architectury.utils.Env;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class ShopModeNetwork {
    private static final ResourceLocation SYNC = ResourceLocation.parse("tensuraevolution:shop_mode_v2");
    private static boolean registered;

    private ShopModeNetwork() {}

    public static synchronized void register() {
        if (registered) return;
        // Only the client installs a receiver; a server just registers the payload type for
        // sending.
        if (Platform.getEnvironment() == Env.CLIENT) NetworkManager.registerReceiver(NetworkManager.s2c(), SYNC, (buf, context) -> {
            ShopMode.Mode mode = read(buf);
            // The mode is decoded immediately, but it is applied only if a player exists when the
            // queued task runs.
            context.queue(() -> { if (context.getPlayer() != null) ShopModeClient.receive(mode); });
        });
        else NetworkManager.registerS2CPayloadType(SYNC);
        registered = true;
    }

    public static void sync(ServerPlayer player) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.registryAccess());
        write(buf, ShopMode.mode());
        NetworkManager.sendToPlayer(player, SYNC, buf);
    }

    /**
     * Writes shopEnabled, then shopOnly; read must consume them in this same order.
     */
    public static void write(FriendlyByteBuf buf, ShopMode.Mode mode) { buf.writeBoolean(mode.shopEnabled()); buf.writeBoolean(mode.shopOnly()); }
    public static ShopMode.Mode read(FriendlyByteBuf buf) { return ShopMode.Mode.of(buf.readBoolean(), buf.readBoolean()); }
}
