/*
 * Exercises the rule helpers that keep a mob's progression in a CompoundTag: clamped reads of
 * level, stats, XP and points, revision-checked point allocation, XP earning and the taming bonus,
 * kill and shared XP, menu access, random stat splitting, spawn level rolls, and the skill tier
 * lookups in MobSkillRules and MobBuffRules. Each test builds its own tag and inputs, so nothing
 * is shared between tests. The Scripted random source feeds exact values to distribute and
 * MobSpawnRules.roll, which makes their results fixed and lets the expected numbers be traced by
 * hand.
 */
package com.pribefen.tensuraevolution.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayDeque;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import org.junit.jupiter.api.Test;

/** Mob level, points, allocation, XP, random stat split and spawn level; mob skill tiers. */
class MobStatusRulesTest {
    /** Answers nextInt(bound) with queued values, in order. */
    private static final class Scripted implements RandomSource {
        /**
         * Values are taken front to back, and ArrayDeque.remove throws once the queue is empty, so
         * each script must hold at least as many values as the code under test draws.
         */
        private final ArrayDeque<Integer> values = new ArrayDeque<>();
        Scripted(Integer... values) { this.values.addAll(List.of(values)); }
        /**
         * The bound is ignored, so every queued value must already lie in the range the caller
         * expects.
         */
        @Override public int nextInt(int bound) { return values.remove(); }
        /**
         * Forking returns the same instance, so forked draws still consume the one queue.
         */
        @Override public RandomSource fork() { return this; }
        @Override public void setSeed(long seed) { }
        @Override public int nextInt() { return values.remove(); }
        /**
         * The non-int draws return fixed zeros; only the int draws are scripted.
         */
        @Override public long nextLong() { return 0; }
        @Override public boolean nextBoolean() { return false; }
        @Override public float nextFloat() { return 0; }
        @Override public double nextDouble() { return 0; }
        @Override public double nextGaussian() { return 0; }
    }

    /**
     * Builds the two keys that allocate checks, revision and points. It also serves as the
     * expected value, since CompoundTag equality compares contents.
     */
    private static CompoundTag tag(long revision, long points) {
        CompoundTag tag = new CompoundTag();
        tag.putLong("revision", revision);
        tag.putLong("points", points);
        return tag;
    }

    @Test
    void storedValuesAreClamped() {
        // supports treats the mask as one bit per stat: 0b101 has bits 0 and 2 set, so stat 2
        // passes and stat 1 fails, and even an all-ones mask rejects an index of StatusRules.COUNT
        // or a negative one.
        assertTrue(MobStatusRules.supports(0b101, 2));
        assertFalse(MobStatusRules.supports(0b101, 1));
        assertFalse(MobStatusRules.supports(-1, StatusRules.COUNT), "index past the stats");
        assertFalse(MobStatusRules.supports(-1, -1));
        // Level is spawnLevel plus earned: an empty tag still reads 1, and 5 + 3 gives 8.
        CompoundTag tag = new CompoundTag();
        assertEquals(1, MobStatusRules.level(tag), "spawn level at least 1");
        tag.putInt("spawnLevel", 5);
        tag.putLong("earned", -3);
        assertEquals(5, MobStatusRules.level(tag), "negative earned ignored");
        tag.putLong("earned", 3);
        assertEquals(8, MobStatusRules.level(tag));
        // Stored values out of range read back as 0, here a negative stat, a NaN XP and negative
        // points.
        tag.putLong("stat_1", -9);
        assertEquals(0, MobStatusRules.stats(tag)[1]);
        tag.putDouble("xp", Double.NaN);
        assertEquals(0, MobStatusRules.xp(tag));
        tag.putLong("points", -2);
        assertEquals(0, MobStatusRules.points(tag));

        // With base 20 and 5 per level at spawn level 3, 35 points are owed; 5 unspent points plus
        // 10 in stat_0 make 15 held, so 35 - 15 = 20 are missing.
        CompoundTag wild = tag(0, 5);
        wild.putInt("spawnLevel", 3);
        wild.putLong("stat_0", 10);
        assertEquals(20, MobStatusRules.missingWildPoints(wild, 20, 5), "owed 20 + 3*5, held 5 + 10");
        wild.putLong("stat_0", 100);
        assertEquals(0, MobStatusRules.missingWildPoints(wild, 20, 5), "never negative");
    }

