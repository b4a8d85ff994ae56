/*
 * Runs the client-server exchange for a mob's skill shop. The client sends view, buy and toggle
 * packets, and the server answers each accepted one with a state snapshot on the SYNC channel.
 * Incoming packets are rate-limited per player in game ticks, and buy and toggle share one limit.
 * The server does not describe the whole skill catalog at once: it keeps one Job per player in
 * pending, and tick advances that Job a slice at a time, sending the snapshot once the catalog is
 * exhausted. A newer request or action replaces the player's older Job, and forget clears all
 * per-player state.
 */
package com.pribefen.tensuraevolution.network;

import com.pribefen.tensuraevolution.core.MobShopConfig;
import com.pribefen.tensuraevolution.core.MobShopRules;
import com.pribefen.tensuraevolution.core.MobShopState;
import com.pribefen.tensuraevolution.core.MobSkillShop;
import com.pribefen.tensuraevolution.core.MobStatusSystem;
import com.pribefen.tensuraevolution.core.SkillCatalog;

import dev.architectury.networking.NetworkManager;
import dev.architectury.networking.forge.NetworkManagerImpl;
import dev.architectury.platform.Platform;
import dev.architectury.utils.Env;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

public final class MobShopNetwork {
    private static final ResourceLocation REQUEST = id("mob_shop_request");
    private static final ResourceLocation BUY = id("mob_shop_buy");
    private static final ResourceLocation TOGGLE = id("mob_shop_toggle");
    private static final ResourceLocation SYNC = id("mob_shop_state_v1");
    /**
     * Keyed by player UUID, so a player has at most one snapshot in progress, and queuing another
     * discards the earlier one.
     */
    private static final Map<UUID, Job> pending = new HashMap<>();
    private static final WeakHashMap<ServerPlayer, Long> requests = new WeakHashMap<>();
    /**
     * Buy and toggle handlers both read and write this map, so a buy and a toggle within 5 ticks
     * of each other count against the same limit.
     */
    private static final WeakHashMap<ServerPlayer, Long> actions = new WeakHashMap<>();
    private MobShopNetwork() {
    }

    public static void register() {
        // After a 20-tick throttle, the snapshot is queued with transaction -1 and no notice, so
        // the reply answers no particular client action.
        NetworkManager.registerReceiver(NetworkManager.c2s(), REQUEST, (buffer, context) -> {
            int entity = buffer.readVarInt();
            UUID mobId = buffer.readUUID();
            context.queue(() -> {
                if (!(context.getPlayer() instanceof ServerPlayer player) || !throttle(requests, player, 20)) return;
                Job job = pending.get(player.getUUID());
                // A repeat request for the mob whose Job is already being built is ignored, so the Job's
                // progress is not restarted.
                if (job != null && job.mobId.equals(mobId)) return;
                queue(player, entity, mobId, -1, "");
            });
        });
        // Fields are read in the order buy() writes them, and the possibly null mob from find is
        // passed as is to MobSkillShop.buy.
        NetworkManager.registerReceiver(NetworkManager.c2s(), BUY, (buffer, context) -> {
            int entity = buffer.readVarInt();
            UUID mobId = buffer.readUUID();
            ResourceLocation skill = buffer.readResourceLocation();
            long version = buffer.readLong();
            int transaction = buffer.readVarInt();
            context.queue(() -> {
                if (!(context.getPlayer() instanceof ServerPlayer player) || !throttle(actions, player, 5)) return;
                Mob mob = find(player, entity, mobId);
                String notice;
                try {
                    // Errors are logged and turned into a generic failure notice, so the client
                    // still receives a fresh snapshot carrying its transaction number.
                    notice = MobSkillShop.buy(player, mob, mobId, skill, version);
                } catch (RuntimeException | LinkageError error) {
                    org.slf4j.LoggerFactory.getLogger(MobShopNetwork.class).warn("Mob shop purchase failed for {}", mobId, error);
                    notice = "Compra não concluída; confira o saldo e as skills do mob.";
                }
                queue(player, entity, mobId, transaction, notice);
            });
        });
        // Same flow as buy, with a trailing enabled flag and the same throttle map.
        NetworkManager.registerReceiver(NetworkManager.c2s(), TOGGLE, (buffer, context) -> {
            int entity = buffer.readVarInt();
            UUID mobId = buffer.readUUID();
            ResourceLocation skill = buffer.readResourceLocation();
            long version = buffer.readLong();
            int transaction = buffer.readVarInt();
            boolean enabled = buffer.readBoolean();
            context.queue(() -> {
                if (!(context.getPlayer() instanceof ServerPlayer player) || !throttle(actions, player, 5)) return;
                Mob mob = find(player, entity, mobId);
                String notice;
                try {
                    notice = MobSkillShop.toggle(player, mob, mobId, skill, version, enabled);
                } catch (RuntimeException | LinkageError error) {
                    org.slf4j.LoggerFactory.getLogger(MobShopNetwork.class).warn("Mob skill toggle failed for {}", mobId, error);
                    notice = "Comando não concluído; atualize a loja.";
                }
                queue(player, entity, mobId, transaction, notice);
            });
        });
        // Only a client decodes SYNC; on the server side SYNC is registered only as an outgoing
        // payload type.
        if (Platform.getEnvironment() == Env.CLIENT)
            NetworkManager.registerReceiver(NetworkManager.s2c(), SYNC, (buffer, context) -> {
                MobShopState.Snapshot snapshot = MobShopState.read(buffer);
                context.queue(() -> MobShopState.receive(snapshot));
            });
        else
            NetworkManager.registerS2CPayloadType(SYNC);
    }

