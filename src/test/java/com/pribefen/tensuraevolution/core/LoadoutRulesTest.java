/*
 * Covers the loadout and progression rules that guard changes a player asks for. These are slot
 * and preset bounds, skill toggles checked against a reviewed state, the one-time mastery gift
 * with rollback, refund receipts with their time window and dependency cascade, and the character
 * reset that wipes progress tags. The last test drives the client-side snapshot caches for
 * loadouts, status and status previews, checking which arriving snapshot replaces the cached one
 * and which only answers a request. Static caches are cleared before and after use, so tests never
 * see each other's data.
 */
package com.pribefen.tensuraevolution.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import org.junit.jupiter.api.Test;

/** Loadout bounds and toggles, the mastery gift, refund receipts and cascade, character reset. */
class LoadoutRulesTest {
    @Test
    void slotBoundsAndToggles() {
        // The arguments are preset index, preset count, slot index and slot count. Each index must
        // lie inside its count, the counts are capped at 32 presets and 16 slots, and at least one
        // preset must exist.
        assertTrue(LoadoutRules.bounds(31, 32, 15, 16), "last preset and slot");
        assertFalse(LoadoutRules.bounds(32, 32, 0, 16));
        assertFalse(LoadoutRules.bounds(0, 33, 0, 16), "at most 32 presets");
        assertFalse(LoadoutRules.bounds(0, 32, 0, 17), "at most 16 slots");
        assertFalse(LoadoutRules.bounds(0, 1, -1, 16));
        assertFalse(LoadoutRules.bounds(0, 0, 0, 16), "no presets");
        assertTrue(LoadoutRules.learned(0));
        assertFalse(LoadoutRules.learned(Double.POSITIVE_INFINITY));
        assertTrue(LoadoutRules.unchanged(null, null));
        assertFalse(LoadoutRules.unchanged("a", null));
        // A toggle needs a learned skill (mastery 5, not -1), both flags set, the state unchanged
        // since review and the literal string "true"; any other spelling is refused.
        assertTrue(LoadoutRules.toggleAllowed(5, true, true, true, "true"));
        assertFalse(LoadoutRules.toggleAllowed(5, true, true, true, "TRUE"), "exact spelling");
        assertFalse(LoadoutRules.toggleAllowed(5, true, true, false, "true"), "state changed since review");
        assertFalse(LoadoutRules.toggleAllowed(-1, true, true, true, "true"), "unlearned");
        assertFalse(LoadoutRules.toggleAllowed(5, false, true, true, "true"));
        assertFalse(LoadoutRules.toggleAllowed(5, true, false, true, "true"));
    }

    @Test
    void masteryGiftRedeemsOnceOrRollsBack() {
        CompoundTag root = new CompoundTag();
        root.putLong(CharacterResetRules.EPOCH, 3);
        // A one-element array, so the getter, setter and native-call lambdas can all read and
        // change the same mastery value.
        double[] mastery = {40};
        // The arguments are the root tag, the expected reset epoch, the skill id, the mastery seen
        // at review, the maximum and three flags. They are followed by a getter, a setter and the
        // native call meant to raise mastery to the maximum. Epoch 2 against the stored 3 is
        // refused.
        assertFalse(MasteryGiftRules.redeem(root, 2, "a:b", 40, 100, false, true, true, () -> mastery[0], v -> mastery[0] = v,
                () -> mastery[0] = 100), "stale epoch");
        assertFalse(MasteryGiftRules.redeem(root, 3, "a:b", 39.5, 100, false, true, true, () -> mastery[0], v -> mastery[0] = v,
                () -> mastery[0] = 100), "mastery changed since review");
        // The native call leaves mastery at 70 of 100, so redeem reports failure, writes the
        // reviewed 40 back and leaves the USED marker unset.
        assertFalse(MasteryGiftRules.redeem(root, 3, "a:b", 40, 100, false, true, true, () -> mastery[0], v -> mastery[0] = v,
                () -> mastery[0] = 70), "native call fell short");
        assertEquals(40, mastery[0], 0, "restored");
        assertFalse(root.contains(MasteryGiftRules.USED), "gift still available");
        // A throw before the maximum is reached propagates out of redeem, but mastery is still put
        // back to 40.
        assertThrows(IllegalStateException.class, () -> MasteryGiftRules.redeem(root, 3, "a:b", 40, 100, false, true, true,
                () -> mastery[0], v -> mastery[0] = v, () -> { mastery[0] = 60; throw new IllegalStateException(); }));
        assertEquals(40, mastery[0], 0, "restored after a throw");
        assertFalse(root.contains(MasteryGiftRules.USED));
        // Here mastery already reached 100 before the throw, so the gift counts: redeem returns
        // true and stores "a:b" under SKILL.
        assertTrue(MasteryGiftRules.redeem(root, 3, "a:b", 40, 100, false, true, true, () -> mastery[0], v -> mastery[0] = v,
                () -> { mastery[0] = 100; throw new IllegalStateException(); }), "a throw after reaching max still counts");
        assertEquals("a:b", root.getString(MasteryGiftRules.SKILL));
        // Once the gift is used, a second redeem for another skill is refused, and a pending
        // character reset refuses it as well.
        assertFalse(MasteryGiftRules.redeem(root, 3, "c:d", 40, 100, false, true, true, () -> 40, v -> { }, () -> { }), "only once");
        CompoundTag pending = new CompoundTag();
        pending.putBoolean(CharacterResetRules.PENDING, true);
        assertFalse(MasteryGiftRules.redeem(pending, 0, "a:b", 40, 100, false, true, true, () -> 40, v -> { }, () -> { }), "reset pending");
        // The review token joins the two values with a pipe.
        assertEquals("7|12.5", MasteryGiftRules.review(7, 12.5));
    }

