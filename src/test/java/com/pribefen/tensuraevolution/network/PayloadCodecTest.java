/*
 * Checks each network payload codec by writing a value into a fresh buffer and reading it back,
 * then hand-builds malformed frames that the reader must refuse. Round trips compare whole records
 * where record equality holds, and chosen fields where it does not. Several malformed frames are
 * made by writing a valid frame, moving the writer index back over its final byte and appending a
 * bad value, so those tests depend on the order in which fields are written. MobAnalysisState
 * keeps static entries, so its test clears them before and after use.
 */
package com.pribefen.tensuraevolution.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribefen.tensuraevolution.core.ChargePreview;
import com.pribefen.tensuraevolution.core.CompanionRole;
import com.pribefen.tensuraevolution.core.LoadoutCodec;
import com.pribefen.tensuraevolution.core.LoadoutState;
import com.pribefen.tensuraevolution.core.MobAnalysisState;
import com.pribefen.tensuraevolution.core.MobShopState;
import com.pribefen.tensuraevolution.core.MobStatusState;
import com.pribefen.tensuraevolution.core.RaceEvolutionState;
import com.pribefen.tensuraevolution.core.ShopMode;
import com.pribefen.tensuraevolution.core.SocialState;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Payloads written then read back through a real buffer, and the malformed frames each reader rejects. */
class PayloadCodecTest {
    /**
     * A fixed id, reused as mob, owner and player id, so frames and comparisons are the same on
     * every run.
     */
    private static final UUID ID = UUID.fromString("00000000-0000-0001-0000-000000000002");

    /**
     * Each call gives a new, growable buffer, so no test reads bytes left behind by another.
     */
    private static RegistryFriendlyByteBuf buf() {
        return new RegistryFriendlyByteBuf(Unpooled.buffer(), null);
    }

    /**
     * Only the writer index moves while writing, so the returned buffer is read from its first
     * byte.
     */
    private static RegistryFriendlyByteBuf buf(Consumer<RegistryFriendlyByteBuf> writer) {
        RegistryFriendlyByteBuf buf = buf();
        writer.accept(buf);
        return buf;
    }

    /**
     * Only IllegalArgumentException or a subclass passes. Reading past the end of the buffer
     * throws IndexOutOfBoundsException, which fails the test, so each bad frame must be caught by
     * an explicit check in the reader. The writer runs outside assertThrows, so a writer that
     * throws errors the test rather than passing it.
     */
    private static void rejects(Consumer<RegistryFriendlyByteBuf> writer, Consumer<RegistryFriendlyByteBuf> reader) {
        RegistryFriendlyByteBuf buf = buf(writer);
        assertThrows(IllegalArgumentException.class, () -> reader.accept(buf));
    }

