/*
 * Runs the copy-library screen. open validates the source skill, stores a per-player session with
 * a random nonce that lasts 1,200 clock ticks, and sends a snapshot of copied and copyable skill
 * modes. The client echoes source and nonce back with an action code through request. action
 * checks them against the session, rebuilds the snapshot to find the entry, applies select, copy
 * or remove, and then sends a fresh snapshot. SESSIONS is one static map keyed by player UUID;
 * clear drops one player's session or all of them.
 */
package com.pribefen.tensuraevolution.network;

import com.pribefen.tensuraevolution.client.CopyLibraryScreen;
import com.pribefen.tensuraevolution.core.BuildAffinityPricing;
import com.pribefen.tensuraevolution.core.CopyRules;
import com.pribefen.tensuraevolution.core.CopySystem;
import com.pribefen.tensuraevolution.core.FireSystem;
import com.pribefen.tensuraevolution.core.ProgressionData;
import com.pribefen.tensuraevolution.core.SkillCatalog;

import dev.architectury.networking.NetworkManager;
import dev.architectury.networking.forge.NetworkManagerImpl;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLEnvironment;

public final class CopyNetwork {
    /**
     * mode -1 marks an analyzed skill with no usable modes. seconds is the remaining lifetime for
     * copied entries and 0 otherwise. price comes from BuildAffinityPricing for uncopied entries
     * and is 0 for copied ones.
     */
    public record Entry(ResourceLocation skill, int mode, String name, int seconds,
                        boolean copied, boolean analyzed, boolean allowed, int price) {}
    public record Snapshot(ResourceLocation source, long nonce, int capacity, int points,
                           List<Entry> entries) {}
    /**
     * expires is an absolute CopySystem.clock value. The nonce ties actions to the snapshot the
     * client was last sent.
     */
    private record Session(ResourceLocation source, long nonce, long expires) {}
    /**
     * Written by open, read by action, and emptied by clear; both receivers reach it only through
     * ctx.queue.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    private static final ResourceLocation STATE =
            ResourceLocation.parse("tensurarpg:copy_library_state78");
    private static final ResourceLocation ACTION =
            ResourceLocation.parse("tensurarpg:copy_library_action78");

    private CopyNetwork() {}

    public static void register() {
        // Fields are read in the order request writes them. The work is deferred to the game
        // thread, and senders that are not server players are ignored.
        NetworkManager.registerReceiver(NetworkManager.c2s(), ACTION, (buf, ctx) -> {
            var source = buf.readResourceLocation();
            long nonce = buf.readLong();
            int action = buf.readVarInt();
            var skill = buf.readResourceLocation();
            int mode = buf.readVarInt();
            ctx.queue(() -> {
                if (ctx.getPlayer() instanceof ServerPlayer p)
                    action(p, source, nonce, action, skill, mode);
            });
        });
        if (FMLEnvironment.dist.isClient()) {
            NetworkManager.registerReceiver(NetworkManager.s2c(), STATE, (buf, ctx) -> {
                var source = buf.readResourceLocation(); long nonce = buf.readLong();
                int capacity = buf.readVarInt(), points = buf.readVarInt();
                int count = buf.readVarInt();
                // The count is checked before any entries are read; snapshot stops adding skills
                // once it holds 4000 entries, which keeps it under 4096.
                if (count < 0 || count > 4096)
                    throw new IllegalArgumentException("Invalid copy library size");
                var entries = new ArrayList<Entry>();
                for (int n = 0; n < count; ++n)
                    entries.add(new Entry(buf.readResourceLocation(),
                            buf.readVarInt(), buf.readUtf(1024), buf.readVarInt(),
                            buf.readBoolean(), buf.readBoolean(),
                            buf.readBoolean(), buf.readVarInt()));
                var snapshot = new Snapshot(source, nonce, capacity, points, List.copyOf(entries));
                ctx.queue(() -> CopyLibraryScreen.receive(snapshot));
            });
        } else NetworkManager.registerS2CPayloadType(STATE);
    }

    public static Snapshot snapshot(ServerPlayer p, ManasSkillInstance parent, long nonce) {
        // Keyed by "skillId/mode". Copied entries are added first, so putIfAbsent keeps them over
        // catalog entries for the same pair, and insertion order becomes display order.
        var entries = new LinkedHashMap<String, Entry>();
        boolean mastered = parent.isMastered(p);
        boolean creator = parent.getSkillId().toString().equals("tensura:creator");
        for (var sub : CopySystem.copies(p, parent)) {
            int mode = sub.getOrCreateTag().getInt("TEA_EchoMode");
            // Example for seconds: expires 1000 with clock 961 gives (39+19)/20 = 2, and a past
            // expiry is clamped to 0.
            var id = sub.getSkillId();
            // Remaining lifetime in whole seconds, rounded up
            entries.put(id + "/" + mode, new Entry(id, mode, sub.getSkill().getName().getString(),
                    (int) Math.max(0, (sub.getOrCreateTag().getLong("TEA_EchoExpires") -
                            CopySystem.clock(p) + 19) / 20), true, CopySystem.analyzed(p, id), true, 0));
        }
        for (var entry : SkillCatalog.all()) {
            boolean analyzed = CopySystem.analyzed(p, entry.id());
            // Only the tensura:creator parent lists unanalyzed catalog skills.
            if (!creator && !analyzed) continue;
            var modes = CopySystem.modes(entry.skill(), mastered,
                    "ULTIMATE".equals(SkillCatalog.categoryOf(parent.getSkill())));
            // An analyzed skill with no modes for this parent still appears, under mode -1, as not
            // allowed.
            if (modes.isEmpty() && analyzed)
                entries.putIfAbsent(entry.id() + "/-1", new Entry(entry.id(), -1,
                        entry.skill().getName().getString(), 0, false, true, false,
                        BuildAffinityPricing.effectiveCost(p, entry)));
            for (int mode : modes) {
                // Allowed needs eligibility, global copies below the global capacity, and this
                // parent's copies below its own capacity, which is 1 for creator.
                boolean allowed = CopySystem.eligible(p, parent, entry.skill(), mode) &&
                        CopySystem.allCopies(p).size() < CopySystem.globalCapacity(p) &&
                        CopySystem.copies(p, parent).size() <
                        (creator ? 1 : CopyRules.capacity(mastered));
                String name = entry.skill() instanceof TensuraSkill t
                        ? t.getModeName(entry.skill().createDefaultInstance(), mode).getString()
                        : entry.skill().getName().getString();
                entries.putIfAbsent(entry.id() + "/" + mode,
                        new Entry(entry.id(), mode, name, 0, false, analyzed, allowed,
                                BuildAffinityPricing.effectiveCost(p, entry)));
            }
            // Checked after a whole skill is added, so one skill's modes may push the count
            // slightly past 4000.
            if (entries.size() >= 4000) break;
        }
        return new Snapshot(parent.getSkillId(), nonce, creator ? 1 : CopyRules.capacity(mastered),
                ProgressionData.getSkillPoints(p), List.copyOf(entries.values()));
    }

    public static void open(ServerPlayer p, ResourceLocation source) {
        var parent = SkillAPI.getSkillsFrom(p).getSkill(source).orElse(null);
        if (!CopySystem.source(parent) || !CopySystem.parentOwned(p, parent) ||
                !parent.canInteractSkill(p)) return;
        CopySystem.expire(p, parent);
        long nonce = p.getRandom().nextLong();
        // A new open replaces any earlier session, so actions carrying an older nonce are
        // rejected. At the 20-per-second rate used for seconds, 1,200 ticks is one minute.
        SESSIONS.put(p.getUUID(), new Session(source, nonce, CopySystem.clock(p) + 1_200));
        send(p, snapshot(p, parent, nonce));
    }

    /**
     * The layout must match the STATE receiver in register field for field.
     */
    private static void send(ServerPlayer p, Snapshot snapshot) {
        var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), p.registryAccess());
        buf.writeResourceLocation(snapshot.source); buf.writeLong(snapshot.nonce);
        buf.writeVarInt(snapshot.capacity); buf.writeVarInt(snapshot.points);
        buf.writeVarInt(snapshot.entries.size());
        for (var entry : snapshot.entries) {
            buf.writeResourceLocation(entry.skill); buf.writeVarInt(entry.mode);
            buf.writeUtf(entry.name, 1024); buf.writeVarInt(entry.seconds);
            buf.writeBoolean(entry.copied); buf.writeBoolean(entry.analyzed);
            buf.writeBoolean(entry.allowed); buf.writeVarInt(entry.price);
        }
        NetworkManager.sendToPlayer(p, STATE, buf);
    }

    private static void action(ServerPlayer p, ResourceLocation source, long nonce,
                               int action, ResourceLocation id, int mode) {
        var session = SESSIONS.get(p.getUUID());
        // Drops the action silently if there is no session, or if the nonce or source differs, or
        // once the session has expired.
        if (session == null || session.nonce != nonce || !session.source.equals(source) ||
                session.expires <= CopySystem.clock(p)) return;
        var parent = SkillAPI.getSkillsFrom(p).getSkill(source).orElse(null);
        if (!CopySystem.parentOwned(p, parent) || !CopySystem.source(parent) ||
                !parent.canInteractSkill(p)) return;
        // The entry is looked up in a freshly built snapshot, not taken from the client, so copied
        // and allowed reflect current server state.
        var entry = snapshot(p, parent, nonce).entries.stream()
                .filter(x -> x.skill.equals(id) && x.mode == mode).findFirst().orElse(null);
        if (entry == null) return;
        // Action 0 selects a copied entry, 1 captures an allowed uncopied one, and 2 removes a
        // copied one; any other code just resends the snapshot.
        if (action == 0 && entry.copied) {
            parent.getOrCreateTag().putString("TEA_CopySelected", id.toString());
            // The shown name comes from the matching sub-instance; orElseThrow relies on a copied
            // entry having one.
            parent.markDirty(); CopySystem.message(p, "selected",
                    parent.getSubInstances().values().stream().filter(x -> x.getSkillId().equals(id))
                            .findFirst().orElseThrow().getSkill().getName());
        } else if (action == 1 && entry.allowed && !entry.copied) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            boolean creator = source.toString().equals("tensura:creator");
            // Cooldown slot 1 blocks only the creator parent; other parents skip that check.
            if (skill != null && (!creator || !parent.onCoolDown(1))) {
                // Payment of 5,000 for creator or 1,000 otherwise is taken before capture; if
                // payment fails, the method returns without resending.
                if (!FireSystem.pay(p, creator ? 5_000d : 1_000d)) return;
                // The 60-tick cooldown on slot 1 is set only when capture reports success for
                // creator.
                if (CopySystem.capture(p, parent, skill, mode) && creator) parent.setCoolDown(60, 1);
            }
        } else if (action == 2 && entry.copied) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            if (skill != null) parent.removeSubInstance(skill);
        }
        // Resent after every action that passed the session and ownership checks, so the client's
        // view and flags stay current.
        send(p, snapshot(p, parent, nonce));
    }

    public static void request(Snapshot state, int action, Entry entry) {
        // Client-side sender: it uses the client registry access and echoes the snapshot's source
        // and nonce so the server can match the session.
        var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), NetworkManagerImpl.getClientRegistryAccess());
        buf.writeResourceLocation(state.source); buf.writeLong(state.nonce);
        buf.writeVarInt(action); buf.writeResourceLocation(entry.skill);
        buf.writeVarInt(entry.mode); NetworkManager.sendToServer(ACTION, buf);
    }

    /**
     * Drops one player's session, after which any of that player's pending actions fail the
     * session check.
     */
    public static void clear(UUID owner) { SESSIONS.remove(owner); }
    public static void clear() { SESSIONS.clear(); }
}
