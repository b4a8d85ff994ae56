package com.pribefen.tensuraevolution.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribefen.tensuraevolution.client.ProfilePresentation;
import com.pribefen.tensuraevolution.core.CharacterReset;
import com.pribefen.tensuraevolution.core.ProgressionData;
import com.pribefen.tensuraevolution.core.SkillRefundRules;
import com.pribefen.tensuraevolution.core.StatusConfig;
import com.pribefen.tensuraevolution.core.StatusData;
import com.pribefen.tensuraevolution.core.StatusRules;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

/** Buying, levels, status, overview, race, guide, skill lock, affinity, safety, reset. */
class ProgressionJobsTest {
    private static ServerPlayer player() {
        return Host.get().player;
    }

    private static ManasSkillInstance skill(String id) {
        return SkillAPI.getSkillsFrom(player()).getSkill(ResourceLocation.parse(id)).orElse(null);
    }

    /** SP spent, skill learned, receipt kept; refused for missing SP, a missing prerequisite (a legacy alias too), a skill owned. */
    @Test
    void skillsBuy() {
        Host.run("op", "/trpg admin sp set Player 10");
        String out = Host.run("/trpg skills buy tensura:gravity_flight");
        assertTrue(out.contains("Acquired tensura.skill.gravity_flight for 6 SP. Remaining: 4"), out);
        assertTrue(skill("tensura:gravity_flight") != null);
        assertEquals(4, ProgressionData.getSkillPoints(player()));
        assertEquals(6, SkillRefundRules.price(player().getPersistentData(), "tensura:gravity_flight"));
        assertTrue(Host.run("/trpg skills buy tensura:self_regeneration")
                .contains("Not enough Skill Points. Cost: 10 | available: 4"));
        assertTrue(Host.run("/trpg skills buy tensurarpg:water").contains("Requires at least 1 of these Skills"));
        assertTrue(Host.run("/trpg skills buy tensuraevolution:water").contains("Requires at least 1 of these Skills"));
        assertTrue(Host.run("/trpg skills buy tensura:gravity_flight").contains("You already have"));
        assertEquals(4, ProgressionData.getSkillPoints(player()));
    }

    /** EP gained raises the RPG level: attribute points and SP per new level, with their messages. */
    @Test
    void levelFromEp() {
        // A player just logged in (4,000 EP: RPG level 1, 25 SP, 30 points) gains 20,000 EP: levels 2 to 7,
        // 5 SP and 10 points each.
        Host.run("as Newcomer", "tick 20");
        try {
            String out = Host.run("ep 20000", "tick 20");
            assertTrue(out.contains("+30 Skill Points for new RPG levels. Total: 55"), out);
            assertTrue(out.contains("+60 attribute points from max EP levels. Available: 90"), out);
            assertEquals(7, StatusData.paid(player()));
        } finally {
            Host.run("as Player");
        }
    }

    /** A suggested build previewed, confirmed into attribute modifiers, then reset for a refund. */
    @Test
    void statusScreen() {
        Host.run("close", "tick 20");
        long points = StatusData.points(player());
        String out = Host.run("k", "click Build Planner", "click Suggestions", "click Magic", "tick 5", "screen");
        assertTrue(out.contains("Plan applied: Magic.") && out.contains("Values shown after the planned points."), out);
        Host.run("click Confirm");
        long intelligence = StatusData.stat(player(), StatusRules.Stat.INTELLIGENCE);
        assertEquals(points, Arrays.stream(StatusData.allocations(player())).sum());
        assertEquals(0, StatusData.points(player()));
        assertEquals(intelligence * StatusConfig.INT_MAGICULE.get(), player().getAttribute(TensuraAttributes.MAX_MAGICULE)
                .getModifier(ResourceLocation.parse("tensurarpg:status/intelligence_magicule")).amount(), 1e-9);
        int resets = StatusData.resetsRemaining(player());
        out = Host.run("click Reset", "click gui.yes", "close");
        assertTrue(out.contains("Attributes reset; invested points refunded."), out);
        assertEquals(points, StatusData.points(player()));
        assertEquals(0, Arrays.stream(StatusData.allocations(player())).sum());
        assertEquals(resets - 1, StatusData.resetsRemaining(player()));
    }

    /** The overview reaches the attributes screen and the inventory's resource panel. */
    @Test
    void overviewScreens() {
        String out = Host.run("close", "tick 11", "inventory", "click Attributes", "tick 11", "screen");
        var health = player().getAttribute(Attributes.MAX_HEALTH);
        assertTrue(out.contains("attribute.name.generic.max_health | " + ProfilePresentation.number(health.getBaseValue())
                + " → " + ProfilePresentation.number(health.getValue())), out);
        out = Host.run("close", "tick 11", "inventory", "tick 1", "screen", "close");
        assertTrue(out.contains("RPG level " + StatusData.paid(player())), out);
    }

