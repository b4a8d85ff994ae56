/*
 * Sends the positions of storm strikes from the server to nearby clients and hands them to the
 * client visuals. register must run before send, because send returns without sending anything
 * until the channel is marked registered. On a client, register installs a receiver; on any other
 * side it only declares the payload type. Each packet holds one dimension id, a var-int count and
 * three doubles per point, and the writer and the reader must keep exactly that order.
 */
package com.pribefen.tensuraevolution.network;

import com.pribefen.tensuraevolution.client.RagnarokStrikeVisuals;

import dev.architectury.networking.NetworkManager;
import dev.architectury.platform.Platform;
import dev.architectury.utils.Env;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Points struck by Ragnarok storms in one level tick, sent to nearby clients. */
public final class RagnarokStrikeNetwork {
    private static final ResourceLocation ID =
            ResourceLocation.parse("tensurarpg:ragnarok_strike_v1");
    /**
     * Set only at the end of register, after the registration for the current side has run.
     */
    private static boolean registered;

    /** Registers the channel. Calling again is harmless. */
    public static synchronized void register() {
        if (registered) return;
        if (Platform.getEnvironment() == Env.CLIENT) {
            NetworkManager.registerReceiver(NetworkManager.s2c(), ID, (buffer, context) -> {
                var dimension = buffer.readResourceLocation();
                int count = buffer.readVarInt();
                List<Vec3> points = new ArrayList<>(count);
                for (int i = 0; i < count; i++)
                    points.add(new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
                // The points are decoded in the network handler, but RagnarokStrikeVisuals only
                // gets them through context.queue, so it runs later on the queued game thread
                // rather than inside the handler.
                context.queue(() -> RagnarokStrikeVisuals.receive(dimension, points));
            });
        } else {
            NetworkManager.registerS2CPayloadType(ID);
        }
        registered = true;
    }

    /** Each player gets the points within 160 blocks of them; nothing is sent when none are. */
    public static void send(ServerLevel level, ArrayList<Vec3> points) {
        // An unregistered channel or an empty strike list ends the call before any buffer is
        // built.
        if (!registered || points.isEmpty()) return;
        for (ServerPlayer player : level.players()) {
            // 25600 is 160 squared, so the range is 160 blocks, as for storm charges.
            List<Vec3> near = points.stream().filter(p -> player.position().distanceToSqr(p) <= 25_600.0).toList();
            if (near.isEmpty()) continue;
            // A fresh buffer for each player, built with that player's registry access, because
            // the filtered list differs from player to player.
            var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.registryAccess());
            buffer.writeResourceLocation(level.dimension().location());
            buffer.writeVarInt(near.size());
            for (Vec3 p : near) {
                buffer.writeDouble(p.x); buffer.writeDouble(p.y); buffer.writeDouble(p.z);
            }
            NetworkManager.sendToPlayer(player, ID, buffer);
        }
    }

    private RagnarokStrikeNetwork() {
    }
}
