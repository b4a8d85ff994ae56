/*
 * Checks the naming gates in NamingRules (EP dominance, name validity and access), then
 * CompanionRole: how a role is kept in a mob's persistent data, how roles cycle, and the score and
 * healing-reserve arithmetic. The role test builds a real Mob in a fresh MinecraftServer
 * overworld, so apply and of work on an actual persistent data tag.
 */
package com.pribefen.tensuraevolution.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import org.junit.jupiter.api.Test;

/** Naming gates and the companion role a named pet is given. */
class NamingRulesTest {
    @Test
    void namingGates() {
        // The target's EP is floored at 1000 and multiplied by the ratio. So 5 000 >= 1000 * 5
        // passes and 4 999 fails, while 10 000 against 2 000 * 5 passes at equality. A ratio below
        // 1, non-positive player EP, negative target EP or an infinite value is refused.
        assertTrue(NamingRules.dominates(5_000, 400, 5), "targets below 1000 count as 1000");
        assertFalse(NamingRules.dominates(4_999, 400, 5));
        assertTrue(NamingRules.dominates(10_000, 2_000, 5), "ratio is inclusive");
        assertFalse(NamingRules.dominates(10_000, 2_000, 0.5), "ratio below 1 rejected");
        assertFalse(NamingRules.dominates(0, 0, 1), "player EP must be positive");
        assertFalse(NamingRules.dominates(5_000, -1, 1));
        assertFalse(NamingRules.dominates(Double.POSITIVE_INFINITY, 1, 1));
        // A name must be non-null and non-blank, at most 64 characters long, and free of control
        // characters.
        assertTrue(NamingRules.validName("Rimuru"));
        assertTrue(NamingRules.validName("x".repeat(64)));
        assertFalse(NamingRules.validName("x".repeat(65)));
        assertFalse(NamingRules.validName("   "));
        assertFalse(NamingRules.validName("Ri\nmuru"), "control characters");
        assertFalse(NamingRules.validName(null));
        UUID player = UUID.randomUUID();
        // The arguments are player, owner, two flags (the second is the same-dimension check),
        // distance and line of sight. The 64 limit is inclusive and NaN fails. The owner must be
        // null or the player, and a null player always fails.
        assertTrue(NamingRules.accessible(player, null, true, true, 64, true), "unowned mob, edge of range");
        assertTrue(NamingRules.accessible(player, player, true, true, 0, true));
        assertFalse(NamingRules.accessible(player, UUID.randomUUID(), true, true, 1, true), "someone else's mob");
        assertFalse(NamingRules.accessible(player, null, true, true, 64.01, true));
        assertFalse(NamingRules.accessible(player, null, true, true, Double.NaN, true));
        assertFalse(NamingRules.accessible(player, null, true, false, 1, true), "other dimension");
        assertFalse(NamingRules.accessible(player, null, true, true, 1, false), "no line of sight");
        assertFalse(NamingRules.accessible(null, null, true, true, 1, true));
    }

    @Test
    void companionRoles() {
        MinecraftServer server = new MinecraftServer();
        Mob mob = new Mob(EntityType.Builder.<Mob>of(Mob::new, MobCategory.CREATURE).build("pet"), server.overworld());
        // The role is kept under the TEA_CompanionRole key. BALANCED covers both a missing key and
        // an unknown value, and applying BALANCED removes the key, which leaves the tag empty.
        assertEquals(CompanionRole.BALANCED, CompanionRole.of(mob), "no tag");
        CompanionRole.SUPPORT.apply(mob);
        assertEquals(CompanionRole.SUPPORT, CompanionRole.of(mob));
        CompanionRole.BALANCED.apply(mob);
        assertTrue(mob.getPersistentData().isEmpty(), "balanced is stored as no key");
        mob.getPersistentData().putString("TEA_CompanionRole", "tank");
        assertEquals(CompanionRole.BALANCED, CompanionRole.of(mob), "unknown value");
        // next cycles through the roles and wraps from SUPPORT back to BALANCED; valid accepts 3
        // and rejects 4 and -1.
        assertEquals(CompanionRole.BALANCED, CompanionRole.SUPPORT.next(), "wraps");
        assertTrue(CompanionRole.valid(3));
        assertFalse(CompanionRole.valid(4));
        assertFalse(CompanionRole.valid(-1));
        // score raises the kind that fits the role. From a base of 10, GUARD barriers and ATTACKER
        // approaches score 75 and SUPPORT heals 120. Other kinds keep their base, and a negative
        // base is kept as it is.
        assertEquals(75, CompanionRole.GUARD.score(MobAbilityRules.Kind.BARRIER, 10));
        assertEquals(10, CompanionRole.GUARD.score(MobAbilityRules.Kind.ATTACK, 10));
        assertEquals(75, CompanionRole.ATTACKER.score(MobAbilityRules.Kind.APPROACH, 10));
        assertEquals(120, CompanionRole.SUPPORT.score(MobAbilityRules.Kind.HEAL, 10));
        assertEquals(-1, CompanionRole.SUPPORT.score(MobAbilityRules.Kind.HEAL, -1), "negative base stays");
        // With a pool of 100, SUPPORT reserves 30 for a heal costing 20 and 45 for one costing 45,
        // so the reserve is the larger of the two here. A cost above the pool reserves nothing.
        assertEquals(30, CompanionRole.SUPPORT.healingReserve(100, 20), 1e-9);
        assertEquals(45, CompanionRole.SUPPORT.healingReserve(100, 45), 1e-9);
        assertEquals(0, CompanionRole.SUPPORT.healingReserve(100, 120), 1e-9, "heal costs more than the pool");
        assertEquals(0, CompanionRole.GUARD.healingReserve(100, 20), 1e-9, "other roles keep no reserve");
    }
}
