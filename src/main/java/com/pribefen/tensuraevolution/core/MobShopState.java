/*
 * Holds the shop data shown for one mob on the client and encodes it for the network. write and
 * read must keep the same field order, including the eleven Item fields in declaration order. The
 * client keeps only the latest snapshot it received, in a volatile field, and client(mob) returns
 * it only for the matching mob UUID.
 */
package com.pribefen.tensuraevolution.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public final class MobShopState {
    public record Item(int cost, boolean exists, boolean purchased, boolean supported,
                       boolean automatic, boolean running, double mastery,
                       int maxMastery, boolean mastered, String requirements,
                       String blocked) {
        public boolean purchasable(long points) {
            // Example: cost 4 with 3 points is refused. So is any entry the mob already has, one
            // that is unsupported, one with a non-empty blocked reason, or one priced at 0 or
            // less.
            return !exists && supported && blocked.isEmpty() && cost > 0 && points >= cost;
        }
    }

    public record Snapshot(UUID mob, boolean valid, String name, long points,
                           long revision, int transaction, int perLevel,
                           String notice, Map<ResourceLocation, Item> items) {
    }

    /**
     * A single latest snapshot: receive replaces it and clear drops it, with no per-mob history.
     */
    private static volatile Snapshot client;
    private MobShopState() {
    }

    public static Snapshot client(UUID mob) {
        Snapshot snapshot = client;
        return snapshot != null && snapshot.mob().equals(mob) ? snapshot : null;
    }

    public static void receive(Snapshot snapshot) {
        client = snapshot;
    }

    public static void clear() {
        client = null;
    }

    private static String limit(String text, int max) {
        // Cuts by char count so long names, notices or reasons are shortened instead of exceeding
        // the length passed to writeUtf.
        return text.length() <= max ? text : text.substring(0, max);
    }

    public static void write(FriendlyByteBuf buffer, Snapshot snapshot) {
        // read enforces the same 16,384 cap, so a larger catalog is refused here when encoding
        // instead of by the receiver.
        if (snapshot.items().size() > 16_384) {
            throw new IllegalArgumentException("Mob skill catalog too large");
        }
        buffer.writeUUID(snapshot.mob());
        buffer.writeBoolean(snapshot.valid());
        buffer.writeUtf(limit(snapshot.name(), 256), 256);
        buffer.writeLong(snapshot.points());
        buffer.writeLong(snapshot.revision());
        buffer.writeVarInt(snapshot.transaction());
        buffer.writeVarInt(snapshot.perLevel());
        buffer.writeUtf(limit(snapshot.notice(), 512), 512);
        buffer.writeVarInt(snapshot.items().size());
        for (Map.Entry<ResourceLocation, Item> e : snapshot.items().entrySet()) {
            Item i = e.getValue();
            buffer.writeResourceLocation(e.getKey());
            buffer.writeVarInt(i.cost());
            buffer.writeBoolean(i.exists());
            buffer.writeBoolean(i.purchased());
            buffer.writeBoolean(i.supported());
            buffer.writeBoolean(i.automatic());
            buffer.writeBoolean(i.running());
            buffer.writeDouble(i.mastery());
            buffer.writeVarInt(i.maxMastery());
            buffer.writeBoolean(i.mastered());
            buffer.writeUtf(limit(i.requirements(), 512), 512);
            buffer.writeUtf(limit(i.blocked(), 512), 512);
        }
    }

    public static Snapshot read(FriendlyByteBuf buffer) {
        UUID mob = buffer.readUUID();
        boolean valid = buffer.readBoolean();
        String name = buffer.readUtf(256);
        long points = buffer.readLong();
        long revision = buffer.readLong();
        int transaction = buffer.readVarInt();
        int perLevel = buffer.readVarInt();
        String notice = buffer.readUtf(512);
        int count = buffer.readVarInt();
        // Checked before any entry is read, so a corrupt count cannot drive an unbounded loop.
        if (count < 0 || count > 16_384) {
            throw new IllegalArgumentException("Invalid mob skill catalog size");
        }
        Map<ResourceLocation, Item> items = new LinkedHashMap<>();
        for (int n = 0; n < count; n++) {
            ResourceLocation id = buffer.readResourceLocation();
            // Java evaluates constructor arguments left to right, which keeps these reads in the
            // order the write loop emits them.
            Item item = new Item(buffer.readVarInt(), buffer.readBoolean(),
                    buffer.readBoolean(), buffer.readBoolean(),
                    buffer.readBoolean(), buffer.readBoolean(),
                    buffer.readDouble(), buffer.readVarInt(), buffer.readBoolean(),
                    buffer.readUtf(512), buffer.readUtf(512));
            if (items.putIfAbsent(id, item) != null) {
                throw new IllegalArgumentException("Duplicate mob skill");
            }
        }
        // Negative point counts are clamped to 0. Map.copyOf returns an unmodifiable map with
        // unspecified iteration order, so page order comes from the catalog list.
        return new Snapshot(mob, valid, name, Math.max(0L, points), revision, transaction,
                perLevel, notice, Map.copyOf(items));
    }
}
