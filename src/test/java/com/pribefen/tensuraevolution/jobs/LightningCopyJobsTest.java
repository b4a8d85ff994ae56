package com.pribefen.tensuraevolution.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribefen.tensuraevolution.client.ChargePreviewDisplay;
import com.pribefen.tensuraevolution.client.ChargeStormEffects;
import com.pribefen.tensuraevolution.client.RagnarokStrikeVisuals;
import com.pribefen.tensuraevolution.client.StreamVisuals;
import com.pribefen.tensuraevolution.core.CopySystem;
import com.pribefen.tensuraevolution.core.ElementalGifts;
import com.pribefen.tensuraevolution.core.LightningConfig;
import com.pribefen.tensuraevolution.core.LightningPassive;
import com.pribefen.tensuraevolution.core.LightningRules;
import com.pribefen.tensuraevolution.network.LoadoutNetwork;
import com.pribefen.tensuraevolution.skill.SpeedRegenerationSkill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;

/** Lightning, elemental gifts/physique and client packets, speed regeneration, copy library. */
class LightningCopyJobsTest {
    private static final String LIGHTNING = "tensurarpg:lightning";
    private static final Pattern SPAWNED = Pattern.compile("spawned \\S+ id (\\d+)");
    private static int transaction;

    private static ServerPlayer player() { return Host.get().player; }

    private static ManasSkillInstance skill(String id) {
        return SkillAPI.getSkillsFrom(player()).getSkill(ResourceLocation.parse(id)).orElseThrow();
    }

    private static double mp() { return TensuraStorages.getExistenceFrom(player()).getMagicule(); }

    /** Learns Lightning and equips it in slot 0 through the loadout screen's payload, as the program does. */
    private static void lightning() {
        Host.run("op", "ep 4000");
        if (SkillAPI.getSkillsFrom(player()).getSkill(ResourceLocation.parse(LIGHTNING)).isEmpty())
            Host.run("/trpg admin skills grant Player " + LIGHTNING);
        var slot = TensuraStorages.getAbilityFrom(player()).getAbilitySlot(0, 0);
        LoadoutNetwork.change(++transaction, 0, 0, 0, LIGHTNING, slot.getSkill() == null ? "" : slot.getSkill().getRegistryName().toString());
        assertEquals(LIGHTNING, TensuraStorages.getAbilityFrom(player()).getAbilitySlot(0, 0).getSkill().getRegistryName().toString());
    }

    /** A zombie at the given spot, sturdy enough to take every hit of the test. */
    private static LivingEntity zombie(String at) {
        Matcher m = SPAWNED.matcher(Host.run("spawn minecraft:zombie " + at));
        assertTrue(m.find());
        LivingEntity mob = (LivingEntity) Host.get().server.overworld().getEntity(Integer.parseInt(m.group(1)));
        mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(5000);
        mob.setHealth(mob.getMaxHealth());
        Host.run("look " + mob.getId());
        return mob;
    }

    private static Object field(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Immunity, strike with paralysis and mark, circuit, bolts, conduction, Ragnarok with its strike packet. */
    @Test
    void lightningModesPassivesAndRagnarokPacket() throws ReflectiveOperationException {
        lightning();
        double scale = LightningConfig.DAMAGE_SCALE.get();
        boolean mastered = skill(LIGHTNING).isMastered(player());
        // A holder ignores plain lightning damage, but not other damage.
        float health = player().getHealth();
        Host.run("tick", "hurt " + player().getId() + " 2 minecraft:lightning_bolt");
        assertEquals(health, player().getHealth());
        Host.run("hurt " + player().getId() + " 2");
        assertEquals(health - 2, player().getHealth(), 1e-4);

        LivingEntity target = zombie("0 0 20");
        // Circuit without marks: nothing paid.
        double before = mp();
        assertTrue(Host.run("press " + LIGHTNING + " 4", "release " + LIGHTNING + " 4").contains("No conductive marks near the aimed point."));
        assertEquals(before, mp());
        // Strike (mode 1): one pulse at the aimed mob; it is paralysed and marked.
        float hp = target.getHealth();
        Host.run("press " + LIGHTNING + " 1", "release " + LIGHTNING + " 1");
        assertEquals(LightningRules.strikeDamage(mastered) * scale, hp - target.getHealth(), 1e-3);
        assertEquals(before - LightningConfig.STRIKE_COST.get() * 10 / 20.0, mp(), 1e-6);
        assertTrue(target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS)));
        // Circuit (mode 4) discharges the mark: the whole 120 (180 mastered) on the one marked mob.
        hp = target.getHealth();
        Host.run("press " + LIGHTNING + " 4", "release " + LIGHTNING + " 4");
        assertEquals((mastered ? 180 : 120) * scale, hp - target.getHealth(), 1e-3);