    @Test
    void loadoutRecords() {
        // Two entries, the second with every number zero, so both zero values and list order must
        // survive the round trip.
        List<LoadoutState.Learned> learned = List.of(new LoadoutState.Learned("a:b", 12.5, 100, true, false, true, false, true, 7),
                new LoadoutState.Learned("c:d", 0, 0, false, true, false, true, false));
        assertEquals(learned, LoadoutCodec.readLearned(buf(b -> LoadoutCodec.writeLearned(b, learned))));
        assertThrows(IllegalArgumentException.class, () -> LoadoutCodec.writeLearned(buf(), Collections.nCopies(4097, learned.get(0))));
        // A bare count with no entries after it is enough: per rejects, the count itself must be
        // refused before any entry is read.
        rejects(b -> b.writeVarInt(4097), LoadoutCodec::readLearned);
        rejects(b -> b.writeVarInt(-1), LoadoutCodec::readLearned);
        // The writer accepts a negative second or third field without complaint; only the reader
        // refuses it.
        rejects(b -> LoadoutCodec.writeLearned(b, List.of(new LoadoutState.Learned("a:b", -1, 100, true, true, true, true, true))),
                LoadoutCodec::readLearned);
        rejects(b -> LoadoutCodec.writeLearned(b, List.of(new LoadoutState.Learned("a:b", 1, -1, true, true, true, true, true))),
                LoadoutCodec::readLearned);

        LoadoutState.Gift gift = new LoadoutState.Gift(2, 5, "a:b");
        assertEquals(gift, LoadoutCodec.readGift(buf(b -> LoadoutCodec.writeGift(b, gift))));
        assertEquals(LoadoutState.Gift.none(), LoadoutCodec.readGift(buf(b -> LoadoutCodec.writeGift(b, LoadoutState.Gift.none()))));
        // The writer passes each of these through. Each one breaks a single field of an otherwise
        // plain gift: a first field of 3, a negative second field, and a blank or non-id string
        // with the first field at 2, as in the valid gift.
        rejects(b -> LoadoutCodec.writeGift(b, new LoadoutState.Gift(3, 0, "")), LoadoutCodec::readGift);
        rejects(b -> LoadoutCodec.writeGift(b, new LoadoutState.Gift(1, -1, "")), LoadoutCodec::readGift);
        rejects(b -> LoadoutCodec.writeGift(b, new LoadoutState.Gift(2, 0, " ")), LoadoutCodec::readGift);
        rejects(b -> LoadoutCodec.writeGift(b, new LoadoutState.Gift(2, 0, "Not An Id")), LoadoutCodec::readGift);

        LoadoutState.Refund refund = new LoadoutState.Refund(3, "a:b", "tok", List.of(new LoadoutState.Returned("a:b", 9)), true);
        assertEquals(refund, LoadoutCodec.readRefund(buf(b -> LoadoutCodec.writeRefund(b, refund))));
        // As with gifts, the writer accepts a negative first field, a negative returned amount and
        // an id with spaces and capitals, and the reader refuses each one.
        rejects(b -> LoadoutCodec.writeRefund(b, new LoadoutState.Refund(-1, "", "", List.of(), false)), LoadoutCodec::readRefund);
        rejects(b -> LoadoutCodec.writeRefund(b, new LoadoutState.Refund(0, "", "", List.of(new LoadoutState.Returned("a:b", -1)), false)),
                LoadoutCodec::readRefund);
        rejects(b -> LoadoutCodec.writeRefund(b, new LoadoutState.Refund(0, "", "", List.of(new LoadoutState.Returned("Bad Id", 1)), false)),
                LoadoutCodec::readRefund);
    }

    @Test
    void mobShopSnapshot() {
        Map<ResourceLocation, MobShopState.Item> items = new LinkedHashMap<>();
        items.put(ResourceLocation.parse("a:b"), new MobShopState.Item(5, false, true, true, true, false, 42.5, 100, false, "req", ""));
        items.put(ResourceLocation.parse("c:d"), new MobShopState.Item(9, true, false, false, false, true, 0, 0, true, "", "no"));
        MobShopState.Snapshot snapshot = new MobShopState.Snapshot(ID, true, "x".repeat(300), -4, 7, 3, 5, "note", items);
        MobShopState.Snapshot read = MobShopState.read(buf(b -> MobShopState.write(b, snapshot)));
        assertEquals(items, read.items());
        assertEquals("x".repeat(256), read.name(), "long names cut to 256 on write");
        assertEquals(0, read.points(), "negative points read as 0");
        // Revision is given as 7L because List.equals compares with Long.equals, which would be
        // false against an Integer 7.
        assertEquals(List.of(7L, 3, 5, "note"), List.of(read.revision(), read.transaction(), read.perLevel(), read.notice()));
        MobShopState.Snapshot empty = new MobShopState.Snapshot(ID, true, "", 0, 0, 0, 0, "", Map.of());
        // The empty snapshot's length marks where items start. Counts 0 and 1 each take one varint
        // byte, so subtracting that length from the one-item frame's length leaves exactly one
        // encoded item.
        int header = buf(b -> MobShopState.write(b, empty)).writerIndex();
        RegistryFriendlyByteBuf one = buf(b -> MobShopState.write(b, new MobShopState.Snapshot(ID, true, "", 0, 0, 0, 0, "",
                Map.of(ResourceLocation.parse("a:b"), items.get(ResourceLocation.parse("a:b"))))));
        byte[] item = new byte[one.writerIndex() - header];
        one.getBytes(header, item);
        rejects(b -> {
            MobShopState.write(b, empty);
            // Backing up one byte overwrites the item count of 0. This works only while the count
            // is the last field before the items and fits in one byte.
            b.writerIndex(header - 1);
            // Two copies of the same encoded item give a duplicate key, which the reader must
            // refuse.
            b.writeVarInt(2);
            b.writeBytes(item);
            b.writeBytes(item);
        }, MobShopState::read);
        rejects(b -> {
            MobShopState.write(b, empty);
            b.writerIndex(header - 1);
            // A count of 16_385 with no items after it; per rejects, the count alone must be
            // refused.
            b.writeVarInt(16_385);
        }, MobShopState::read);
    }