    /** The preview lists the next race and its requirement; Evolve changes the race and its energy floor. */
    @Test
    void raceEvolution() {
        String out = Host.run("close", "tick 11", "inventory", "click Race");
        assertTrue(out.contains("Current race: tensura.race.human | tensura.race.enlightened_human (100%)"), out);
        out = Host.run("click Evolve", "close");
        assertTrue(out.contains("You evolved into tensura.race.enlightened_human!"), out);
        assertEquals("tensura:enlightened_human",
                RaceAPI.getRaceFrom(player()).getRace().orElseThrow().getRaceId().toString());
        assertTrue(player().getAttribute(TensuraAttributes.MAX_MAGICULE).getBaseValue() >= 5000.0D);
    }

    /** A skill tracked from the shop becomes the goal in the guide, beside the journal (admin SP changes as made), and on the HUD. */
    @Test
    void progressionGuide() {
        Host.run("close", "inventory", "click Skill Shop", "tick 60", "click tensura.skill.coercion", "tick 5",
                "click Track", "tick 5", "close");
        int sp = ProgressionData.getSkillPoints(player());
        Host.run("op", "/trpg admin sp add Player 100", "/trpg admin sp remove Player 100000", "deop");
        String out = Host.run("k", "click Progression", "tick 5", "screen");
        assertTrue(out.contains("Goal: tensura.skill.coercion"), out);
        assertTrue(out.contains("Starting budget: +20 SP"), out);
        assertTrue(out.contains("Admin SP change: +100") && out.contains("Admin SP change: -" + (sp + 100)), out);
        if (out.contains("Goal HUD: OFF")) Host.run("click Goal HUD");
        out = Host.run("close", "tick 1", "screen");
        assertTrue(out.contains("[hud] tensura.skill.coercion"), out);
    }

    /** A skill the host teaches outside the shop or an acquisition context is refused. */
    @Test
    void skillLock() {
        assertTrue(Host.run("learn tensura:strength").contains("learned tensura:strength: false"));
        assertEquals(null, skill("tensura:strength"));
    }

    /** An adapted skill gains mastery twice as fast. */
    @Test
    void affinityMastery() {
        Host.run("op", "/trpg admin skills grant Player tensurarpg:fire");
        assertTrue(Host.run("/trpg affinity adapt tensurarpg:fire").contains("2x adaptive affinity: tensurarpg:fire"));
        TensuraStorages.getExistenceFrom(player()).setMagicule(EnergyHelper.getMaxMagicule(player()));
        double before = skill("tensurarpg:fire").getMastery();
        Host.run("press tensurarpg:fire 0", "release tensurarpg:fire 0");
        assertEquals(before + 2.0D, skill("tensurarpg:fire").getMastery(), 1e-9);
    }

    /** Magicule poison is removed at 95% of max MP or more, and kept below. */
    @Test
    void environmentalSafety() {
        var existence = TensuraStorages.getExistenceFrom(player());
        var poison = TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON);
        existence.setMagicule(EnergyHelper.getMaxMagicule(player()) * 0.95D);
        Host.run("close", "effect tensura:magicule_poison 30", "tick 1");
        assertFalse(player().hasEffect(poison));
        existence.setMagicule(EnergyHelper.getMaxMagicule(player()) * 0.9D);
        String out = Host.run("effect tensura:magicule_poison 30", "tick 1", "inventory", "click Effects", "close");
        assertTrue(player().hasEffect(poison));
        assertTrue(out.contains("effect.tensura.magicule_poison"), out);
        player().removeEffect(poison);
    }

    /** The reset mixins are in the mixin config; after the native reset, the next tick finishes it. */
    @Test
    void characterResetFinishing() throws IOException {
        try (InputStream config = getClass().getResourceAsStream("/tensurarpg.mixins.json")) {
            String mixins = new String(config.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(mixins.contains("\"CharacterResetMixin\"") && mixins.contains("\"CharacterResetCommandMixin\""));
        }
        Host.run("op", "/trpg admin sp set Player 10", "/trpg skills buy tensura:coercion");
        assertTrue(skill("tensura:coercion") != null);
        // What the mixins do around the host's reset: begin at its start, afterNative at its return.
        CharacterReset.begin(player());
        CharacterReset.afterNative(player());
        assertEquals(null, skill("tensura:coercion"));
        String out = Host.run("tick 1");
        assertTrue(out.contains("Character reset complete."), out);
        assertFalse(CharacterReset.pending(player()));
        assertTrue(out.contains("You start with 20 Skill Points"), out);
    }
}
