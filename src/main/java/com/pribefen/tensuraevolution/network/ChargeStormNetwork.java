/*
 * Broadcasts charge state for the storm elements 2 and 4 to players within 160 blocks of the
 * owner. The client decodes it and passes it, with an active flag, to ChargeStormEffects on the
 * game thread. State is a fixed layout: UUID, entity id, element, ticks, then position as three
 * doubles. State's constructor validates on both server construction and client decoding, so a
 * malformed packet throws during read. sync does nothing before register or for any other element.
 */
package com.pribefen.tensuraevolution.network;

import com.pribefen.tensuraevolution.client.ChargeStormEffects;
import com.pribefen.tensuraevolution.core.ChargePreview;

import dev.architectury.networking.NetworkManager;
import dev.architectury.platform.Platform;
import dev.architectury.utils.Env;

import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Fixed-size charge state for storm elements, sent to nearby clients. */
public final class ChargeStormNetwork {
    private static final ResourceLocation ID =
            ResourceLocation.parse("tensurarpg:charge_storm_v1");
    private static boolean registered;

    /**
     * Rejects a null owner, any element other than 2 or 4, ticks outside
     * 0..ChargePreview.MAX_TICKS, and any coordinate that is not finite or exceeds 3e7 in
     * magnitude.
     */
    public record State(UUID owner, int ownerId, int element, int ticks, Vec3 position) {
        public State {
            if (owner == null || element != 2 && element != 4 ||
                    ticks < 0 || ticks > ChargePreview.MAX_TICKS || !Double.isFinite(position.x) ||
                    !Double.isFinite(position.y) || !Double.isFinite(position.z) ||
                    Math.abs(position.x) > 3e7 || Math.abs(position.y) > 3e7 ||
                    Math.abs(position.z) > 3e7)
                throw new IllegalArgumentException("Invalid storm charge");
        }
        /**
         * The field order must match read below exactly: varints for the ints, raw doubles for the
         * position.
         */
        public void write(FriendlyByteBuf b) {
            b.writeUUID(owner); b.writeVarInt(ownerId); b.writeVarInt(element); b.writeVarInt(ticks);
            b.writeDouble(position.x); b.writeDouble(position.y); b.writeDouble(position.z);
        }
        public static State read(FriendlyByteBuf b) {
            return new State(b.readUUID(), b.readVarInt(), b.readVarInt(), b.readVarInt(),
                    new Vec3(b.readDouble(), b.readDouble(), b.readDouble()));
        }
    }

    /** Registers the channel. Calling again is harmless. */
    public static synchronized void register() {
        if (registered) return;
        if (Platform.getEnvironment() == Env.CLIENT) {
            NetworkManager.registerReceiver(NetworkManager.s2c(), ID, (buffer, context) -> {
                var dimension = buffer.readResourceLocation();
                // The active flag comes before the state, matching the order sync writes.
                boolean active = buffer.readBoolean();
                // Decoding goes through the validating constructor, so a bad frame throws here and
                // never reaches the queue.
                var state = State.read(buffer);
                context.queue(() -> ChargeStormEffects.receive(dimension, state, active));
            });
        } else {
            NetworkManager.registerS2CPayloadType(ID);
        }
        registered = true;
    }

    public static void sync(LivingEntity owner, int element, int ticks, boolean active) {
        if (!registered || element != 2 && element != 4 ||
                !(owner.level() instanceof ServerLevel level)) return;
        // Built once and shared by every recipient. stop passes ticks 0 with active false, and a
        // ticks value above ChargePreview.MAX_TICKS throws here on the server.
        var state = new State(owner.getUUID(), owner.getId(), element, ticks, owner.position());
        for (ServerPlayer player : level.players()) {
            // 25,600 is 160 squared, so the broadcast range is 160 blocks.
            if (player.distanceToSqr(owner) > 25_600.0) continue;
            var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.registryAccess());
            buffer.writeResourceLocation(level.dimension().location());
            buffer.writeBoolean(active);
            state.write(buffer);
            NetworkManager.sendToPlayer(player, ID, buffer);
        }
    }

    private ChargeStormNetwork() {
    }
}