    @Test
    void refundReceiptsAndWindow() {
        CompoundTag root = new CompoundTag();
        assertEquals(-1, SkillRefundRules.price(root, "a:b"), "no receipt");
        assertFalse(SkillRefundRules.eligible(root, "a:b", 0));
        // A receipt for "a:b" costing 12, bought at tick 1_000. It stays refundable from 1_000
        // through 24_999, a window of 24_000 ticks, and not at 25_000 or at any tick before the
        // purchase.
        SkillRefundRules.purchase(root, "a:b", 12, 1_000);
        assertTrue(SkillRefundRules.eligible(root, "a:b", 1_000));
        assertTrue(SkillRefundRules.eligible(root, "a:b", 24_999));
        assertFalse(SkillRefundRules.eligible(root, "a:b", 25_000), "one day window");
        assertFalse(SkillRefundRules.eligible(root, "a:b", 999), "clock before purchase");
        SkillRefundRules.purchase(root, "c:d", 5, 2_000);
        // Buying "c:d" at 2_000 replaces the refund marker, so only the newest purchase stays
        // refundable.
        assertFalse(SkillRefundRules.eligible(root, "a:b", 2_000), "only the newest purchase");
        SkillRefundRules.record(root, "e:f", -3);
        assertEquals(0, SkillRefundRules.price(root, "e:f"), "negative price stored as 0");
        // A zero price is never refundable, and that includes a negative price that was stored as
        // 0.
        SkillRefundRules.purchase(root, "e:f", 0, 3_000);
        assertFalse(SkillRefundRules.eligible(root, "e:f", 3_000), "free starter picks are not refundable");
        // consume returns the stored price once and 0 after that.
        assertEquals(5, SkillRefundRules.consume(root, "c:d"));
        assertEquals(0, SkillRefundRules.consume(root, "c:d"), "consumed once");

        // This save has a receipt but no purchase marker in the root. The marker comes from the
        // PURCHASE entry in TEA_ProgressionJournal at tick 500, so tick 600 falls inside the
        // window.
        CompoundTag journaled = new CompoundTag();
        journaled.put(SkillRefundRules.RECEIPTS, new CompoundTag());
        SkillRefundRules.record(journaled, "g:h", 9);
        ListTag journal = new ListTag();
        CompoundTag entry = new CompoundTag();
        entry.putString("kind", "PURCHASE");
        entry.putString("skill", "g:h");
        entry.putLong("tick", 500L);
        journal.add(entry);
        journaled.put("TEA_ProgressionJournal", journal);
        assertTrue(SkillRefundRules.eligible(journaled, "g:h", 600), "latest marker recovered from the journal");
    }

    @Test
    void refundCascadeListsDependentsFirst() {
        // b needs a, c needs b, and d needs x, which is never removed.
        Map<String, Set<String>> needs = Map.of("b", Set.of("a"), "c", Set.of("b"), "d", Set.of("x"));
        // Trace: the first pass, with {a} removed, adds b; the second adds c because b is now
        // removed; the third adds nothing, so the loop stops. d never qualifies, and the result
        // lists later-found dependents first and the selected skill last.
        List<String> order = SkillRefundRules.cascade("a", List.of("d", "c", "b", "a"),
                (id, removed) -> removed.stream().anyMatch(needs.getOrDefault(id, Set.of())::contains));
        assertEquals(List.of("c", "b", "a"), order, "repeats passes until stable; selected last");
        // A selected id that is not in the owned list yields an empty list, even when the
        // predicate accepts everything.
        assertEquals(List.of(), SkillRefundRules.cascade("z", List.of("a"), (id, removed) -> true), "not owned");
    }

