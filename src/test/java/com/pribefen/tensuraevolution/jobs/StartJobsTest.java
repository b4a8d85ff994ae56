package com.pribefen.tensuraevolution.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribefen.tensuraevolution.client.SkillDescriptions;
import com.pribefen.tensuraevolution.core.AirPassive;
import com.pribefen.tensuraevolution.core.AirSystem;
import com.pribefen.tensuraevolution.core.EarthSystem;
import com.pribefen.tensuraevolution.core.ElementalEffects;
import com.pribefen.tensuraevolution.core.FireSystem;
import com.pribefen.tensuraevolution.core.LightningSystem;
import com.pribefen.tensuraevolution.core.WaterSystem;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import java.util.List;
import launcher.Launcher;
import net.minecraft.client.KeyMapping;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForgeMod;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The common and client start, login, and the player's lifecycle (ticks, death, respawn, logout). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartJobsTest {
    /** Configs, the five uniques and speed regeneration, the six entity types and the commands. */
    @Test
    @Order(1)
    void commonStartRegistersConfigsRegistriesAndCommands() {
        Launcher host = Host.get();
        assertFalse(Host.startup.contains("failed"), Host.startup);
        assertEquals(8, host.container.getConfigs().size());
        for (String id : List.of("tensurarpg:fire", "tensurarpg:water", "tensurarpg:air", "tensurarpg:earth",
                "tensurarpg:lightning", "tensura:speed_regeneration"))
            assertNotNull(SkillAPI.getSkillRegistry().get(ResourceLocation.parse(id)), id);
        for (EntityType<?> type : List.of(FireSystem.PROJECTILE, WaterSystem.PROJECTILE, AirSystem.PROJECTILE,
                EarthSystem.PROJECTILE, LightningSystem.BOLT, ElementalEffects.TYPE))
            assertEquals("tensurarpg", BuiltInRegistries.ENTITY_TYPE.getKey(type).getNamespace());
        var root = host.server.getCommands().getDispatcher().getRoot();
        assertNotNull(root.getChild("tensurarpg"));
        assertNotNull(root.getChild("trpg"));
    }

    /** K mapping, renderers, config screen factory, UI config and the reload listeners. */
    @Test
    @Order(2)
    void clientStartRegistersKeyRenderersScreenAndReloadListeners() {
        Launcher host = Host.get();
        assertTrue(KeyMapping.registered().stream().anyMatch(k -> k.getName().equals("key.tensuraevolution.status")
                && k.getKey().getValue() == 75));
        var renderers = host.modBus.post(new EntityRenderersEvent.RegisterRenderers()).renderers();
        assertTrue(renderers.keySet().containsAll(List.of(FireSystem.PROJECTILE, WaterSystem.PROJECTILE,
                AirSystem.PROJECTILE, EarthSystem.PROJECTILE, LightningSystem.BOLT, ElementalEffects.TYPE)));
        var factory = host.container.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        assertInstanceOf(ConfigurationScreen.class, factory.createScreen(host.container, null));
        assertTrue(host.container.getConfigs().stream().anyMatch(c -> c.getType() == ModConfig.Type.CLIENT));
        // The native-text reload listener read the mod's lang file.
        assertEquals("Open RPG Status",
                SkillDescriptions.nativeText(Component.translatable("key.tensuraevolution.status"), "en_us"));
    }

    /** Logging in grants the starting SP budget, reminds of the starter Unique and updates status. */
    @Test
    @Order(3)
    void loginGrantsStartingBudgetAndReminder() {
        Host.get();
        assertTrue(Host.startup.contains("You start with 20 Skill Points"), Host.startup);
        assertTrue(Host.startup.contains("Choose your starter Unique"), Host.startup);
        assertTrue(Host.startup.contains("+10 attribute points from max EP levels"), Host.startup);
        assertTrue(Host.run("/trpg sp").contains("Skill Points: 25"));
    }

    /**
     * The 20-tick schedule, death clean-up, clone carry-over, a returning player, logout clean-up.
     * Last: the only player's logout stops the server.
     */
    @Test
    @Order(4)
    void playerLifecycle() {
        Launcher host = Host.get();
        // Max EP 6000 passes the next level (5200): paid on the next tick that is a multiple of 20.
        host.player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(4000.0);
        int wait = 20 - host.player.tickCount % 20;
        assertFalse(Host.run("tick " + (wait - 1)).contains("Skill Points for new RPG levels"));
        assertTrue(Host.run("tick 1").contains("Skill Points for new RPG levels"));

        // Death clears the Solar Surface toggle.
        Host.run("op", "/trpg admin skills grant Player tensurarpg:fire", "press tensurarpg:fire 3");
        var surface = SkillAPI.getSkillsFrom(host.player).getSkill(ResourceLocation.parse("tensurarpg:fire")).orElseThrow();
        assertTrue(surface.isToggled());
        Host.run("kill " + host.player.getId());
        assertFalse(surface.isToggled());

        // The clone keeps SP and status points.
        Host.run("/trpg admin sp set Player 77", "/trpg admin attributes set Player 9", "respawn");
        assertTrue(Host.run("/trpg admin inspect Player").contains("Player: 77 SP | RPG level 2 | 9 attribute points"));

        // A second player's logout leaves the server on. Back, it keeps its SP and gets only the
        // returning player's top-up and reminder, and its Solar Surface is off: logout turned it off.
        Host.run("as Bob", "op", "/trpg admin sp set Bob 31", "/trpg admin skills grant Bob tensurarpg:fire", "press tensurarpg:fire 3");
        ResourceLocation fire = ResourceLocation.parse("tensurarpg:fire");
        assertTrue(SkillAPI.getSkillsFrom(host.player).getSkill(fire).orElseThrow().isToggled());
        assertTrue(Host.run("logout").contains("acting as Player"));
        String back = Host.run("as Bob", "/trpg sp");
        assertFalse(back.contains("You start with"), back);
        assertTrue(back.contains("Choose your starter Unique") && back.contains("Skill Points: 31"), back);
        assertFalse(SkillAPI.getSkillsFrom(host.player).getSkill(fire).orElseThrow().isToggled());
        assertTrue(Host.run("logout").contains("acting as Player"));

        // Logout takes the Air passive's flight away.
        Host.run("/trpg admin skills grant Player tensurarpg:air", "tick 1");
        var flight = host.player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
        assertTrue(flight.hasModifier(AirPassive.FLIGHT_ID));
        assertTrue(Host.run("logout").contains("server stopped"));
        assertFalse(flight.hasModifier(AirPassive.FLIGHT_ID));
    }
}
