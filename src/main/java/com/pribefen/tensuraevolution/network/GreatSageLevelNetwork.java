/*
 * Sends two kinds of server-to-client notices: a level gain carrying the new level and the amount
 * gained, and a skill notice carrying one resource location. Both are shown on the client through
 * GreatSageLevelPopup. register must run before send or skill; on the client it installs
 * receivers, on other environments it only registers the payload types.
 */
package com.pribefen.tensuraevolution.network;

import com.pribefen.tensuraevolution.client.GreatSageLevelPopup;

import dev.architectury.networking.NetworkManager;
import dev.architectury.platform.Platform;
import dev.architectury.utils.Env;

import io.netty.buffer.Unpooled;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class GreatSageLevelNetwork {
    private static final ResourceLocation ID =
            ResourceLocation.parse("tensurarpg:great_sage_level_v1");
    private static final ResourceLocation SKILL =
            ResourceLocation.parse("tensurarpg:great_sage_skill_v1");
    /**
     * Guards register so repeated calls install nothing twice; register is synchronized so the
     * flag is read and set under one lock.
     */
    private static boolean registered;

    public static synchronized void register() {
        if (registered) return;
        if (Platform.getEnvironment() == Env.CLIENT) NetworkManager.registerReceiver(
                NetworkManager.s2c(), ID, (RegistryFriendlyByteBuf buf, NetworkManager.PacketContext ctx) -> {
                    long level = buf.readVarLong(), gained = buf.readVarLong();
                    // Drops malformed notices. For example, send(player, 5, 8) arrives as level 8,
                    // gained 3 and passes; a gain larger than the level itself is refused.
                    if (level <= 0 || gained <= 0 || gained > level) return;
                    // The popup runs on the client thread via queue, and only when a local player
                    // exists.
                    ctx.queue(() -> { if (ctx.getPlayer() != null) GreatSageLevelPopup.receive(level, gained); });
                });
        else NetworkManager.registerS2CPayloadType(ID);
        if (Platform.getEnvironment() == Env.CLIENT) NetworkManager.registerReceiver(
                NetworkManager.s2c(), SKILL, (RegistryFriendlyByteBuf buf, NetworkManager.PacketContext ctx) -> {
                    ResourceLocation id = buf.readResourceLocation();
                    ctx.queue(() -> { if (ctx.getPlayer() != null) GreatSageLevelPopup.skill(id); });
                });
        else NetworkManager.registerS2CPayloadType(SKILL);
        registered = true;
    }

    public static void send(ServerPlayer player, long previous, long current) {
        // Only a real increase from a non-negative start is sent, so gained is always at least 1.
        if (previous < 0 || current <= previous) return;
        RegistryFriendlyByteBuf b = new RegistryFriendlyByteBuf(
                Unpooled.buffer(), player.registryAccess());
        // Written level first, then gain, matching the two reads in the receiver.
        b.writeVarLong(current);
        b.writeVarLong(current - previous);
        NetworkManager.sendToPlayer(player, ID, b);
    }

    public static void skill(ServerPlayer player, ResourceLocation skill) {
        RegistryFriendlyByteBuf b = new RegistryFriendlyByteBuf(
                Unpooled.buffer(), player.registryAccess());
        b.writeResourceLocation(skill);
        NetworkManager.sendToPlayer(player, SKILL, b);
    }

    private GreatSageLevelNetwork() {}
}
