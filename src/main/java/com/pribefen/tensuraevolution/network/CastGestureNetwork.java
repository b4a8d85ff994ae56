/*
 * Broadcasts a casting-gesture event (element, gesture kind, on/off) from the server to players in
 * the owner's level within 128 blocks. On the client it decodes the event and hands it to
 * CastingMotion on the game thread. send does nothing until register has run. On the client,
 * register installs the receiver; elsewhere it only declares the payload type. The packet layout
 * is dimension id, owner UUID, element byte, kind byte and boolean, and reader and writer must
 * keep that order.
 */
package com.pribefen.tensuraevolution.network;

import com.pribefen.tensuraevolution.client.CastingMotion;

import dev.architectury.networking.NetworkManager;
import dev.architectury.platform.Platform;
import dev.architectury.utils.Env;

import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Sends cast gesture state (element, gesture kind, on/off) to nearby clients.
 */
public final class CastGestureNetwork {
    private static final ResourceLocation ID =
            ResourceLocation.parse("tensurarpg:cast_gesture_v1");
    /**
     * Set at the end of register; it stops a second registration and keeps send silent before
     * setup.
     */
    private static boolean registered;

    static void register() {
        if (registered) return;
        if (Platform.getEnvironment() == Env.CLIENT) {
            NetworkManager.registerReceiver(NetworkManager.s2c(), ID, (b, c) -> {
                ResourceLocation dim = b.readResourceLocation();
                UUID owner = b.readUUID();
                int element = b.readUnsignedByte();
                int kind = b.readUnsignedByte();
                boolean on = b.readBoolean();
                // Bytes are read unsigned, so only the upper bounds and kind 0 can fail here. For
                // example, element 5 or kind 0 is dropped silently instead of throwing.
                if (element > 4 || kind < 1 || kind > 6) return;
                // The handler runs on the networking thread, so the CastingMotion update is
                // deferred to the game thread through the context queue.
                c.queue(() -> CastingMotion.packet(dim, owner, element, kind, on));
            });
        } else {
            NetworkManager.registerS2CPayloadType(ID);
        }
        registered = true;
    }

    public static void send(LivingEntity owner, int element, int kind, boolean on) {
        if (!registered || !(owner.level() instanceof ServerLevel level)) return;
        for (ServerPlayer player : level.players()) {
            // 16384 is 128 squared, so only players within 128 blocks are sent the gesture.
            if (player.distanceToSqr(owner) > 16384.0) continue;
            // A separate buffer is built for each recipient, tied to that player's registry
            // access.
            var b = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.registryAccess());
            b.writeResourceLocation(level.dimension().location());
            b.writeUUID(owner.getUUID());
            // writeByte keeps only the low 8 bits, so a value of -1 arrives as 255 and is then
            // rejected by the receiver's range check.
            b.writeByte(element);
            b.writeByte(kind);
            b.writeBoolean(on);
            NetworkManager.sendToPlayer(player, ID, b);
        }
    }

    private CastGestureNetwork() {
    }
}