        // Hand bolts (mode 0): a pulse on press, then every 10 ticks while held. The mob may dodge
        // a beam, or take a critical 1.5x, by the reflex rules.
        hp = target.getHealth();
        Host.run("press " + LIGHTNING + " 0");
        for (int i = 0; i < 8 && target.getHealth() == hp; i++) Host.run("tick 10");
        Host.run("release " + LIGHTNING + " 0");
        double bolt = LightningRules.boltDamage(mastered) * scale, dealt = hp - target.getHealth();
        assertTrue(Math.abs(dealt - bolt) < 1e-3 || Math.abs(dealt - bolt * 1.5) < 1e-3, "bolt dealt " + dealt);

        // Conduction (mode 2) toggles a speed field paid every tick.
        assertTrue(Host.run("press " + LIGHTNING + " 2", "release " + LIGHTNING + " 2").contains("Conduction active."));
        before = mp();
        Host.run("tick 2");
        assertEquals(before - 2 * LightningConfig.CONDUCTION_COST.get() / 20, mp(), 1e-6);
        assertNotNull(player().getAttribute(Attributes.MOVEMENT_SPEED).getModifier(LightningPassive.CONDUCTION));
        Host.run("press " + LIGHTNING + " 2", "release " + LIGHTNING + " 2");
        assertNull(player().getAttribute(Attributes.MOVEMENT_SPEED).getModifier(LightningPassive.CONDUCTION));

