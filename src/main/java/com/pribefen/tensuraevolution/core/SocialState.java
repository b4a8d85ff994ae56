/*
 * Encodes a player's social view (optional guild id and leader, guild name, two fire flags and up
 * to MAX_ENTRIES related players with relation, role and actions) into a FriendlyByteBuf, and
 * decodes it back into a Snapshot. write and read walk the fields in one fixed order with the same
 * string limits, so a field added to one must be added to the other at the same position. receive
 * and clear swap one shared snapshot, which client(UUID) returns only to the player it belongs to.
 * nextTransaction hands out numbers from a single static counter.
 */
package com.pribefen.tensuraevolution.core;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public final class SocialState {
    /**
     * Both sides enforce this bound: write refuses larger snapshots, and read rejects a larger
     * count before sizing its list from it.
     */
    public static final int MAX_ENTRIES = 1536;

    /**
     * Adapts the Component codec to a byte buffer stream, so the optional feedback text travels in
     * the same packet.
     */
    private static final StreamCodec<ByteBuf, Component> TEXT =
            ByteBufCodecs.fromCodec(ComponentSerialization.CODEC);
    /**
     * Volatile, so a thread reading it sees the newest reference stored by receive or clear.
     */
    private static volatile Snapshot client;
    private static int transactions;

    /**
     * The size check runs before any byte is written, so an oversized snapshot leaves the buffer
     * untouched. A nullable UUID goes out as a presence flag, followed by the value only when it
     * is present. writeUtf throws if a string exceeds its limit, such as a 65-character name.
     */
    public static void write(FriendlyByteBuf buffer, Snapshot snapshot) {
        if (snapshot.entries().size() > MAX_ENTRIES) {
            throw new IllegalArgumentException("Social snapshot too large");
        }
        buffer.writeUUID(snapshot.player());
        buffer.writeUUID(snapshot.session());
        buffer.writeLong(snapshot.revision());
        buffer.writeBoolean(snapshot.guild() != null);
        if (snapshot.guild() != null) {
            buffer.writeUUID(snapshot.guild());
        }
        buffer.writeUtf(snapshot.guildName(), 64);
        buffer.writeBoolean(snapshot.leader() != null);
        if (snapshot.leader() != null) {
            buffer.writeUUID(snapshot.leader());
        }
        buffer.writeBoolean(snapshot.guildFire());
        buffer.writeBoolean(snapshot.friendFire());
        buffer.writeVarInt(snapshot.entries().size());
        for (Entry entry : snapshot.entries()) {
            buffer.writeUUID(entry.id());
            buffer.writeUtf(entry.name(), 64);
            // The relation travels as its ordinal, so reordering or inserting Relation constants
            // changes how existing data decodes.
            buffer.writeVarInt(entry.relation().ordinal());
            buffer.writeBoolean(entry.online());
            buffer.writeBoolean(entry.fire());
            buffer.writeUtf(entry.role(), 32);
            buffer.writeLong(entry.actions());
        }
        buffer.writeVarInt(snapshot.transaction());
        buffer.writeUtf(snapshot.notice(), 256);
        buffer.writeUtf(snapshot.provider(), 32);
        buffer.writeLong(snapshot.guildRevision());
        buffer.writeLong(snapshot.guildActions());
        buffer.writeUtf(snapshot.guildStatus(), 256);
        buffer.writeBoolean(snapshot.feedback() != null);
        if (snapshot.feedback() != null) {
            TEXT.encode(buffer, snapshot.feedback());
        }
    }

    /**
     * Fields are read back by position. Java evaluates constructor arguments left to right, so the
     * reads inside the Entry and Snapshot constructors consume online, fire, role and actions,
     * then transaction through feedback, in the order write produced them.
     */
    public static Snapshot read(FriendlyByteBuf buffer) {
        UUID player = buffer.readUUID();
        UUID session = buffer.readUUID();
        long revision = buffer.readLong();
        UUID guild = buffer.readBoolean() ? buffer.readUUID() : null;
        String guildName = buffer.readUtf(64);
        UUID leader = buffer.readBoolean() ? buffer.readUUID() : null;
        boolean guildFire = buffer.readBoolean();
        boolean friendFire = buffer.readBoolean();
        int count = buffer.readVarInt();
        if (count < 0 || count > MAX_ENTRIES) {
            throw new IllegalArgumentException("Invalid social entry count");
        }
        // Guild and leader must be both present or both absent; a snapshot with only one of them
        // fails to decode.
        if ((guild == null) != (leader == null)) {
            throw new IllegalArgumentException("Invalid guild snapshot");
        }
        List<Entry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            UUID id = buffer.readUUID();
            String name = buffer.readUtf(64);
            int relation = buffer.readVarInt();
            if (relation < 0 || relation >= Relation.values().length) {
                throw new IllegalArgumentException("Invalid social relation");
            }
            entries.add(new Entry(id, name, Relation.values()[relation], buffer.readBoolean(),
                    buffer.readBoolean(), buffer.readUtf(32), buffer.readLong()));
        }
        return new Snapshot(player, session, revision, guild, guildName, leader, guildFire, friendFire,
                entries, buffer.readVarInt(), buffer.readUtf(256), buffer.readUtf(32),
                buffer.readLong(), buffer.readLong(), buffer.readUtf(256),
                buffer.readBoolean() ? TEXT.decode(buffer) : null);
    }

    /**
     * Reads the volatile field once, so the null test and the player comparison see the same
     * snapshot. A snapshot stored for another player yields null, and so does a null argument.
     */
    public static Snapshot client(UUID player) {
        Snapshot snapshot = client;
        return snapshot != null && snapshot.player().equals(player) ? snapshot : null;
    }

    public static void receive(Snapshot snapshot) {
        client = snapshot;
    }

    public static void clear() {
        client = null;
    }

    /**
     * The first call returns 1 and the next returns 2. Every caller shares the counter, and clear
     * does not reset it.
     */
    public static int nextTransaction() {
        transactions++;
        return transactions;
    }

    public enum Relation {
        MEMBER,
        FRIEND,
        REQUEST,
        SENT,
        INVITE,
        ONLINE,
        GUILD_SENT
    }

    public record Entry(UUID id, String name, Relation relation, boolean online, boolean fire,
                        String role, long actions) {
        /**
         * Convenience form that sets an empty role and zero actions.
         */
        public Entry(UUID id, String name, Relation relation, boolean online, boolean fire) {
            this(id, name, relation, online, fire, "", 0L);
        }
    }

    public record Snapshot(UUID player, UUID session, long revision, UUID guild, String guildName,
                           UUID leader, boolean guildFire, boolean friendFire,
                           List<Entry> entries, int transaction, String notice, String provider,
                           long guildRevision, long guildActions, String guildStatus,
                           Component feedback) {
        /**
         * List.copyOf stores an unmodifiable copy, so later changes to the caller's list do not
         * reach the snapshot. It throws on a null list or a null element.
         */
        public Snapshot {
            entries = List.copyOf(entries);
        }

        /**
         * Leaves guild revision and actions at 0, guild status empty and feedback absent.
         */
        public Snapshot(UUID player, UUID session, long revision, UUID guild, String guildName,
                        UUID leader, boolean guildFire, boolean friendFire, List<Entry> entries,
                        int transaction, String notice, String provider) {
            this(player, session, revision, guild, guildName, leader, guildFire, friendFire,
                    entries, transaction, notice, provider, 0L, 0L, "", null);
        }

        /**
         * Defaults the provider to "internal", so external() returns false.
         */
        public Snapshot(UUID player, UUID session, long revision, UUID guild, String guildName,
                        UUID leader, boolean guildFire, boolean friendFire, List<Entry> entries,
                        int transaction, String notice) {
            this(player, session, revision, guild, guildName, leader, guildFire, friendFire,
                    entries, transaction, notice, "internal");
        }

        public boolean external() {
            return !"internal".equals(provider);
        }
    }
}