    @Test
    void mobStatusAndAnalysisSnapshots() {
        MobStatusState.Snapshot status = new MobStatusState.Snapshot(ID, true, "Wolf", true, 3, 2, 4.5, 100, 5, 7,
                new long[] {1, 2, 3, 4, 5, 6}, 0b111111, 20, 40, 9, 11, "hi", true, 1, 2, CompanionRole.SUPPORT);
        MobStatusState.Snapshot read = MobStatusState.read(buf(b -> MobStatusState.write(b, status)));
        // Selected fields are compared because the record holds a long[], and record equality
        // compares arrays by reference, so two equal snapshots would still differ.
        assertEquals(List.of(status.mob(), status.name(), status.level(), status.xp(), status.points(), status.health(),
                status.notice(), status.order(), status.behavior(), status.role()),
                List.of(read.mob(), read.name(), read.level(), read.xp(), read.points(), read.health(),
                        read.notice(), read.order(), read.behavior(), read.role()));
        assertEquals(List.of(1L, 2L, 3L, 4L, 5L, 6L), java.util.Arrays.stream(read.allocated()).boxed().toList());
        MobStatusState.Snapshot longName = new MobStatusState.Snapshot(ID, true, "n".repeat(300), true, 0, 0, 0, 0, 0, 0,
                new long[6], 0, 0, 0, 0, 0, "", false, 0, 0);
        assertEquals(256, MobStatusState.read(buf(b -> MobStatusState.write(b, longName))).name().length());
        rejects(b -> {
            MobStatusState.write(b, longName);
            // Overwrites the final byte, assumed to be the role ordinal as a one-byte varint, with
            // values().length, which is one past the last ordinal.
            b.writerIndex(b.writerIndex() - 1);
            b.writeVarInt(CompanionRole.values().length);
        }, MobStatusState::read);

        MobAnalysisState.Snapshot analysis = new MobAnalysisState.Snapshot(ResourceLocation.parse("minecraft:overworld"), 42, ID, 3);
        assertEquals(analysis, MobAnalysisState.read(buf(b -> MobAnalysisState.write(b, analysis))));
        // Static state is cleared so that entries from other tests cannot affect these lookups.
        MobAnalysisState.clear();
        MobAnalysisState.receive(analysis, 1_000);
        // The times appear to be milliseconds. 11_000 is exactly 10_000 after receipt at 1_000 and
        // still gives 3, while 11_001 gives 0, so the window includes its end.
        assertEquals(3, MobAnalysisState.level(ID, 42, analysis.dimension(), 11_000), "valid for 10 s");
        assertEquals(0, MobAnalysisState.level(ID, 42, analysis.dimension(), 11_001));
        assertEquals(0, MobAnalysisState.level(ID, 42, analysis.dimension(), 999), "negative age");
        assertEquals(0, MobAnalysisState.level(ID, 43, analysis.dimension(), 1_000), "another entity id");
        assertEquals(0, MobAnalysisState.level(ID, 42, ResourceLocation.parse("minecraft:the_nether"), 1_000));
        MobAnalysisState.receive(new MobAnalysisState.Snapshot(analysis.dimension(), 42, ID, 0), 1_000);
        assertEquals(0, MobAnalysisState.level(ID, 42, analysis.dimension(), 1_000), "level 0 clears");
        MobAnalysisState.receive(analysis, 1_000);
        // Sixty-four more snapshots at the same time bring the total to 65. The first one
        // received, for ID and entity 42, must then read 0.
        for (int i = 0; i < 64; i++) MobAnalysisState.receive(new MobAnalysisState.Snapshot(analysis.dimension(), i, UUID.randomUUID(), 1), 1_000);
        assertEquals(0, MobAnalysisState.level(ID, 42, analysis.dimension(), 1_000), "oldest entry evicted past 64");
        MobAnalysisState.clear();
    }