    /**
     * Accepts and records the call when at least ticks game ticks have passed since the last
     * accepted one, and a rejected call leaves the stored time unchanged. With ticks 20 and a
     * stored time of 100, a call at 110 is rejected and a call at 120 is accepted and stored. A
     * time earlier than the stored one is accepted.
     */
    private static boolean throttle(WeakHashMap<ServerPlayer, Long> last, ServerPlayer player, int ticks) {
        long now = player.serverLevel().getGameTime();
        // Default lies far in the past without letting now - old overflow.
        long old = last.getOrDefault(player, -4611686018427387904L);
        if (now >= old && now - old < ticks) return false;
        last.put(player, now);
        return true;
    }

    /**
     * Gives callers either a prepared mob or null. On success it initializes the mob's status data
     * if needed and claims the mob before returning it.
     */
    private static Mob find(ServerPlayer player, int entity, UUID mobId) {
        if (!(player.serverLevel().getEntity(entity) instanceof Mob mob) || !MobSkillShop.accessible(player, mob, mobId))
            return null;
        if (!MobStatusSystem.initialized(mob)) MobStatusSystem.initialize(mob);
        MobStatusSystem.claim(mob);
        return mob;
    }

    /**
     * The old Job is removed first, so when the lookup fails nothing stays pending and an
     * unavailable snapshot with no items goes out at once.
     */
    private static void queue(ServerPlayer player, int entity, UUID mobId, int transaction, String notice) {
        pending.remove(player.getUUID());
        Mob early = find(player, entity, mobId);
        if (early == null) {
            send(player, null, mobId, transaction, "Pet indisponível: alcance de 80 blocos. Veja-o novamente para reabrir o acesso.", Map.of());
            return;
        }
        pending.put(player.getUUID(), new Job(entity, mobId, transaction, notice));
    }

    public static void forget(ServerPlayer player) {
        pending.remove(player.getUUID());
        requests.remove(player);
        actions.remove(player);
    }

