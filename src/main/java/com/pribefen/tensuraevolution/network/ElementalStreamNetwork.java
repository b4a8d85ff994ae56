/*
 * Broadcasts elemental stream segments to nearby players. Each segment carries the owner, an
 * element from 0 to 4, a start point and the offset to the end point. On the client, the receiver
 * passes the segment with an active flag to StreamVisuals on the game thread. send marks a frame
 * active, while stop sends a zero-length frame at the owner's position with active false. Stream
 * validates in its constructor, so both server construction and client decoding throw on bad
 * values. Nothing is sent before register.
 */
package com.pribefen.tensuraevolution.network;

import com.pribefen.tensuraevolution.client.StreamVisuals;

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

/**
 * Sends elemental stream frames to nearby clients.
 *
 * Registration is idempotent, so it can be called from several bootstraps.
 */
public final class ElementalStreamNetwork {
    private static final ResourceLocation ID =
            ResourceLocation.parse("tensurarpg:elemental_stream_v1");
    private static boolean registered;
    /** One stream update as sent by the server to clients. */
    public record Stream(UUID owner,int ownerId,int element,Vec3 start,Vec3 delta){
        public Stream{
            // Example: start (0,64,0) and end (70,64,0) give a squared delta of 4900, which is
            // above 4096, so send throws on the server.
            if(element<0||element>4||!finite(start)||!finite(delta)||delta.lengthSqr()>4096)
                throw new IllegalArgumentException("Invalid stream frame");
        }
        /**
         * Each coordinate must be finite and within ±30,000,000 inclusive.
         */
        private static boolean finite(Vec3 p){return Double.isFinite(p.x)&&Double.isFinite(p.y)&&Double.isFinite(p.z)&&Math.abs(p.x)<=30000000&&Math.abs(p.y)<=30000000&&Math.abs(p.z)<=30000000;}
        /**
         * read must consume exactly this order: UUID, two varints, then start and delta as three
         * doubles each.
         */
        public void write(FriendlyByteBuf b){b.writeUUID(owner);b.writeVarInt(ownerId);b.writeVarInt(element);b.writeDouble(start.x);b.writeDouble(start.y);b.writeDouble(start.z);b.writeDouble(delta.x);b.writeDouble(delta.y);b.writeDouble(delta.z);}
        public static Stream read(FriendlyByteBuf b){return new Stream(b.readUUID(),b.readVarInt(),b.readVarInt(),new Vec3(b.readDouble(),b.readDouble(),b.readDouble()),new Vec3(b.readDouble(),b.readDouble(),b.readDouble()));}
    }

    public static synchronized void register() {
        if (registered) return;
        if (Platform.getEnvironment() == Env.CLIENT) {
            NetworkManager.registerReceiver(NetworkManager.s2c(), ID, (b, c) -> {
                ResourceLocation dimension = b.readResourceLocation();
                // The active flag precedes the frame, matching the private send.
                boolean active = b.readBoolean();
                Stream s = Stream.read(b);
                c.queue(() -> StreamVisuals.receive(dimension, s, active));
            });
        } else {
            NetworkManager.registerS2CPayloadType(ID);
        }
        registered = true;
    }

    public static void send(LivingEntity owner, Vec3 start, Vec3 end, int element) {
        send(owner,new Stream(owner.getUUID(),owner.getId(),element,start,end.subtract(start)),true);
    }
    public static void stop(LivingEntity owner,int element){
        // A stop frame uses the owner's current position with a zero delta, so it always passes
        // the length check.
        send(owner,new Stream(owner.getUUID(),owner.getId(),element,owner.position(),Vec3.ZERO),false);
    }
    private static void send(LivingEntity owner,Stream s,boolean active){
        if(!registered||!(owner.level() instanceof ServerLevel level))return;
        for(ServerPlayer player:level.players()){
            // Range is measured from the stream start, not the owner. 92416 is 304 squared, so the
            // range is 304 blocks.
            if(player.position().distanceToSqr(s.start)>92416)continue;
            // Each recipient gets its own buffer built with that player's registry access.
            var b=new RegistryFriendlyByteBuf(Unpooled.buffer(),player.registryAccess());
            b.writeResourceLocation(level.dimension().location());b.writeBoolean(active);s.write(b);
            NetworkManager.sendToPlayer(player,ID,b);
        }
    }

    /** Static utility; instantiation is intentionally forbidden. */
    private ElementalStreamNetwork() {
    }
}