    @Test
    void socialSnapshot() {
        UUID guild = UUID.randomUUID();
        SocialState.Snapshot snapshot = new SocialState.Snapshot(ID, UUID.randomUUID(), 4, guild, "Tempest", ID, true, false,
                List.of(new SocialState.Entry(UUID.randomUUID(), "Bob", SocialState.Relation.GUILD_SENT, true, false, "leader", 6)),
                2, "ok", "internal", 8, 9, "status", Component.literal("done"));
        assertEquals(snapshot, SocialState.read(buf(b -> SocialState.write(b, snapshot))));
        SocialState.Snapshot bare = new SocialState.Snapshot(ID, ID, 0, null, "", null, false, false, List.of(), 0, "");
        assertEquals(bare, SocialState.read(buf(b -> SocialState.write(b, bare))));
        // Differs from bare only by having a guild id. The writer accepts it and the reader
        // refuses it.
        rejects(b -> SocialState.write(b, new SocialState.Snapshot(ID, ID, 0, guild, "", null, false, false, List.of(), 0, "")),
                SocialState::read);
        SocialState.Snapshot entry = new SocialState.Snapshot(ID, ID, 0, null, "", null, false, false,
                List.of(new SocialState.Entry(ID, "B", SocialState.Relation.MEMBER, false, false)), 0, "");
        rejects(b -> {
            SocialState.write(b, entry);
            // The offset sums to 64. Its terms are the byte sizes of the fields written before the
            // single entry's relation ordinal, ending with that entry's 16-byte UUID and the two
            // bytes of the name "B" (a length byte plus one character). Writing values().length
            // there gives an ordinal one past the last.
            b.setByte(16 + 16 + 8 + 1 + 1 + 1 + 1 + 1 + 1 + 16 + 2, SocialState.Relation.values().length);
        }, SocialState::read);
        List<SocialState.Entry> many = new ArrayList<>(Collections.nCopies(SocialState.MAX_ENTRIES + 1, entry.entries().get(0)));
        // The limit is enforced by the writer, which throws before anything is sent.
        assertThrows(IllegalArgumentException.class, () -> SocialState.write(buf(),
                new SocialState.Snapshot(ID, ID, 0, null, "", null, false, false, many, 0, "")));
        assertFalse(bare.external());
    }

