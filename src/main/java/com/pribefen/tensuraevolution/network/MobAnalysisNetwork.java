/*
 * Exchanges mob analysis data between client and server. The client sends a mob's network id and
 * UUID. The server throttles each player's requests, then checks the config, the mob's identity,
 * the analysis rules and status initialization. It replies with a snapshot holding the dimension,
 * the ids and a level. register must run on both sides before request is used, and forget clears a
 * player's throttle entry.
 */
package com.pribefen.tensuraevolution.network;

import com.pribefen.tensuraevolution.core.MobAnalysisRules;
import com.pribefen.tensuraevolution.core.MobAnalysisState;
import com.pribefen.tensuraevolution.core.MobStatusConfig;
import com.pribefen.tensuraevolution.core.MobStatusRules;
import com.pribefen.tensuraevolution.core.MobStatusSystem;

import dev.architectury.networking.NetworkManager;
import dev.architectury.networking.forge.NetworkManagerImpl;
import dev.architectury.platform.Platform;
import dev.architectury.utils.Env;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.player.ITensuraPlayer;
import io.netty.buffer.Unpooled;

import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

public final class MobAnalysisNetwork {
    private static final ResourceLocation REQUEST = id("mob_analysis_request"), SYNC = id("mob_analysis_state");
    /**
     * Holds the game time of each player's last accepted request, keyed weakly by player.
     */
    private static final WeakHashMap<ServerPlayer, Long> requests = new WeakHashMap<>();

    private static ResourceLocation id(String s) { return ResourceLocation.fromNamespaceAndPath("tensuraevolution", s); }
    private MobAnalysisNetwork() {}

    public static void register() {
        NetworkManager.registerReceiver(NetworkManager.c2s(), REQUEST,
                (buf, ctx) -> {
                    int entity = buf.readVarInt(); UUID uuid = buf.readUUID();
                    // Handling is queued onto the game thread, so the world and player lookups
                    // happen there.
                    ctx.queue(() -> { if (ctx.getPlayer() instanceof ServerPlayer player) {
                        long now = player.serverLevel().getGameTime();
                        // Default lies far in the past without overflowing the difference below.
                        long old = requests.getOrDefault(player, -4611686018427387904L);
                        // A request is accepted when at least 5 ticks have passed or the clock
                        // went backwards: with old 100, now 103 is dropped and 105 is accepted;
                        // dropped requests leave the stored time unchanged.
                        if (now < old || now - old >= 5) requests.put(player, now); else return;
                        if (!MobStatusConfig.ENABLED.get()) return;
                        // The UUID must match because the network id alone could now belong to a
                        // different entity.
                        if (!(player.serverLevel().getEntity(entity) instanceof Mob m) || !m.getUUID().equals(uuid)) return;
                        ITensuraPlayer data = TensuraStorages.getPlayerDataFrom(player);
                        // The level stays 0 when player data is missing, the rules deny analysis
                        // or the mob's status is uninitialized, yet a reply is still sent.
                        long level = 0;
                        if (data != null && MobAnalysisRules.allowed(player.getAttributeValue(TensuraAttributes.ANALYSIS_LEVEL), player.getAttributeValue(TensuraAttributes.ANALYSIS_DISTANCE),
                                data.getAnalysisMode(), player.distanceToSqr(m), m.isAlive() && !m.isRemoved(), player.hasLineOfSight(m))
                                && MobStatusSystem.initialized(m)) level = MobStatusRules.level(MobStatusSystem.data(m));
                        RegistryFriendlyByteBuf out = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.registryAccess());
                        MobAnalysisState.write(out, new MobAnalysisState.Snapshot(player.serverLevel().dimension().location(), entity, uuid, level));
                        NetworkManager.sendToPlayer(player, SYNC, out);
                    } });
                });
        // Only clients install the SYNC handler; otherwise only the payload type is registered so
        // the server can send it.
        if (Platform.getEnvironment() == Env.CLIENT) NetworkManager.registerReceiver(NetworkManager.s2c(), SYNC,
                (buf, ctx) -> { MobAnalysisState.Snapshot s = MobAnalysisState.read(buf);
                    // The receive time is read inside the queued task, when it runs on the client
                    // thread.
                    ctx.queue(() -> MobAnalysisState.receive(s, MobAnalysisState.now())); });
        else NetworkManager.registerS2CPayloadType(SYNC);
    }

    public static void request(Mob m) {
        // Uses the client's registry access, so this is only usable client-side.
        RegistryFriendlyByteBuf b = new RegistryFriendlyByteBuf(Unpooled.buffer(), NetworkManagerImpl.getClientRegistryAccess());
        b.writeVarInt(m.getId()); b.writeUUID(m.getUUID()); NetworkManager.sendToServer(REQUEST, b);
    }

    public static void forget(ServerPlayer player) { requests.remove(player); }
}