    @Test
    void allocationIsTransactional() {
        // Revision 2, 10 points, and a mask for stats 0 and 1. Each rejected call breaks one
        // precondition: the caller's revision must match, the array needs one entry per stat (6
        // here), nonzero entries only on masked stats, and a sum no larger than the points.
        CompoundTag tag = tag(2, 10);
        int mask = 0b11;
        assertFalse(MobStatusRules.allocate(tag, 1, mask, new int[] {1, 0, 0, 0, 0, 0}), "stale revision");
        assertFalse(MobStatusRules.allocate(tag, 2, mask, new int[] {1, 0, 0, 0, 0}), "wrong length");
        assertFalse(MobStatusRules.allocate(tag, 2, mask, new int[] {1, 0, 1, 0, 0, 0}), "unsupported stat");
        assertFalse(MobStatusRules.allocate(tag, 2, mask, new int[] {6, 5, 0, 0, 0, 0}), "more than the points");
        assertEquals(tag(2, 10), tag, "rejections leave the tag untouched");
        // Spending all 10 points (6 + 4) succeeds. The points drop to 0 and the revision rises to
        // 3, so a later call that still passes revision 2 is refused as stale.
        assertTrue(MobStatusRules.allocate(tag, 2, mask, new int[] {6, 4, 0, 0, 0, 0}));
        assertEquals(6, tag.getLong("stat_0"));
        assertEquals(0, tag.getLong("points"));
        assertEquals(3, tag.getLong("revision"));
    }

    @Test
    void experienceLevelsAndTaming() {
        // earn takes the XP gain, then the arguments 100, 2 and 5, and returns the number of
        // levels gained; 5 points are paid per level here. NaN and negative gains add nothing.
        CompoundTag tag = new CompoundTag();
        assertEquals(0, MobStatusRules.earn(tag, Double.NaN, 100, 2, 5));
        assertEquals(0, MobStatusRules.earn(tag, -1, 100, 2, 5));
        // The first 150 XP passes the 100 threshold. A second 150 reaches 300 for level 2. The
        // last 10 XP gains no level but still adds to the stored total of 310.
        assertEquals(1, MobStatusRules.earn(tag, 150, 100, 2, 5), "first level at 100 XP");
        assertEquals(5, MobStatusRules.points(tag));
        assertEquals(1, MobStatusRules.earn(tag, 150, 100, 2, 5), "300 XP reaches level 2");
        assertEquals(0, MobStatusRules.earn(tag, 10, 100, 2, 5));
        assertEquals(310, MobStatusRules.xp(tag), 1e-9, "XP kept between levels");
        assertEquals(10, MobStatusRules.points(tag));

        // claimTaming needs a non-null owner and pays 7 once per tag (10 + 7 = 17); a second claim
        // is refused even with a different owner.
        assertFalse(MobStatusRules.claimTaming(tag, null, 7), "no owner");
        assertTrue(MobStatusRules.claimTaming(tag, UUID.randomUUID(), 7));
        assertEquals(17, MobStatusRules.points(tag));
        assertFalse(MobStatusRules.claimTaming(tag, UUID.randomUUID(), 7), "once per mob");

        // killXp with 20 and 10 000 yields 25 for an enemy and a quarter of that, 6.25, otherwise.
        // An enormous first argument is capped at 1 000. A NaN first argument with a negative
        // second falls back to 5.
        assertEquals(25, MobStatusRules.killXp(20, 10_000, true), 1e-9);
        assertEquals(6.25, MobStatusRules.killXp(20, 10_000, false), 1e-9, "a quarter for non-enemies");
        assertEquals(1_000, MobStatusRules.killXp(1e9, 0, true), 1e-9);
        assertEquals(5, MobStatusRules.killXp(Double.NaN, -4, true), 1e-9);
        // The expected values match XP times the fraction clamped to at most 1, divided by the
        // third argument: 100 * 0.5 / 2 = 25 and 100 * 1 / 2 = 50. A zero divisor or a NaN
        // fraction yields 0.
        assertEquals(25, MobStatusRules.sharedXp(100, 0.5, 2), 1e-9);
        assertEquals(50, MobStatusRules.sharedXp(100, 7, 2), 1e-9, "fraction clamped to 1");
        assertEquals(0, MobStatusRules.sharedXp(100, 0.5, 0), 1e-9);
        assertEquals(0, MobStatusRules.sharedXp(100, Double.NaN, 2), 1e-9);

        // allowed needs the player to be the owner, the two mob ids to match, the fifth flag true,
        // the sixth (spectator) false, and a squared distance no greater than
        // MobMenuAccess.RANGE_SQUARED. The boundary value itself is accepted.
        UUID owner = UUID.randomUUID(), mob = UUID.randomUUID();
        assertTrue(MobStatusRules.allowed(owner, owner, mob, mob, true, false, MobMenuAccess.RANGE_SQUARED));
        assertFalse(MobStatusRules.allowed(owner, owner, mob, mob, true, false, MobMenuAccess.RANGE_SQUARED + 0.1), "out of range");
        assertFalse(MobStatusRules.allowed(UUID.randomUUID(), owner, mob, mob, true, false, 1), "not the owner");
        assertFalse(MobStatusRules.allowed(owner, owner, mob, UUID.randomUUID(), true, false, 1), "another mob");
        assertFalse(MobStatusRules.allowed(owner, owner, mob, mob, true, true, 1), "spectator");
    }