    @Test
    void elementalFrames() {
        ChargePreview preview = new ChargePreview(2, 40, 3.5, 60, List.of(new Vec3(1, 2, 3), new Vec3(-1, 2, 3)));
        assertEquals(preview, ChargePreview.read(buf(preview::write)));
        // The first frame declares zero points and the second declares four with none following.
        // Per rejects, both must be refused by explicit checks, not by running out of bytes.
        rejects(b -> { b.writeVarInt(0); b.writeVarInt(0); b.writeDouble(1); b.writeVarInt(0); b.writeVarInt(0); }, ChargePreview::read);
        rejects(b -> { b.writeVarInt(0); b.writeVarInt(0); b.writeDouble(1); b.writeVarInt(0); b.writeVarInt(4); }, ChargePreview::read);
        // The record's constructor checks these ranges itself, so an invalid preview can neither
        // be built locally nor decoded.
        assertThrows(IllegalArgumentException.class, () -> new ChargePreview(5, 0, 1, 0, List.of(Vec3.ZERO)), "element 0..4");
        assertThrows(IllegalArgumentException.class, () -> new ChargePreview(0, 9_601, 1, 0, List.of(Vec3.ZERO)));
        assertThrows(IllegalArgumentException.class, () -> new ChargePreview(0, 0, 0, 0, List.of(Vec3.ZERO)), "radius must be positive");
        assertThrows(IllegalArgumentException.class, () -> new ChargePreview(0, 0, 1, 0, List.of(new Vec3(0, 30_000_001, 0))));

        ChargeStormNetwork.State storm = new ChargeStormNetwork.State(ID, 5, 4, 9_600, new Vec3(1, 2, 3));
        assertEquals(storm, ChargeStormNetwork.State.read(buf(storm::write)));
        assertThrows(IllegalArgumentException.class, () -> new ChargeStormNetwork.State(ID, 5, 3, 0, Vec3.ZERO), "storm elements are 2 and 4");
        assertThrows(IllegalArgumentException.class, () -> new ChargeStormNetwork.State(ID, 5, 2, 9_601, Vec3.ZERO));

        ElementalStreamNetwork.Stream stream = new ElementalStreamNetwork.Stream(ID, 1, 0, new Vec3(1, 2, 3), new Vec3(0, 64, 0));
        // The accepted and refused vectors differ only in y, 64 against 64.01, so whatever limit
        // applies includes 64.
        assertEquals(stream, ElementalStreamNetwork.Stream.read(buf(stream::write)), "64 blocks is allowed");
        assertThrows(IllegalArgumentException.class, () -> new ElementalStreamNetwork.Stream(ID, 1, 0, Vec3.ZERO, new Vec3(0, 64.01, 0)));
        assertThrows(IllegalArgumentException.class, () -> new ElementalStreamNetwork.Stream(ID, 1, -1, Vec3.ZERO, Vec3.ZERO));
        assertThrows(IllegalArgumentException.class, () -> new ElementalStreamNetwork.Stream(ID, 1, 0, new Vec3(Double.NaN, 0, 0), Vec3.ZERO));
    }

    @Test
    void menuAndHudPayloads() {
        GuildHudNetwork.View view = new GuildHudNetwork.View(List.of(new GuildHudNetwork.Member("Bob", 3, 10, 20, 1, 2, 3, 4)));
        RegistryFriendlyByteBuf hud = buf();
        GuildHudNetwork.CODEC.encode(hud, view);
        assertEquals(view, GuildHudNetwork.CODEC.decode(hud));
        // A member count of 65 with nothing after it must be refused on the count alone.
        rejects(b -> b.writeVarInt(65), GuildHudNetwork.CODEC::decode);

        WorldMenuNetwork.View world = new WorldMenuNetwork.View(ResourceLocation.parse("minecraft:overworld"), ID, 6);
        RegistryFriendlyByteBuf menu = buf();
        WorldMenuNetwork.View.CODEC.encode(menu, world);
        assertEquals(world, WorldMenuNetwork.View.CODEC.decode(menu));
        RegistryFriendlyByteBuf open = buf();
        WorldMenuNetwork.Open.CODEC.encode(open, new WorldMenuNetwork.Open(200));
        // 200 is above 127, so it decodes back to 200 only if the byte is read unsigned and not as
        // -56.
        assertEquals(200, WorldMenuNetwork.Open.CODEC.decode(open).state(), "read unsigned");
        // Decoding does not check the state; the codec accepted 200 above. Whether a state is
        // usable is this separate check, which is true for 6 and false for 7 and 200.
        assertTrue(WorldMenuNetwork.valid(6));
        assertFalse(WorldMenuNetwork.valid(7));
        assertFalse(WorldMenuNetwork.valid(200));

        assertEquals(ShopMode.Mode.HYBRID, ShopModeNetwork.read(buf(b -> ShopModeNetwork.write(b, ShopMode.Mode.HYBRID))));
        // Two raw booleans stand in for a written mode: false first, then true.
        assertEquals(ShopMode.Mode.NATIVE, ShopModeNetwork.read(buf(b -> { b.writeBoolean(false); b.writeBoolean(true); })),
                "shop off is native whatever the exclusive flag");
    }

