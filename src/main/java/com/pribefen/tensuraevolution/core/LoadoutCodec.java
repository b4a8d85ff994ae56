/*
 * Writes learned-skill lists, mastery gift state and refund previews to a Minecraft network buffer
 * and reads them back in the same field order. Each read method must mirror its write counterpart
 * field for field. Reads throw IllegalArgumentException on counts above 4096, negative values or
 * bad ids checked there, and they return immutable lists.
 */
package com.pribefen.tensuraevolution.core;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/** Bounded wire format for loadout records; decoding rejects out-of-range values. */
public final class LoadoutCodec {
    public static List<LoadoutState.Learned> readLearned(FriendlyByteBuf b) {
        // The count is checked before the loop, so a huge value cannot drive thousands of reads.
        int count = b.readVarInt();
        if (count < 0 || count > 4096) throw new IllegalArgumentException("Invalid learned skill count");
        ArrayList<LoadoutState.Learned> skills = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Per entry: id, mastery, maximum, five booleans, then refund; writeLearned must keep
            // this order.
            String id = b.readUtf(256);
            double mastery = b.readDouble();
            int maximum = b.readVarInt();
            // Mastery must be finite and non-negative, and maximum must not be negative.
            if (!LoadoutRules.learned(mastery) || maximum < 0) throw new IllegalArgumentException("Invalid learned skill mastery");
            // Java evaluates constructor arguments left to right, so the five booleans land in
            // slottable, temporary, toggleable, toggled and interactable order.
            skills.add(new LoadoutState.Learned(id, mastery, maximum, b.readBoolean(), b.readBoolean(), b.readBoolean(), b.readBoolean(), b.readBoolean(), b.readVarInt()));
        }
        return List.copyOf(skills);
    }

    public static void writeLearned(FriendlyByteBuf b, List<LoadoutState.Learned> skills) {
        // Same 4096 cap as readLearned, so any list written here is accepted on read.
        if (skills.size() > 4096) throw new IllegalArgumentException("Invalid learned skill count");
        b.writeVarInt(skills.size());
        for (LoadoutState.Learned learned : skills) {
            b.writeUtf(learned.skill(), 256); b.writeDouble(learned.mastery()); b.writeVarInt(learned.maximum()); b.writeBoolean(learned.slottable()); b.writeBoolean(learned.temporary());
            b.writeBoolean(learned.toggleable()); b.writeBoolean(learned.toggled()); b.writeBoolean(learned.interactable()); b.writeVarInt(learned.refund());
        }
    }

    public static LoadoutState.Gift readGift(FriendlyByteBuf b) {
        // Gift fields are read as state, epoch, then skill id.
        int state = b.readVarInt();
        long epoch = b.readLong();
        String id = b.readUtf(256);
        // States: 0 dormant, 1 available, 2 used (requires a valid skill id).
        if (state < 0 || state > 2 || epoch < 0
                || state == 2 && (id.isBlank() || ResourceLocation.tryParse(id) == null)) {
            throw new IllegalArgumentException("Invalid mastery gift");
        }
        return new LoadoutState.Gift(state, epoch, id);
    }

    public static void writeGift(FriendlyByteBuf b, LoadoutState.Gift gift) {
        b.writeVarInt(gift.state()); b.writeLong(gift.epoch()); b.writeUtf(gift.skill(), 256);
    }

    public static LoadoutState.Refund readRefund(FriendlyByteBuf b) {
        long level = b.readLong();
        // The preview skill is limited to 256 characters and the token to 64. Neither is
        // id-checked here.
        String skill = b.readUtf(256), token = b.readUtf(64);
        boolean legacy = b.readBoolean();
        int count = b.readVarInt();
        // Level and count are checked only after the whole header has been read.
        if (level < 0 || count < 0 || count > 4096) throw new IllegalArgumentException("Invalid refund preview");
        ArrayList<LoadoutState.Returned> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String id = b.readUtf(256); int price = b.readVarInt();
            // Each row needs a non-negative price and an id that parses as a ResourceLocation.
            if (price < 0 || ResourceLocation.tryParse(id) == null) throw new IllegalArgumentException("Invalid refund row");
            rows.add(new LoadoutState.Returned(id, price));
        }
        return new LoadoutState.Refund(level, skill, token, List.copyOf(rows), legacy);
    }

    public static void writeRefund(FriendlyByteBuf b, LoadoutState.Refund r) {
        // The legacy flag comes before the row count, matching readRefund.
        b.writeLong(r.level()); b.writeUtf(r.skill(), 256); b.writeUtf(r.token(), 64); b.writeBoolean(r.legacy()); b.writeVarInt(r.rows().size());
        for (LoadoutState.Returned row : r.rows()) { b.writeUtf(row.skill(), 256); b.writeVarInt(row.sp()); }
    }

    private LoadoutCodec() {}
}