    @Test
    void randomSplitAndSpawnLevel() {
        CompoundTag tag = new CompoundTag();
        // The draws 2 and 3 give weights 3 and 4 out of 7, so the shares are floor(10 * 3 / 7) = 4
        // and floor(10 * 4 / 7) = 5. The single point left over goes to stat 1, where the third
        // draw starts, which makes 6.
        MobStatusRules.distribute(tag, 10, 0b11, new Scripted(2, 3, 1));
        assertEquals(4, tag.getLong("stat_0"), "weights 3 and 4 give 4 and 5");
        assertEquals(6, tag.getLong("stat_1"), "the leftover point goes to the first stat from the random start");
        assertEquals(1, tag.getLong("revision"));
        // An empty Scripted throws on any draw, so these calls also show that zero points or an
        // empty mask return before drawing and without bumping the revision.
        MobStatusRules.distribute(tag, 0, 0b11, new Scripted());
        MobStatusRules.distribute(tag, 10, 0, new Scripted());
        assertEquals(1, tag.getLong("revision"), "nothing to split");
        // A plain product of points and weight would overflow a long here, yet the two shares must
        // still add back to exactly Long.MAX_VALUE.
        CompoundTag huge = new CompoundTag();
        MobStatusRules.distribute(huge, Long.MAX_VALUE, 0b11, new Scripted(2, 3, 0));
        assertEquals(Long.MAX_VALUE, huge.getLong("stat_0") + huge.getLong("stat_1"), "split without overflow");

        // The first draw picks a weighted band and the second an offset inside it. Bounds are
        // reordered and levels are floored at 1; draw 99 falls in the open-ended band that starts
        // at 81, and offset 7 gives 88.
        assertEquals(40, MobSpawnRules.roll(new Scripted(29, 0), 40, 41), "band 21-40 clipped to 40 keeps weight 30");
        assertEquals(41, MobSpawnRules.roll(new Scripted(30, 0), 41, 40), "swapped bounds");
        assertEquals(1, MobSpawnRules.roll(new Scripted(38, 0), -5, 0), "levels below 1 become 1");
        assertEquals(81 + 7, MobSpawnRules.roll(new Scripted(99, 7), 1, Integer.MAX_VALUE), "last band is open-ended");
    }

