/*
 * Checks the copy rules: which skill ids count as copy sources or as standard sources, which ids
 * may never be copied, which categories and mode names pass, when an echo is still live and how
 * many copies fit. It also covers the restriction list with its config switch, the ownership and
 * update checks for acquired skills, cleanup of copy sources and the mastery-gift eligibility
 * checks. Each test calls the static rule methods directly with hand-built ids and numbers, so no
 * game world is needed.
 */
package com.pribefen.tensuraevolution.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

/** Copy sources and what may be copied, restricted skills and acquisition cleanup. */
class CopyRulesTest {
    /**
     * Short helper so each assertion reads as the "namespace:path" string it tests.
     */
    private static ResourceLocation id(String id) {
        return ResourceLocation.parse(id);
    }

    @Test
    void copySourcesAndForbiddenTargets() {
        assertFalse(CopyRules.source(null));
        assertTrue(CopyRules.source(id("tensura:pride")));
        assertTrue(CopyRules.source(id("othermod:mega_predator_eye")), "theft keyword in any namespace");
        assertFalse(CopyRules.source(id("othermod:fireball")));
        assertFalse(CopyRules.standard(id("tensura:pride")), "base tensura sources are not standard");
        assertTrue(CopyRules.standard(id("stextras:imitator")));
        assertFalse(CopyRules.standard(id("othermod:fireball")), "not a source at all");
        // A null id counts as forbidden, while source treats null as not a source, so a null is
        // refused by both checks.
        assertTrue(CopyRules.forbidden(null));
        assertTrue(CopyRules.forbidden(id("tensura:usurper")), "every source is forbidden");
        assertTrue(CopyRules.forbidden(id("othermod:ep_growth")));
        assertTrue(CopyRules.forbidden(id("othermod:predation_field")), "predat covers predation");
        assertFalse(CopyRules.forbidden(id("othermod:fireball")));
    }

    @Test
    void copyableCategoriesAndModes() {
        // The two flags are the mastery and closed conditions named in the messages below. EXTRA
        // passes with neither flag, UNIQUE needs the first, ULTIMATE needs both, and RESISTANCE is
        // refused even with both.
        assertTrue(CopyRules.category("EXTRA", false, false));
        assertFalse(CopyRules.category("UNIQUE", false, true), "unique needs mastery");
        assertTrue(CopyRules.category("UNIQUE", true, false));
        assertFalse(CopyRules.category("ULTIMATE", true, false), "ultimate needs mastery and closed");
        assertTrue(CopyRules.category("ULTIMATE", true, true));
        assertFalse(CopyRules.category("RESISTANCE", true, true));
        assertTrue(CopyRules.mode("fire_ball"));
        assertFalse(CopyRules.mode("Summon_Wolf"), "unsafe words match in any case");
        assertFalse(CopyRules.mode("  "));
        assertFalse(CopyRules.mode(null));
        // Equal values count as expired, so an echo is live only while the second number is
        // strictly greater than the first.
        assertTrue(CopyRules.live(10, 11));
        assertFalse(CopyRules.live(10, 10), "an echo expiring now is dead");
        assertEquals(3, CopyRules.capacity(true));
        assertEquals(1, CopyRules.capacity(false));
    }

    @Test
    void restrictedSkills() {
        assertTrue(RestrictionRules.isRestricted(id("tensura:chosen_one")), "exact list");
        assertTrue(RestrictionRules.isRestricted(id("tensura:unyielding")));
        assertFalse(RestrictionRules.isRestricted(id("tensura:predator")), "copy sources are never restricted");
        assertFalse(RestrictionRules.isRestricted(id("tensura:drain")));
        assertFalse(RestrictionRules.isRestricted(id("tensuramoreskills:satella")), "an advanced path lifts the restriction");
        assertFalse(RestrictionRules.isRestricted(id("othermod:fireball")));
        // The override is put back to null in finally, so a failed assertion cannot leave
        // restrictions switched off for the tests that run after this one.
        try {
            ReleaseConfig.RESTRICTIONS.set(false);
            assertFalse(RestrictionRules.isRestricted(id("tensura:chosen_one")), "config switch");
        } finally {
            ReleaseConfig.RESTRICTIONS.set(null);
        }
    }

    @Test
    void acquisitionOwnershipAndCleanup() {
        // Zero mastery already counts as owned, while negative or NaN mastery does not, and the
        // temporary flag refuses ownership whatever the mastery value.
        assertTrue(AcquisitionRules.owned(0, false));
        assertFalse(AcquisitionRules.owned(-1, false), "negative mastery is unlearned");
        assertFalse(AcquisitionRules.owned(Double.NaN, false));
        assertFalse(AcquisitionRules.owned(50, true), "temporary copies are not owned");
        assertTrue(AcquisitionRules.updateAllowed(false, false, false, -1, true), "non-players pass");
        assertTrue(AcquisitionRules.updateAllowed(true, true, false, -1, true), "authorized changes pass");
        // With the third flag set, a player update to mastery 10 passes. Clearing that flag, or
        // dropping mastery to -1, refuses the update, while non-players and authorized changes
        // pass regardless.
        assertTrue(AcquisitionRules.updateAllowed(true, false, true, 10, false));
        assertFalse(AcquisitionRules.updateAllowed(true, false, false, 10, false), "a player cannot gain a skill by update");
        assertFalse(AcquisitionRules.updateAllowed(true, false, true, -1, false), "nor turn an owned skill unlearned");
        assertTrue(AcquisitionRules.shouldClean("tensura:pride", false));
        assertFalse(AcquisitionRules.shouldClean("tensura:pride", true), "admin grants stay");
        // The three-argument form adds a shop-purchase flag, and a purchase keeps the copy source.
        // A string that is not a valid id is never cleaned.
        assertTrue(AcquisitionRules.shouldClean("tensura:gluttony", false, false), "unbought copy source");
        assertFalse(AcquisitionRules.shouldClean("tensura:gluttony", false, true), "bought in the shop");
        assertFalse(AcquisitionRules.shouldClean("not an id", false, false));
        assertTrue(MasteryGiftRules.raceEligible(true, true, true), "humans always");
        assertFalse(MasteryGiftRules.raceEligible(false, false, true));
        assertTrue(MasteryGiftRules.raceEligible(false, false, false));
        // target is refused when current mastery already equals the maximum of 100 and when the
        // maximum is 0, and it is allowed for 10 toward 100.
        assertFalse(MasteryGiftRules.target(100, 100, false, true), "already at max");
        assertFalse(MasteryGiftRules.target(10, 0, false, true));
        assertTrue(MasteryGiftRules.target(10, 100, false, true));
    }
}
