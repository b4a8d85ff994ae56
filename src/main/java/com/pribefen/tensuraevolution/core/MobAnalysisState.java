/*
 * Encodes analysis snapshots for the network and keeps the latest one per mob UUID on the client.
 * A lookup returns the stored level only while the entity id and dimension match and the entry is
 * at most 10 s old, in the millisecond units of now().
 */
package com.pribefen.tensuraevolution.core;

import java.util.LinkedHashMap;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/** Cache no cliente dos níveis de análise recebidos do servidor, por mob; até 64 entradas, válidas por 10 s. */
public final class MobAnalysisState {
    public record Snapshot(ResourceLocation dimension, int entity, UUID mob, long level) {}
    private record Entry(Snapshot snapshot, long receivedMillis) {}

    /**
     * Insertion order lets eviction drop the oldest entry first.
     */
    private static final LinkedHashMap<UUID, Entry> client = new LinkedHashMap<>();

    private MobAnalysisState() {}

    public static void write(FriendlyByteBuf buf, Snapshot snapshot) {
        buf.writeResourceLocation(snapshot.dimension);
        buf.writeVarInt(snapshot.entity);
        buf.writeUUID(snapshot.mob);
        buf.writeVarLong(snapshot.level);
    }

    public static Snapshot read(FriendlyByteBuf buf) {
        return new Snapshot(buf.readResourceLocation(), buf.readVarInt(), buf.readUUID(), buf.readVarLong());
    }

    public static void receive(Snapshot snapshot, long now) {
        // Removing first moves a re-sent mob to the newest position, and a level of 0 or less
        // simply clears it.
        client.remove(snapshot.mob);
        if (snapshot.level > 0) client.put(snapshot.mob, new Entry(snapshot, now));
        while (client.size() > 64) client.remove(client.keySet().iterator().next());
    }

    public static long level(UUID mob, int entity, ResourceLocation dimension, long now) {
        Entry entry = client.get(mob);
        if (entry == null) return 0;
        // A negative age, meaning a time earlier than the receipt, gives 0.
        long age = now - entry.receivedMillis;
        return age >= 0 && age <= 10_000 && entry.snapshot.entity == entity
                && entry.snapshot.dimension.equals(dimension) ? entry.snapshot.level : 0;
    }

    public static long now() { return System.nanoTime() / 1_000_000L; }
    public static void clear() { client.clear(); }
}
