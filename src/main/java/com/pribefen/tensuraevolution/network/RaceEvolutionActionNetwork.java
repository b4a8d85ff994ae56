/*
 * Carries a race evolution request from the client to the server and the outcome back. The client
 * sends a request number, its view of the current race and the chosen branch id, but only when
 * that branch shows full progress and no earlier request is pending. The server applies a 10-tick
 * per-player cooldown, re-checks the target and eligibility against live race data, evolves, and
 * replies with a success flag and a message tagged with the same request number. After every
 * executed attempt, the race evolution and overview views are resent so the client sees the
 * outcome.
 */
package com.pribefen.tensuraevolution.network;

import com.pribefen.tensuraevolution.core.RaceAttributePreview;
import com.pribefen.tensuraevolution.core.RaceEvolutionAction;
import com.pribefen.tensuraevolution.core.RaceEvolutionState;
import com.pribefen.tensuraevolution.core.UiText;

import dev.architectury.networking.NetworkManager;
import dev.architectury.networking.forge.NetworkManagerImpl;
import dev.architectury.platform.Platform;
import dev.architectury.utils.Env;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.race.RaceHelper;
import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

public final class RaceEvolutionActionNetwork {
    private static final ResourceLocation EVOLVE = id("race_evolve_v1"), REPLY = id("race_evolve_reply_v1");
    private static ResourceLocation id(String path) {return ResourceLocation.fromNamespaceAndPath("tensurarpg", path);}
    /**
     * Server tick of each player's last accepted attempt, keyed by UUID; entries stay until forget
     * removes them.
     */
    private static final Map<UUID, Long> last = new HashMap<>();
    public static void register() {
        NetworkManager.registerReceiver(NetworkManager.c2s(), EVOLVE, (in, c) -> {
            int request = in.readVarInt(); String raceId = in.readUtf(256), target = in.readUtf(256);
            // Non-positive request numbers are dropped without any reply.
            c.queue(() -> {if (c.getPlayer() instanceof ServerPlayer player && request > 0) execute(player, request, raceId, target);});
        });
        if (Platform.getEnvironment() == Env.CLIENT) NetworkManager.registerReceiver(NetworkManager.s2c(), REPLY, (in, c) -> {
            int request = in.readVarInt(); boolean ok = in.readBoolean();
            // A message that does not parse throws and rejects the packet, so no reply reaches
            // RaceEvolutionAction without text.
            Component message = Component.Serializer.fromJson(in.readUtf(2048), in.registryAccess()); if (message == null) throw new IllegalArgumentException("Missing evolution reply");
            UUID player = c.getPlayer().getUUID(); c.queue(() -> RaceEvolutionAction.receive(player, request, ok, message));
        }); else NetworkManager.registerS2CPayloadType(REPLY);
    }
    public static void evolve(RaceEvolutionState.Snapshot snapshot, int requested) {
        if (snapshot == null || snapshot.raceId().isBlank() || snapshot.branches().isEmpty() || RaceEvolutionAction.pending(snapshot.player())) return;
        // floorMod wraps any index into the branch list: with 3 branches, -1 picks 2 and 4 picks
        // 1.
        RaceEvolutionState.Branch branch = snapshot.branches().get(Math.floorMod(requested, snapshot.branches().size()));
        if (branch.progress() < 1D) return; // Client progress is display-only; server revalidates eligibility and progress.
        // Marks a request pending and yields the number the server echoes back in its reply.
        int request = RaceEvolutionAction.begin(snapshot.player());
        RegistryFriendlyByteBuf out = new RegistryFriendlyByteBuf(Unpooled.buffer(), NetworkManagerImpl.getClientRegistryAccess()); out.writeVarInt(request); out.writeUtf(snapshot.raceId(), 256); out.writeUtf(branch.id(), 256);
        NetworkManager.sendToServer(EVOLVE, out);
    }
    /**
     * Runs the same checks evolve does, without sending anything.
     */
    public static boolean ready(RaceEvolutionState.Snapshot snapshot, int requested) {
        if (snapshot == null || snapshot.raceId().isBlank() || snapshot.branches().isEmpty()) return false;
        return snapshot.branches().get(Math.floorMod(requested, snapshot.branches().size())).progress() >= 1D && !RaceEvolutionAction.pending(snapshot.player());
    }
    private static void execute(ServerPlayer player, int request, String raceId, String targetId) {
        long now = player.server.getTickCount(); Long old = last.get(player.getUUID());
        // Fewer than 10 ticks since the last accepted attempt gives a retry reply; this path
        // records no new timestamp and skips the state resend.
        if (old != null && now >= old && now - old < 10L) {reply(player, request, false, UiText.tr("ui.race.retry")); return;}
        // The stamp is taken before validation, so failed attempts also start the cooldown, and
        // the reply defaults to rejected.
        last.put(player.getUUID(), now); boolean evolved = false; Component result = UiText.tr("ui.race.rejected");
        try {
            ManasRaceInstance instance = RaceAPI.getRaceFrom(player).getRace().orElse(null);
            // The target must match, by registry name string, one of the current race's next
            // evolutions for this player.
            ManasRace target = instance == null ? null : instance.getNextEvolutions(player).stream().filter(r -> r.getRegistryName().toString().equals(targetId)).findFirst().orElse(null);
            // Eligibility compares the client's race id with the server's, using live progress and
            // whether the player is alive and not spectating.
            if (target != null && RaceAttributePreview.eligible(raceId, instance.getRaceId().toString(), true, instance.getEvolutionProgress(player, target), player.isAlive() && !player.isSpectator())) {
                evolved = RaceHelper.evolveRace(player, target, true);
                if (evolved) {((StorageHolder) player).manasCore$sync(player); player.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.MASTER, 1F, 1F); result = UiText.tr("ui.race.evolved", target.getName());}
            }
        } catch (RuntimeException | LinkageError ignored) {result = UiText.tr("ui.race.error");}
        reply(player, request, evolved, result); RaceEvolutionNetwork.send(player); PlayerOverviewNetwork.send(player);
    }
    private static void reply(ServerPlayer player, int request, boolean evolved, Component result) {
        RegistryFriendlyByteBuf out = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.registryAccess()); out.writeVarInt(request); out.writeBoolean(evolved); String json = Component.Serializer.toJson(result, player.registryAccess());
        // Over-long JSON is swapped for a generic translated message, so the 2048-character limit
        // holds and the client still gets text.
        if (json.length() > 2048) json = Component.Serializer.toJson(UiText.tr(evolved ? "ui.race.evolved_generic" : "ui.race.rejected"), player.registryAccess());
        out.writeUtf(json, 2048); NetworkManager.sendToPlayer(player, REPLY, out);
    }
    public static void forget(ServerPlayer player) {last.remove(player.getUUID());}
    private RaceEvolutionActionNetwork() {}
}