    @Test
    void characterResetClearsProgress() {
        CompoundTag root = new CompoundTag();
        root.putInt("TEA_SkillPoints", 50);
        root.putBoolean("TEA_Affinity|human|a:b", true);
        root.putBoolean("TEA_Adapt|x", true);
        root.putString("TEA_Keep", "kept");
        CompoundTag status = new CompoundTag();
        status.putLong("revision", 4);
        status.putLong("stat_0", 9);
        root.put("TEA_Status_v1", status);
        root.putLong(CharacterResetRules.EPOCH, 4);
        // clear removes the TEA_SkillPoints, TEA_Affinity| and TEA_Adapt| keys but leaves other
        // TEA_ keys. Inside TEA_Status_v1 it drops the stat allocations and raises revision from 4
        // to 5.
        CharacterResetRules.clear(root);
        assertFalse(root.contains("TEA_SkillPoints"));
        assertFalse(root.contains("TEA_Affinity|human|a:b"));
        assertFalse(root.contains("TEA_Adapt|x"));
        assertEquals("kept", root.getString("TEA_Keep"));
        assertEquals(5, root.getCompound("TEA_Status_v1").getLong("revision"));
        assertFalse(root.getCompound("TEA_Status_v1").contains("stat_0"), "allocations dropped");
        // The epoch goes from 4 to 5 and the pending flag is set, which is the state the gift test
        // above refuses.
        assertEquals(5, root.getLong(CharacterResetRules.EPOCH));
        assertTrue(root.getBoolean(CharacterResetRules.PENDING));
        // The epoch counter wraps from Long.MAX_VALUE to 0 instead of throwing.
        root.putLong(CharacterResetRules.EPOCH, Long.MAX_VALUE);
        CharacterResetRules.clear(root);
        assertEquals(0, root.getLong(CharacterResetRules.EPOCH), "wraps to 0");
    }

    @Test
    void clientSnapshotCaches() {
        UUID player = UUID.randomUUID();
        // LoadoutState holds static data, so it is cleared here and again at the end to keep other
        // tests out of it.
        LoadoutState.clear();
        // Request id 7 marks this snapshot as the reply to that request; the next snapshot carries
        // -1, so it is a sync that no request asked for.
        LoadoutState.Snapshot reply = new LoadoutState.Snapshot(player, 0, List.of(), List.of(), 7, "", true, 1);
        LoadoutState.receive(reply);
        LoadoutState.receive(new LoadoutState.Snapshot(player, 0, List.of(), List.of(), -1, "", true, 2));
        assertSame(reply, LoadoutState.response(player, 7), "an unsolicited sync keeps the reply");
        assertNull(LoadoutState.response(player, 8));
        assertNull(LoadoutState.client(UUID.randomUUID()), "another player's snapshot is hidden");
        // The refund total sums the returned points: 2 + 3 = 5.
        assertEquals(5, new LoadoutState.Refund(0, "", "", List.of(new LoadoutState.Returned("a:b", 2),
                new LoadoutState.Returned("c:d", 3)), false).total());
        LoadoutState.clear();

        StatusState.clear();
        // Revision 5 and no request (-1), while the older snapshot has revision 4 and answers
        // request 3.
        StatusState.Snapshot newer = new StatusState.Snapshot(player, 0, 0, 0, 0, 0, 1, 2, new long[6], 5, -1, "");
        StatusState.receive(newer);
        StatusState.Snapshot older = new StatusState.Snapshot(player, 0, 0, 0, 0, 0, 1, 2, new long[6], 4, 3, "");
        StatusState.receive(older);
        assertSame(newer, StatusState.client(player), "an older revision does not replace the cache");
        assertSame(older, StatusState.response(player, 3), "but still answers its request");
        StatusState.clear();

        StatusPreviewState.clear();
        StatusPreviewState.Snapshot valid = new StatusPreviewState.Snapshot(player, 1, 4, new int[6], true, List.of());
        StatusPreviewState.receive(valid);
        // Request number 3 is below the cached 4, so this snapshot is dropped.
        StatusPreviewState.receive(new StatusPreviewState.Snapshot(player, 1, 3, new int[6], true, List.of()));
        assertSame(valid, StatusPreviewState.client(), "lower request number dropped");
        StatusPreviewState.Snapshot invalid = new StatusPreviewState.Snapshot(player, 1, 5, new int[6], false, List.of());
        StatusPreviewState.receive(invalid);
        assertSame(invalid, StatusPreviewState.client());
        assertSame(valid, StatusPreviewState.lastValid(), "invalid snapshot keeps the last valid one");
        // matches needs a valid snapshot with the same player, revision and allocations; an
        // invalid snapshot, or revision 2 against 1, fails.
        assertFalse(invalid.matches(player, 1, new int[6]));
        assertTrue(valid.matches(player, 1, new int[6]));
        assertFalse(valid.matches(player, 2, new int[6]), "stale revision");
        StatusPreviewState.clear();
    }
}