        // Ragnarok (mode 3): charge 5 s, release a storm around the caster; its strikes reach the client.
        String out = Host.run("hold " + LIGHTNING + " 3 105", "release " + LIGHTNING + " 3");
        assertTrue(out.contains("Ragnarok released: radius"), out);
        hp = target.getHealth();
        Host.run("tick 2");
        assertEquals(LightningRules.pulseDamage(100, mastered) * scale, hp - target.getHealth(), 1e-3);
        Collection<?> strikes = (Collection<?>) field(RagnarokStrikeVisuals.class, "strikes");
        assertTrue(strikes.toString().contains(target.getBoundingBox().getCenter().toString()), strikes.toString());
        // Let the storm and the Ragnarok cooldown run out.
        Host.run("tick 600", "kill " + target.getId());
    }

    /** A mastered unique grants its native defence and full physique; the four visual packets reach the client. */
    @Test
    void giftsPhysiqueAndClientPackets() throws ReflectiveOperationException {
        lightning();
        Host.run("/trpg admin skills mastery Player " + LIGHTNING + " 100", "tick 20");
        ManasSkillInstance gift = skill("tensura:paralysis_nullification");
        assertTrue(ElementalGifts.gifted(gift));
        assertEquals(4.0, player().getAttributeValue(Attributes.ARMOR), 1e-9);
        assertEquals(1.0, player().getAttributeValue(Attributes.ARMOR_TOUGHNESS), 1e-9);
        Host.run("/trpg admin skills mastery Player " + LIGHTNING + " 0", "tick 20");
        assertTrue(SkillAPI.getSkillsFrom(player()).getSkill(ResourceLocation.parse("tensura:paralysis_nullification")).isEmpty());
        assertEquals(2.4, player().getAttributeValue(Attributes.ARMOR), 1e-9);

        LivingEntity target = zombie("0 0 -12");
        Map<?, ?> cues = (Map<?, ?>) field(Class.forName("com.pribefen.tensuraevolution.client.CastingMotion"), "cues");
        // Stream: hand bolts send a lightning (element 4) stream while held, and a stop on release.
        Host.run("press " + LIGHTNING + " 0");
        assertTrue(StreamVisuals.current().stream().anyMatch(s -> s.element() == 4 && s.owner().equals(player().getUUID())));
        Host.run("release " + LIGHTNING + " 0");
        assertTrue(StreamVisuals.current().isEmpty());
        // Gesture: a sky strike cues gesture kind 2 of element 4.
        Host.run("press " + LIGHTNING + " 1", "release " + LIGHTNING + " 1");
        assertTrue(String.valueOf(cues.get(player().getUUID())).contains("element=4, gesture=2"), cues.toString());
        // Charge preview and storm while charging Ragnarok; both stop with a short release.
        Host.run("hold " + LIGHTNING + " 3 10");
        assertEquals(4, ChargePreviewDisplay.current().element());
        assertTrue(ChargePreviewDisplay.current().ticks() > 0);
        assertTrue(ChargeStormEffects.current().stream().anyMatch(s -> s.element() == 4 && s.ticks() > 0));
        assertTrue(Host.run("release " + LIGHTNING + " 3").contains("Charge at least 5 s to release Ragnarok."));
        assertNull(ChargePreviewDisplay.current());
        assertTrue(ChargeStormEffects.current().isEmpty());
        Host.run("kill " + target.getId());
    }

    /** The mod registers tensura:speed_regeneration; its toggle applies Self Regeneration for 240 ticks. */
    @Test
    void speedRegenerationToggle() {
        Host.run("op", "/trpg admin skills grant Player tensura:speed_regeneration", "toggle tensura:speed_regeneration");
        assertTrue(SkillAPI.getSkillRegistry().get(ResourceLocation.parse("tensura:speed_regeneration")) instanceof SpeedRegenerationSkill);
        MobEffectInstance effect = player().getEffect(TensuraMobEffects.getReference(TensuraMobEffects.SELF_REGENERATION));
        assertNotNull(effect);
        assertEquals(240, effect.getDuration());
        assertEquals(4, effect.getAmplifier());
        Host.run("toggle tensura:speed_regeneration");
        assertFalse(player().hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.SELF_REGENERATION)));
    }

    /** The copy library (opened by the copy source's library mode) selects, copies and discards. */
    @Test
    void copyLibrarySelectCopyDiscard() throws IOException {
        // Pressing a copy source reaches CopySystem.press only through CopyInstanceMixin (copy
        // casting is mixin-started); its join here is the mixin config.
        try (InputStream in = LightningCopyJobsTest.class.getResourceAsStream("/tensurarpg.mixins.json")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"CopyInstanceMixin\""));
        }
        Host.run("op", "/trpg admin skills grant Player tensura:creator", "/trpg admin skills mastery Player tensura:creator 100", "ep 20000");
        ManasSkillInstance creator = skill("tensura:creator");
        // Creator mode 1 is its library, as the mixin hands the press on.
        assertTrue(CopySystem.press(creator, player(), 75, 1));
        assertTrue(Host.run("screen").contains("[screen] CopyLibraryScreen: Copy Library"));
        double before = mp();
        String out = Host.run("click Gust", "click Experiment");
        assertTrue(out.contains("Copied Air for 180 s."), out);
        assertEquals(before - 5000, mp(), 1e-6);
        assertEquals(1, CopySystem.copies(player(), creator).size());
        out = Host.run("click Gust", "click Select");
        assertTrue(out.contains("Selected Air."), out);
        assertEquals("tensurarpg:air", creator.getOrCreateTag().getString(CopySystem.SELECTED));
        Host.run("click Gust", "click Discard", "close");
        assertTrue(CopySystem.copies(player(), creator).isEmpty());
        // A copy and the selection do not follow the player to another dimension (after the 60 s creator cooldown).
        Host.run("tick 1200");
        assertTrue(CopySystem.press(creator, player(), 75, 1));
        Host.run("click Gust", "click Experiment", "click Gust", "click Select", "close");
        assertEquals(1, CopySystem.copies(player(), creator).size());
        assertTrue(Host.run("dimension minecraft:the_nether").contains("Player is in minecraft:the_nether"));
        assertTrue(CopySystem.copies(player(), creator).isEmpty());
        assertFalse(creator.getOrCreateTag().contains(CopySystem.SELECTED));
        Host.run("dimension minecraft:overworld");
    }

    /** Usurper's copy mode takes a skill of the looked-at player; a skill already copied leaves nothing to take, and nothing is paid. */
    @Test
    void usurpCopiesOnce() {
        Host.run("op", "/trpg admin skills grant Player tensura:usurper", "/trpg admin skills mastery Player tensura:usurper 100",
                "ep 20000", "as Bob", "as Player", "/trpg admin skills grant Bob tensurarpg:water");
        Host.run("look " + Host.get().server.getPlayerList().getPlayerByName("Bob").getId());
        ManasSkillInstance usurper = skill("tensura:usurper");
        double before = mp();
        assertTrue(CopySystem.press(usurper, player(), 75, 1));
        assertEquals(before - 1000, mp(), 1e-6);
        assertEquals("tensurarpg:water", CopySystem.copies(player(), usurper).get(0).getSkillId().toString());
        Host.run("tick 600");
        before = mp();
        assertTrue(CopySystem.press(usurper, player(), 75, 1));
        assertEquals(before, mp(), 1e-6);
        Host.run("as Bob", "logout", "as Player");
    }
}