    /**
     * Advances the player's Job by one slice and sends the snapshot once every catalog entry has
     * been described.
     */
    public static void tick(ServerPlayer player) {
        Job job = pending.get(player.getUUID());
        if (job == null) return;
        Mob mob = find(player, job.entity, job.mobId);
        // The Job is dropped when the mob can no longer be found, or on its 801st tick, when age
        // passes 800.
        if (mob == null || ++job.age > 800) {
            pending.remove(player.getUUID());
            send(player, null, job.mobId, job.transaction, "Pet indisponível. Confira dono, distância e visibilidade.", Map.of());
            return;
        }
        // Describe at most 24 entries per tick within a 2 ms budget.
        long deadline = System.nanoTime() + 2_000_000L;
        int checked = 0;
        // checked++ < 24 caps the slice at 24 entries. The deadline is tested after each entry, so
        // at least one entry is described per tick. With no timeouts, a 100-entry catalog finishes
        // on the fifth tick: 24 × 4 = 96 entries, then 4 more.
        while (job.cursor < job.catalog.size() && checked++ < 24) {
            SkillCatalog.Entry entry = job.catalog.get(job.cursor++);
            job.items.put(entry.id(), MobSkillShop.describe(mob, entry));
            if (System.nanoTime() >= deadline) break;
        }
        // An empty catalog meets this on the first tick, so its snapshot has no items.
        if (job.cursor == job.catalog.size()) {
            pending.remove(player.getUUID());
            send(player, mob, job.mobId, job.transaction, job.notice, job.items);
        }
    }

    /**
     * With a null mob, an empty tag stands in for the mob's data, so points and revision are read
     * from empty data; the mob is flagged unavailable and given a placeholder name. The per-level
     * value is read from config each time a snapshot is sent.
     */
    private static void send(ServerPlayer player, Mob mob, UUID mobId, int transaction, String notice, Map<ResourceLocation, MobShopState.Item> items) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.registryAccess());
        CompoundTag data = mob == null ? new CompoundTag() : MobSkillShop.data(mob);
        MobShopState.write(buffer, new MobShopState.Snapshot(mobId, mob != null, mob == null ? "Pet indisponível" : mob.getName().getString(), MobShopRules.points(data), data.getLong("revision"), transaction, MobShopConfig.PER_LEVEL.get(), notice, Map.copyOf(items)));
        NetworkManager.sendToPlayer(player, SYNC, buffer);
    }

    /**
     * Outgoing client packets use the client's registry access.
     */
    private static RegistryFriendlyByteBuf buffer() {
        return new RegistryFriendlyByteBuf(Unpooled.buffer(), NetworkManagerImpl.getClientRegistryAccess());
    }

    /**
     * Write order matches the REQUEST reader: entity id, then mob UUID.
     */
    public static void request(int entity, UUID mobId) {
        RegistryFriendlyByteBuf buffer = buffer();
        buffer.writeVarInt(entity);
        buffer.writeUUID(mobId);
        NetworkManager.sendToServer(REQUEST, buffer);
    }

    /**
     * Write order must match the BUY reader in register(): entity, mob id, skill, version,
     * transaction.
     */
    public static void buy(int entity, UUID mobId, ResourceLocation skill, long version, int transaction) {
        RegistryFriendlyByteBuf buffer = buffer();
        buffer.writeVarInt(entity);
        buffer.writeUUID(mobId);
        buffer.writeResourceLocation(skill);
        buffer.writeLong(version);
        buffer.writeVarInt(transaction);
        NetworkManager.sendToServer(BUY, buffer);
    }

    /**
     * Same layout as buy() with the enabled flag last, matching the TOGGLE reader.
     */
    public static void toggle(int entity, UUID mobId, ResourceLocation skill, long version, int transaction, boolean enabled) {
        RegistryFriendlyByteBuf buffer = buffer();
        buffer.writeVarInt(entity);
        buffer.writeUUID(mobId);
        buffer.writeResourceLocation(skill);
        buffer.writeLong(version);
        buffer.writeVarInt(transaction);
        buffer.writeBoolean(enabled);
        NetworkManager.sendToServer(TOGGLE, buffer);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("tensuraevolution", path);
    }

    /**
     * The catalog is captured when the Job is created. cursor indexes the next entry to describe,
     * age counts ticks, and items keeps descriptions in catalog order.
     */
    private static final class Job {
        final int entity;
        final UUID mobId;
        final int transaction;
        final String notice;
        final List<SkillCatalog.Entry> catalog = SkillCatalog.all();
        final Map<ResourceLocation, MobShopState.Item> items = new LinkedHashMap<>();
        int cursor;
        int age;

        Job(int entity, UUID mobId, int transaction, String notice) {
            this.entity = entity;
            this.mobId = mobId;
            this.transaction = transaction;
            this.notice = notice;
        }
    }
}