    @Test
    void raceEvolutionPreview() {
        RaceEvolutionState.Gain gain = new RaceEvolutionState.Gain("attribute.max_health", 20, 0, 30, 2, 20, 30);
        RaceEvolutionState.Branch branch = new RaceEvolutionState.Branch("tensura:ogre", Component.literal("Ogre"), 1.5,
                List.of(new RaceEvolutionState.Requirement(Component.literal("EP"), -2)), List.of(gain), -5, 7, false);
        RaceEvolutionState.Snapshot snapshot = new RaceEvolutionState.Snapshot(ID, Component.literal("Goblin"), List.of(branch), false, "tensura:goblin");
        // The reader is given the expected id as well as the buffer.
        RaceEvolutionState.Snapshot read = RaceEvolutionNetwork.read(buf(b -> RaceEvolutionNetwork.write(b, snapshot)), ID);
        RaceEvolutionState.Branch back = read.branches().get(0);
        assertEquals("Goblin", read.race().getString());
        assertEquals("tensura:goblin", read.raceId());
        // Out-of-range values are clamped on receipt, not on send: 1.5 reads as 1.0 and the
        // requirement's -2 reads as 0.0.
        assertEquals(1.0, back.progress(), "progress clamped on receipt");
        assertEquals(0.0, back.requirements().get(0).progress());
        assertEquals(gain, back.gains().get(0));
        assertEquals(List.of(0.0, 7.0), List.of(back.magiculeGain(), back.auraGain()), "negative gains read as 0");
        assertFalse(read.incomplete());

        RaceEvolutionState.Snapshot huge = new RaceEvolutionState.Snapshot(ID, Component.literal("y".repeat(3_000)), List.of(branch), false, "");
        // A 3_000-character race name is not refused. The snapshot and its branch come back marked
        // incomplete instead.
        RaceEvolutionState.Snapshot partial = RaceEvolutionNetwork.read(buf(b -> RaceEvolutionNetwork.write(b, huge)), ID);
        assertTrue(partial.incomplete(), "oversized text replaced and flagged");
        assertTrue(partial.branches().get(0).incomplete());
        // Seventeen branches are refused by the writer itself.
        assertThrows(IllegalArgumentException.class, () -> RaceEvolutionNetwork.write(buf(),
                new RaceEvolutionState.Snapshot(ID, Component.literal(""), Collections.nCopies(17, branch), false, "")));
        // This gain uses the five-argument constructor with 3 in third place. The writer sends it,
        // but the reader refuses the frame.
        RaceEvolutionState.Branch badOperation = new RaceEvolutionState.Branch("a:b", Component.literal("x"), 0, List.of(),
                List.of(new RaceEvolutionState.Gain("g", 0, 3, 0, 0)), 0, 0, false);
        rejects(b -> RaceEvolutionNetwork.write(b, new RaceEvolutionState.Snapshot(ID, Component.literal(""), List.of(badOperation), false, "")),
                b -> RaceEvolutionNetwork.read(b, ID));
    }
}
