/*
 * Carries the progression guide between server and client over three channels: the client asks for
 * a refresh or picks or clears a tracked skill, and the server answers with a snapshot of the
 * current goal plus journal history. Tick-driven syncs send only when the snapshot differs from
 * the last one sent to that player, while client-triggered syncs are forced. The server keeps
 * per-player state in three weak-keyed maps, which are the last snapshot and separate throttles
 * for refreshes and tracking changes, and forget clears them along with the journal. The
 * client-bound receiver exists only in the client environment.
 */
package com.pribefen.tensuraevolution.network;

import com.pribefen.tensuraevolution.core.CharacterReset;
import com.pribefen.tensuraevolution.core.NightmareContentRules;
import com.pribefen.tensuraevolution.core.ProgressionData;
import com.pribefen.tensuraevolution.core.ProgressionGuideState;
import com.pribefen.tensuraevolution.core.ProgressionJournal;
import com.pribefen.tensuraevolution.core.ShopAcquisition;
import com.pribefen.tensuraevolution.core.ShopMode;
import com.pribefen.tensuraevolution.core.ShopState;
import com.pribefen.tensuraevolution.core.SkillCatalog;

import dev.architectury.networking.NetworkManager;
import dev.architectury.networking.forge.NetworkManagerImpl;
import dev.architectury.platform.Platform;
import dev.architectury.utils.Env;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class ProgressionGuideNetwork {
    private static final ResourceLocation REQUEST = id("guide_request_v1");
    private static final ResourceLocation TRACK = id("guide_track_v1");
    private static final ResourceLocation SYNC = id("guide_state_v1");
    /**
     * Holds the last snapshot sent to each player, so unforced syncs can skip identical state;
     * weak keys let entries go once the player object is unreachable.
     */
    private static final Map<ServerPlayer, ProgressionGuideState.Snapshot> sent = new WeakHashMap<>();
    /**
     * Separate throttle timestamps, in game ticks, for refresh requests and tracking changes, so
     * one kind of packet never blocks the other.
     */
    private static final Map<ServerPlayer, Long> requests = new WeakHashMap<>();
    private static final Map<ServerPlayer, Long> changes = new WeakHashMap<>();

    private static ResourceLocation id(String path) {return ResourceLocation.fromNamespaceAndPath("tensurarpg", path);}

    public static void register() {
        NetworkManager.registerReceiver(NetworkManager.c2s(), REQUEST, (buffer, context) -> {
            // Runs on the server thread; the sync is forced so the client gets a reply even when
            // nothing changed since the last send.
            context.queue(() -> {if (context.getPlayer() instanceof ServerPlayer player && allowed(requests, player)) sync(player, true);});
        });
        NetworkManager.registerReceiver(NetworkManager.c2s(), TRACK, (in, context) -> {
            // The optional skill is decoded at once, and only the decoded value is captured by the
            // queued task.
            ResourceLocation skill = in.readBoolean() ? in.readResourceLocation() : null;
            context.queue(() -> {
                if (context.getPlayer() instanceof ServerPlayer player && allowed(changes, player)) {
                    // A null skill clears tracking and is always accepted; a skill is tracked only
                    // with shop mode on, no pending reset, a catalog entry and not internal.
                    // Refused choices still get the forced sync, so the client falls back to the
                    // real goal.
                    if (skill == null || (ShopMode.enabled() && !CharacterReset.pending(player) && SkillCatalog.find(skill) != null && !NightmareContentRules.internal(skill))) ProgressionJournal.track(player, skill);
                    sync(player, true);
                }
            });
        });
        if (Platform.getEnvironment() == Env.CLIENT) NetworkManager.registerReceiver(NetworkManager.s2c(), SYNC, (in, context) -> {
            // Field order must match what sync writes: presence flag, skill, status, points, cost,
            // then a requirement of at most 2048 characters.
            ProgressionGuideState.Goal goal = in.readBoolean() ? new ProgressionGuideState.Goal(in.readResourceLocation(), in.readEnum(ProgressionGuideState.Status.class), in.readVarInt(), in.readVarInt(), in.readUtf(2048)) : null;
            int length = in.readVarInt();
            // Bounds the history count before allocating; a negative or larger-than-32 value
            // throws and the packet is rejected.
            if (length < 0 || length > 32) throw new IllegalArgumentException("Invalid progression history length");
            List<ProgressionJournal.Entry> entries = new ArrayList<>(length);
            for (int i = 0; i < length; i++) entries.add(new ProgressionJournal.Entry(in.readEnum(ProgressionJournal.Kind.class), in.readBoolean() ? in.readResourceLocation() : null, in.readVarInt(), in.readVarLong()));
            context.queue(() -> {if (context.getPlayer() != null) ProgressionGuideState.receive(new ProgressionGuideState.Snapshot(context.getPlayer().getUUID(), goal, List.copyOf(entries)));});
        }); else NetworkManager.registerS2CPayloadType(SYNC);
    }

    /**
     * Accepts a call only if at least 4 game ticks passed since the last accepted one: accepted at
     * 100, a call at 103 is refused and not recorded, and one at 104 passes and is stored. If game
     * time went backwards, the call passes and resets the stamp.
     */
    private static boolean allowed(Map<ServerPlayer, Long> limits, ServerPlayer player) {
        long now = player.level().getGameTime();
        Long previous = limits.get(player);
        if (previous != null && now >= previous && now - previous < 4L) return false;
        limits.put(player, now);
        return true;
    }

    /**
     * Returns null when nothing is tracked. Unknown skills or a pending reset give UNAVAILABLE
     * with cost 0. Without shop mode the status is LEARNED or NATIVE depending on ownership, and
     * otherwise it comes from the shop quote.
     */
    private static ProgressionGuideState.Goal goal(ServerPlayer player) {
        ResourceLocation skill = ProgressionJournal.goal(player);
        if (skill == null) return null;
        int points = ProgressionData.getSkillPoints(player);
        SkillCatalog.Entry entry = SkillCatalog.find(skill);
        if (entry == null || CharacterReset.pending(player)) return new ProgressionGuideState.Goal(skill, ProgressionGuideState.Status.UNAVAILABLE, points, 0, "");
        if (!ShopMode.enabled()) {
            boolean owned = SkillAPI.getSkillsFrom(player).getSkill(skill).filter(ShopAcquisition::owned).isPresent();
            return new ProgressionGuideState.Goal(skill, owned ? ProgressionGuideState.Status.LEARNED : ProgressionGuideState.Status.NATIVE, points, 0, "");
        }
        return ProgressionGuideState.fromQuote(skill, ShopState.describeItem(player, entry), points, ProgressionData.hasChosenStarterUnique(player));
    }

    public static void tick(ServerPlayer player) {
        // Observing first means the snapshot built next already reflects this tick's journal
        // changes.
        ProgressionJournal.observe(player);
        sync(player, false);
    }

    public static void sync(ServerPlayer player, boolean force) {
        ProgressionGuideState.Snapshot snapshot = new ProgressionGuideState.Snapshot(player.getUUID(), goal(player), ProgressionJournal.entries(player));
        // The snapshot is stored as sent before encoding, so the next unforced call compares
        // against it.
        if (!force && snapshot.equals(sent.get(player))) return;
        sent.put(player, snapshot);
        RegistryFriendlyByteBuf out = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.registryAccess());
        ProgressionGuideState.Goal goal = snapshot.goal();
        out.writeBoolean(goal != null);
        // The requirement is cut to 2048 characters so writeUtf's limit is never exceeded.
        if (goal != null) {out.writeResourceLocation(goal.skill()); out.writeEnum(goal.status()); out.writeVarInt(goal.points()); out.writeVarInt(goal.cost()); out.writeUtf(goal.requirement().substring(0, Math.min(2048, goal.requirement().length())), 2048);}
        out.writeVarInt(snapshot.history().size());
        for (ProgressionJournal.Entry entry : snapshot.history()) {
            out.writeEnum(entry.kind()); out.writeBoolean(entry.skill() != null); if (entry.skill() != null) out.writeResourceLocation(entry.skill());
            out.writeVarInt(entry.amount()); out.writeVarLong(entry.level());
        }
        NetworkManager.sendToPlayer(player, SYNC, out);
    }

    /**
     * Clears every per-player entry this class and the journal hold; call it when the player
     * leaves.
     */
    public static void forget(ServerPlayer player) {ProgressionJournal.forget(player); sent.remove(player); requests.remove(player); changes.remove(player);}

    /**
     * Client-side buffer for outgoing packets, built with the client's registry access.
     */
    private static RegistryFriendlyByteBuf buffer() {return new RegistryFriendlyByteBuf(Unpooled.buffer(), NetworkManagerImpl.getClientRegistryAccess());}

    public static void request() {NetworkManager.sendToServer(REQUEST, buffer());}

    /**
     * Passing null writes only a false flag, which the server reads as clearing the tracked skill.
     */
    public static void track(ResourceLocation skill) {RegistryFriendlyByteBuf out = buffer(); out.writeBoolean(skill != null); if (skill != null) out.writeResourceLocation(skill); NetworkManager.sendToServer(TRACK, out);}

    private ProgressionGuideNetwork() {}
}