    @Test
    void mobSkillTiersAndAudits() {
        // regenerationAmplifier returns -1 for an id that is not regeneration. For self
        // regeneration with 3 and 5 it gives 2, or 4 when the flag is set, and 0 when the third
        // argument is 0. Higher tiers give 9 and 26.
        assertEquals(2, MobSkillRules.regenerationAmplifier("tensura:self_regeneration", false, 3, 5));
        assertEquals(4, MobSkillRules.regenerationAmplifier("tensura:self_regeneration", true, 3, 5));
        assertEquals(0, MobSkillRules.regenerationAmplifier("tensura:self_regeneration", false, 0, 5), "floored at 0");
        assertEquals(9, MobSkillRules.regenerationAmplifier("tensura:speed_regeneration", true, 3, 5));
        assertEquals(26, MobSkillRules.regenerationAmplifier("tensura:infinite_regeneration", false, 3, 5));
        assertEquals(-1, MobSkillRules.regenerationAmplifier("tensura:strength", false, 3, 5));
        // regenerationForAmplifier moves a regeneration id up to the tier that matches the
        // amplifier; 24 reaches ultraspeed, while 2 keeps self regeneration. Other ids pass
        // through unchanged.
        assertEquals("tensura:ultraspeed_regeneration", MobSkillRules.regenerationForAmplifier("tensura:self_regeneration", 24));
        assertEquals("tensura:self_regeneration", MobSkillRules.regenerationForAmplifier("tensura:self_regeneration", 2));
        assertEquals("tensura:strength", MobSkillRules.regenerationForAmplifier("tensura:strength", 24), "not regeneration");
        assertEquals(2, MobSkillRules.attackBuffRank("tensura:steel_strength"));
        // audited pairs an id with exactly one implementing class name, either under this root or
        // in the mod's own skill package. A nested class name such as $1 does not match, and a
        // null id fails.
        String root = "io.github.manasmods.tensura.ability.skill.";
        assertTrue(MobSkillRules.audited("tensura:poison", root + "common.PoisonSkill"));
        assertFalse(MobSkillRules.audited("tensura:poison", root + "common.ParalysisSkill"), "one class per id");
        assertTrue(MobSkillRules.audited("tensura:fire_attack_resistance", root + "resist.FireAttackResistance"));
        assertFalse(MobSkillRules.audited("tensura:fire_attack_resistance", root + "resist.FireAttackResistance$1"), "nested class");
        assertTrue(MobSkillRules.audited("tensura:speed_regeneration", "com.pribefen.tensuraevolution.skill.SpeedRegenerationSkill"));
        assertFalse(MobSkillRules.audited(null, root));
        // Across these cases only the fifth flag (cooldown), the seventh (effect already present)
        // and the last one change. The last flag picks TOGGLE over PRESS, and either of the other
        // two yields NONE.
        assertEquals(MobBuffRules.Action.TOGGLE, MobBuffRules.action(true, true, true, true, false, false, false, true));
        assertEquals(MobBuffRules.Action.PRESS, MobBuffRules.action(true, true, true, true, false, false, false, false));
        assertEquals(MobBuffRules.Action.NONE, MobBuffRules.action(true, true, true, true, false, false, true, true), "effect already present");
        assertEquals(MobBuffRules.Action.NONE, MobBuffRules.action(true, true, true, true, true, false, false, true), "cooling down");
        // With the same four leading flags, corrosion gets a virtual contact slot and strength
        // does not.
        assertTrue(MobBuffRules.virtualContactSlot(true, true, true, true, "tensura:corrosion", root + "common.CorrosionSkill"));
        assertFalse(MobBuffRules.virtualContactSlot(true, true, true, true, "tensura:strength", root + "common.StrengthSkill"), "not a contact skill");
    }
}
