/*
 * Tests the pet skill shop and the pet access rules. MobShopRules keeps a ledger in a tag: claim
 * starts it once the pet is owned and pays points for later levels. purchase spends points against
 * a revision number, refunds them when the purchase action fails or throws, and keeps a busy flag
 * that refuses nested purchases. MobShopView pages the shop rows, and the last test checks the
 * distance and timing gates for the pet menu, pet combat targets and mob analysis.
 */
package com.pribefen.tensuraevolution.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

/** Pet SP ledger, pet purchases, the pet shop page and pet menu/combat gates. */
class MobShopRulesTest {
    /**
     * Builds a shop item from its cost, an already-known flag, a supported flag and a block
     * reason; the other fields hold fixed values the tests never vary.
     */
    private static MobShopState.Item item(int cost, boolean exists, boolean supported, String blocked) {
        return new MobShopState.Item(cost, exists, false, supported, false, false, 0, 100, false, "", blocked);
    }

    @Test
    void ledgerStartsWhenOwnedAndPaysLaterLevels() {
        CompoundTag tag = new CompoundTag();
        // claim takes the ledger tag, the owned flag, the current level count, the start points
        // and the points per level.
        MobShopRules.claim(tag, false, 4, 10, 5);
        assertFalse(tag.getBoolean("claimed"), "nothing before the first owned call");
        // The first owned call at count 4 grants the 10 start points and takes 4 as the baseline,
        // so the first 4 levels earn nothing; count 6 then adds (6 - 4) × 5 = 10.
        MobShopRules.claim(tag, true, 4, 10, 5);
        assertEquals(10, MobShopRules.points(tag), "start points; earlier levels are not paid");
        MobShopRules.claim(tag, true, 6, 10, 5);
        assertEquals(20, MobShopRules.points(tag), "two new levels");
        // The unowned call at 8 moves the baseline without paying anything, so the owned call at 8
        // adds 0.
        MobShopRules.claim(tag, false, 8, 10, 5);
        MobShopRules.claim(tag, true, 8, 10, 5);
        assertEquals(20, MobShopRules.points(tag), "levels earned while unowned are never paid");
        long revision = tag.getLong("revision");
        MobShopRules.claim(tag, true, 3, 10, 5);
        assertEquals(revision, tag.getLong("revision"), "a lower count changes nothing");
        // A negative stored balance reads as 0.
        tag.putLong("sp", -5);
        assertEquals(0, MobShopRules.points(tag));
    }

    @Test
    void purchaseDeductsOnceAndRefundsFailures() {
        CompoundTag tag = new CompoundTag();
        // 10 start points and 0 per level, so the balance stays 10 unless a purchase changes it.
        MobShopRules.claim(tag, true, 0, 10, 0);
        long revision = tag.getLong("revision");
        // purchase takes the expected revision, the cost and the action that applies the skill. A
        // wrong revision, a cost of 0 or a cost above the balance is refused.
        assertFalse(MobShopRules.purchase(tag, revision - 1, 3, () -> true), "stale revision");
        assertFalse(MobShopRules.purchase(tag, revision, 0, () -> true), "free purchases refused");
        assertFalse(MobShopRules.purchase(tag, revision, 11, () -> true), "too expensive");
        // The action reports failure, so the 3 points are refunded, while the revision still goes
        // up by one.
        assertFalse(MobShopRules.purchase(tag, revision, 3, () -> false));
        assertEquals(10, MobShopRules.points(tag), "refunded");
        assertEquals(revision + 1, tag.getLong("revision"), "revision bumped after an attempt");
        long current = tag.getLong("revision");
        // The exception from a throwing action propagates, but the points are refunded and the
        // busy flag is cleared.
        assertThrows(IllegalStateException.class, () -> MobShopRules.purchase(tag, current, 3, () -> {
            throw new IllegalStateException();
        }));
        assertEquals(10, MobShopRules.points(tag), "refunded after a throw");
        assertFalse(tag.getBoolean("busy"));
        boolean[] nested = {true};
        long next = tag.getLong("revision");
        // The inner purchase runs while the outer one holds busy, so it is refused; only the outer
        // 3 points are spent, leaving 10 - 3 = 7.
        assertTrue(MobShopRules.purchase(tag, next, 3, () -> {
            nested[0] = MobShopRules.purchase(tag, tag.getLong("revision"), 3, () -> true);
            return true;
        }));
        assertFalse(nested[0], "a nested purchase is refused while busy");
        assertEquals(7, MobShopRules.points(tag));
        assertFalse(MobShopRules.purchase(new CompoundTag(), 0, 1, () -> true), "unclaimed ledger");
    }

    @Test
    void shopRowsAndPage() {
        // purchasable needs a positive cost no higher than the balance, a skill that is unknown
        // and supported, and an empty block reason.
        assertTrue(item(5, false, true, "").purchasable(5), "exactly affordable");
        assertFalse(item(5, false, true, "").purchasable(4));
        assertFalse(item(5, true, true, "").purchasable(50), "already known");
        assertFalse(item(5, false, false, "").purchasable(50), "unsupported");
        assertFalse(item(5, false, true, "blocked").purchasable(50));
        assertFalse(item(0, false, true, "").purchasable(50));

        List<SkillCatalog.Entry> visible = new java.util.ArrayList<>();
        Map<ResourceLocation, MobShopState.Item> items = new LinkedHashMap<>();
        // Six entries, x:s0 to x:s5, where s3 gets no shop item.
        for (int i = 0; i < 6; i++) {
            ResourceLocation id = ResourceLocation.parse("x:s" + i);
            visible.add(new SkillCatalog.Entry(null, id, "COMMON", 1));
            if (i != 3) items.put(id, item(1, false, true, ""));
        }
        MobShopState.Snapshot snapshot = new MobShopState.Snapshot(UUID.randomUUID(), true, "", 0, 0, 0, 0, "", items);
        // A page starting at entry 2 with size 3 covers s2, s3 and s4. The row index is the slot
        // within the page, so the missing s3 leaves slot 1 empty and the rows come back with
        // indexes 0 and 2.
        List<MobShopView.Row> page = MobShopView.page(snapshot, visible, 2, 3);
        assertEquals(List.of(0, 2), page.stream().map(MobShopView.Row::index).toList(), "slot 1 (entry 3) missing leaves a gap");
        assertEquals("x:s4", page.get(1).entry().id().toString());
        // Start 5 with size Integer.MAX_VALUE must not overflow start + size, and it returns just
        // s5.
        assertEquals(1, MobShopView.page(snapshot, visible, 5, Integer.MAX_VALUE).size(), "no overflow near the end");
        assertEquals(0, MobShopView.page(snapshot, visible, 0, 0).size());
        MobShopState.Snapshot invalid = new MobShopState.Snapshot(snapshot.mob(), false, "", 0, 0, 0, 0, "", items);
        assertEquals(0, MobShopView.page(invalid, visible, 0, 6).size(), "invalid snapshot shows nothing");
    }

    @Test
    void petMenuCombatAndAnalysisGates() {
        // 6400 is 80 squared and is the largest squared distance accepted; negative and NaN
        // distances fail.
        assertTrue(MobMenuAccess.within(6400));
        assertFalse(MobMenuAccess.within(6400.01));
        assertFalse(MobMenuAccess.within(-1));
        assertFalse(MobMenuAccess.within(Double.NaN));
        // retained needs the flag set and a current tick no more than 200 after the stored one and
        // not before it.
        assertTrue(MobMenuAccess.retained(true, 300, 100), "within 200 ticks");
        assertFalse(MobMenuAccess.retained(true, 301, 100));
        assertFalse(MobMenuAccess.retained(true, 99, 100), "clock went back");
        assertFalse(MobMenuAccess.retained(false, 100, 100));
        // hunts passes for (2, 1) but not for equal values or for (1, 0), and a sitting pet never
        // hunts.
        assertTrue(PetCombatRules.hunts(2, 1, false, false));
        assertFalse(PetCombatRules.hunts(2, 2, false, false));
        assertFalse(PetCombatRules.hunts(1, 0, false, false));
        assertFalse(PetCombatRules.hunts(2, 0, true, false), "sitting");
        // 256 is 16 squared; players and allies are excluded at any distance.
        assertTrue(PetCombatRules.candidate(true, false, false, false, false, true, true, 256));
        assertFalse(PetCombatRules.candidate(true, false, false, false, false, true, true, 256.1), "16 blocks");
        assertFalse(PetCombatRules.candidate(true, false, true, false, false, true, true, 1), "never players");
        assertFalse(PetCombatRules.candidate(true, false, false, false, true, true, true, 1), "never allies");
        assertTrue(MobAnalysisRules.allowed(1, 10, 1, 100, true, true), "range 10 accepts squared 100");
        assertFalse(MobAnalysisRules.allowed(1, 10, 1, 100.1, true, true));
        // Besides range, analysis needs a nonzero first value, an active value of 0 or 1 and the
        // source-visibility flag.
        assertFalse(MobAnalysisRules.allowed(1, 10, 2, 1, true, true), "active must be 0 or 1");
        assertFalse(MobAnalysisRules.allowed(0, 10, 1, 1, true, true), "no analysis");
        assertFalse(MobAnalysisRules.allowed(1, 10, 0, 1, true, false), "source hidden");
    }
}
