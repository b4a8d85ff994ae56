package com.pribefen.tensuraevolution.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribefen.tensuraevolution.core.MobShopConfig;
import com.pribefen.tensuraevolution.core.NamingConfig;
import com.pribefen.tensuraevolution.core.SocialSavedData;
import com.pribefen.tensuraevolution.core.StatusConfig;
import com.pribefen.tensuraevolution.core.StatusState;
import com.pribefen.tensuraevolution.network.StatusNetwork;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;

/** Mob status, pets, mob shop, analysis, naming, social and status combat rules. */
class MobSocialJobsTest {
    private static final Pattern SPAWNED = Pattern.compile("spawned \\S+ id (\\d+)");

    /** Spawns the given types and returns their entity ids. */
    private static int[] spawn(String... types) {
        String[] lines = new String[types.length];
        for (int i = 0; i < types.length; i++) lines[i] = "spawn " + types[i];
        Matcher m = SPAWNED.matcher(Host.run(lines));
        int[] ids = new int[types.length];
        for (int i = 0; i < ids.length; i++) {
            assertTrue(m.find());
            ids[i] = Integer.parseInt(m.group(1));
        }
        return ids;
    }

    private static Mob mob(int id) {
        return (Mob) Host.get().server.overworld().getEntity(id);
    }

    private static CompoundTag status(int id) {
        return mob(id).getPersistentData().getCompound("TEA_MobStatus_v1");
    }

    /** A wild spawn rolls a level and spends its budget; taming grants points; kill XP is shared. */
    @Test
    void mobStatusOnSpawnTamingAndSharedKillXp() {
        int[] ids = spawn("minecraft:wolf", "minecraft:zombie");
        int wolf = ids[0], zombie = ids[1];
        CompoundTag wild = status(zombie);
        int level = wild.getInt("spawnLevel");
        long spent = 0;
        for (int i = 0; i < 6; i++) spent += wild.getLong("stat_" + i);
        assertTrue(level >= 1 && level <= 100, "level " + level);
        assertEquals(20 + 10L * level, spent);
        assertEquals(wild.getLong("stat_0") * StatusConfig.STRENGTH.get(), mob(zombie).getAttribute(Attributes.ATTACK_DAMAGE)
                .getModifier(ResourceLocation.parse("tensurarpg:mob_status/strength")).amount(), 1e-9);
        // Owner kill of a 20 HP, 2000 EP enemy: (5 + 10 + sqrt(2000) × 0.1) × 0.5 shared with one pet = 9.7.
        Host.run("tame " + wolf);
        // The zombie may dodge a blow (reflexes): strike until it is dead.
        for (int i = 0; i < 10 && mob(zombie) != null; i++) Host.run("hurt " + zombie + " 1000000 player");
        Host.run("look " + wolf);
        String screen = Host.run("tick 5", "k shift", "tick", "screen", "close", "kill " + wolf);
        assertTrue(screen.contains("Your pet | Points: 5 "), screen);
        assertTrue(screen.contains("XP: 9.7/100.0"), screen);
    }

    /** Shift+K on one's pet: allocate a point, order it to sit, cycle its role. */
    @Test
    void mobStatusScreenAllocatesOrdersAndSetsRole() {
        int wolf = spawn("minecraft:wolf")[0];
        long strength = status(wolf).getLong("stat_0");
        // Five ticks apart from any earlier screen's request, which the server would not answer again so soon.
        String out = Host.run("tame " + wolf, "look " + wolf, "tick 5", "k shift", "tick", "click +", "click Confirm");
        assertTrue(out.contains("Attributes confirmed."), out);
        assertEquals(strength + 1, status(wolf).getLong("stat_0"));
        assertEquals(4, status(wolf).getLong("points"));
        assertEquals((strength + 1) * StatusConfig.STRENGTH.get(), mob(wolf).getAttribute(Attributes.ATTACK_DAMAGE)
                .getModifier(ResourceLocation.parse("tensurarpg:mob_status/strength")).amount(), 1e-9);
        out = Host.run("click Commands", "tick 10", "click Sitting", "tick 10", "screen");
        assertTrue(out.contains("Command: Sitting / staying"), out);
        assertTrue(out.contains("✓ Sitting / staying (off)"), out);
        out = Host.run("click Role", "tick 10", "screen", "close", "close");
        assertTrue(out.contains("Role: Guard"), out);
        assertEquals("guard", mob(wolf).getPersistentData().getString("TEA_CompanionRole"));
        Host.run("kill " + wolf);
    }

    /** Buy a skill with the pet's SP; its AI casts it at a target; auto-use can be switched off. */
    @Test
    void mobShopBuysSkillThatTheMobAiCasts() {
        // Away from the other players, who as the owner's allies would block the pet's shot.
        int wolf = spawn("minecraft:wolf -3 0 0")[0];
        String out = Host.run("tame " + wolf, "look " + wolf, "tick 5", "k shift", "tick", "click Skill shop", "tick 20",
                "click coercion", "click REVIEW", "click CONFIRM", "tick 20", "screen");
        assertTrue(out.contains("Skill acquired by the mob for 3 SP."), out);
        assertTrue(out.contains("Mob SP: " + (MobShopConfig.START.get() - 3)), out);
        ManasSkillInstance coercion = SkillAPI.getSkillsFrom(mob(wolf))
                .getSkill(ResourceLocation.parse("tensura:coercion")).orElseThrow();
        assertTrue(coercion.getOrCreateTag().getBoolean("TEA_MobAuto"));
        // The pet may grief, but not with the skill bought for it.
        out = Host.run("grief " + wolf, "grief " + wolf + " tensura:coercion");
        assertTrue(out.contains(wolf + " may grief: true") && out.contains(wolf + " tensura:coercion may grief: false"), out);
        assertTrue(Host.run("close", "/trpg pet aggressive").contains("[Pet] aggressive"));
        int zombie = spawn("minecraft:zombie -6 0 -3")[0];
        Host.run("tick 60");
        assertEquals(mob(zombie), mob(wolf).getTarget());
        assertTrue(coercion.getOrCreateTag().getLong("TEA_AiLast") > 0, coercion.getOrCreateTag().toString());
        out = Host.run("k shift", "tick", "click Skill shop", "tick 20", "click coercion", "click Automatic: YES", "tick 20", "screen");
        assertTrue(out.contains("Automatic use disabled."), out);
        assertFalse(coercion.getOrCreateTag().getBoolean("TEA_MobAuto"));
        Host.run("close", "close", "kill " + wolf, "kill " + zombie);
    }

    /** With Tensura analysis (as a skill gives it), the looked-at mob's name tag carries its level. */
    @Test
    void analysedLevelOnNameTag() {
        int zombie = spawn("minecraft:zombie 0 0 -3")[0];
        assertFalse(Host.run("look " + zombie, "tick 12", "screen").contains("[nametag]"));
        Host.run("attribute tensura:analysis_level 1", "attribute tensura:analysis_distance 8");
        int level = status(zombie).getInt("spawnLevel");
        String tag = Host.run("tick 12", "screen", "kill " + zombie);
        assertTrue(tag.contains("[nametag] entity.minecraft.zombie Lv. " + level), tag);
    }

    /**
     * Naming floors the cost; a named mob, once it joins the level again, hunts for its owner when
     * aggressive and spares the owner's other pets.
     */
    @Test
    void namingCostFloorAndNamedPets() {
        // A fresh player, with full magicules, names two zombies in front of it; a third stays wild.
        Host.run("as Gus");
        try {
            var at = Host.get().player.position();
            int[] ids = spawn("minecraft:zombie", "minecraft:zombie " + at.x + " " + at.y + " " + (at.z + 4),
                    "minecraft:zombie " + (at.x + 6) + " " + at.y + " " + (at.z + 3));
            int gobta = ids[0], rigurd = ids[1], wild = ids[2];
            // The stand-in's naming cost 0 is raised to the floor.
            String out = Host.run("name " + gobta + " Gobta", "name " + rigurd + " Rigurd", "reload " + gobta, "reload " + rigurd);
            assertTrue(out.contains("named " + gobta + ": Gobta, cost " + NamingConfig.MIN_COST.get() + " magicules"), out);
            assertTrue(out.contains("named " + rigurd + ": Rigurd, cost " + NamingConfig.MIN_COST.get() + " magicules"), out);
            assertTrue(Host.run("look " + gobta, "/trpg pet aggressive", "tick 40").contains("[Pet] aggressive"));
            assertEquals(mob(wild), mob(gobta).getTarget());
            // Named pets may not alter terrain; a wild mob may.
            out = Host.run("grief " + gobta, "grief " + wild);
            assertTrue(out.contains(gobta + " may grief: false") && out.contains(wild + " may grief: true"), out);
            // Blows between the owner's named pets are cancelled (ten tries: a dodge alone cannot explain it).
            float health = mob(rigurd).getHealth();
            for (int i = 0; i < 10; i++) Host.run("hurt " + rigurd + " 5 " + gobta);
            assertEquals(health, mob(rigurd).getHealth());
            health = mob(wild).getHealth();
            for (int i = 0; i < 10 && mob(wild).getHealth() == health; i++) Host.run("hurt " + wild + " 5 " + gobta);
            assertEquals(health - 5, mob(wild).getHealth(), 1e-4);
            Host.run("kill " + gobta, "kill " + rigurd, "kill " + wild);
        } finally {
            Host.run("as Player");
        }
    }

    /** Friend request and accept, guild create/invite/join (social_action_v2), saved data, guild HUD, allies unharmed. */
    @Test
    void socialFriendsGuildSavedDataHudAndAllyProtection() {
        try {
            Matcher acting = Pattern.compile("acting as Bob id (\\d+)").matcher(Host.run("as Bob"));
            assertTrue(acting.find());
            int bob = Integer.parseInt(acting.group(1));
            LivingEntity ally = (LivingEntity) Host.get().server.overworld().getEntity(bob);
            float health = ally.getHealth();
            Host.run("as Player", "hurt " + bob + " 1 player");
            assertEquals(health - 1, ally.getHealth(), 1e-4);
            // Options opened and closed from the Players tab come back to the guild tab with its own list.
            Host.run("k", "click Community", "tick", "click Players", "tick");
            String guildTab = Host.run("click Options", "click Options", "close");
            assertFalse(guildTab.contains("Online player"), guildTab);
            Host.run("k", "click Community", "tick", "click Players", "tick", "click Bob",
                    "click Send friend request", "tick 6");
            String out = Host.run("as Bob", "k", "click Community", "tick", "click Invites", "tick",
                    "click Request received", "click Accept friend", "tick 6", "click Friends", "tick");
            assertTrue(out.contains("Player | Friend | online"), out);
            out = Host.run("as Player", "k", "click Community", "tick", "click Name / search", "type Tempest",
                    "click Create a guild", "tick 6", "click Players", "tick", "click Bob", "click Invite to the guild", "tick 6");
            assertTrue(out.contains("Tempest | Leader"), out);
            out = Host.run("as Bob", "k", "click Community", "tick", "click Invites", "tick", "click Guild invite",
                    "click Join the guild", "tick 6", "click Guild", "tick");
            assertTrue(out.contains("Tempest | Member"), out);
            SocialSavedData data = SocialSavedData.get(Host.get().server);
            assertTrue(data.isDirty());
            CompoundTag saved = data.save(new CompoundTag(), null);
            assertEquals(2, saved.getList("friends", 10).size());
            CompoundTag guild = saved.getList("guilds", 10).getCompound(0);
            assertEquals("Tempest", guild.getString("name"));
            assertEquals(2, ((ListTag) guild.get("members")).size());
            // The guild HUD (client setting, off by default) shows the other member's vitals.
            Host.run("as Player", "k", "click Appearance", "click Information", "click Guild HUD: OFF", "close", "close");
            out = Host.run("tick 25", "screen");
            assertTrue(out.contains("[hud]") && out.contains("Bob") && out.contains("HP"), out);
            // A guild member and friend is protected from the player's blows.
            health = ally.getHealth();
            Host.run("hurt " + bob + " 5 player");
            assertTrue(Host.run("attack " + bob).contains("attack cancelled"));
            assertEquals(health, ally.getHealth());
            assertTrue(Host.run("hurt " + bob + " 5 spiritual player").contains("spiritual hurt " + bob + ": false"));
        } finally {
            Host.run("as Player");
        }
    }

    /** Allocates status points as the acting player, through the status screen's own send method. */
    private static void allocate(int... points) {
        StatusNetwork.request();
        StatusNetwork.allocate(StatusState.client(Host.get().client.player.getUUID()).revision(),
                StatusState.nextTransaction(), points);
    }

    /** INT scales magic and spiritual damage, WIS projectiles, STR mob explosions; VIT heals, a faster defender dodges, a faster attacker's beam crits. */
    @Test
    void statusCombatRules() {
        try {
            // Eve and Fay log in side by side 3 blocks in front of the player, both on the player's beam.
            Matcher acting = Pattern.compile("acting as \\w+ id (\\d+)").matcher(Host.run("as Eve", "as Player", "as Fay"));
            assertTrue(acting.find());
            LivingEntity eve = (LivingEntity) Host.get().server.overworld().getEntity(Integer.parseInt(acting.group(1)));
            assertTrue(acting.find() && acting.find());
            LivingEntity fay = (LivingEntity) Host.get().server.overworld().getEntity(Integer.parseInt(acting.group(1)));
            Host.run("as Player", "op", "/trpg admin attributes set Eve 100000", "/trpg admin attributes set Fay 100000",
                    "/trpg admin attributes set Player 100000", "/trpg admin skills grant Player tensurarpg:lightning");
            for (String name : new String[] {"Eve", "Fay"}) {
                Host.run("as " + name);
                allocate(0, 1000, 2500, 5000, 0, 0);
            }
            Host.run("as Player");
            allocate(0, 1000, 0, 0, 10, 1000);
            Host.run("tick 200", "look " + eve.getId());
            // Equal dexterity: no dodge, no crit. The 32-damage bolt is magic: × (1 + 10 INT × rate).
            double bolt = 32 * (1 + 10 * StatusConfig.INT_DAMAGE.get());
            float before = eve.getHealth();
            Host.run("press tensurarpg:lightning 0", "release tensurarpg:lightning 0");
            assertEquals(bolt, before - eve.getHealth(), 1e-3);
            // Spiritual damage scales with INT too, off the spiritual health; the player's arrow with
            // its 1000 WIS; a mob's explosion with the mob's STR (arrows and explosions are never dodged).
            IExistence soul = TensuraStorages.getExistenceFrom(eve);
            double shp = soul.getSpiritualHealth();
            assertTrue(Host.run("hurt " + eve.getId() + " 10 spiritual player").contains(": true"));
            assertEquals(10 * (1 + 10 * StatusConfig.INT_DAMAGE.get()), shp - soul.getSpiritualHealth(), 1e-6);
            before = eve.getHealth();
            Host.run("hurt " + eve.getId() + " 10 player minecraft:arrow");
            assertEquals(10 * (1 + 1000 * StatusConfig.WIS_DAMAGE.get()), before - eve.getHealth(), 1e-2);
            int zombie = spawn("minecraft:zombie 0 0 -20")[0];
            before = eve.getHealth();
            Host.run("hurt " + eve.getId() + " 10 " + zombie + " minecraft:explosion");
            assertEquals(10 * (1 + status(zombie).getLong("stat_0") * StatusConfig.STRENGTH.get()), before - eve.getHealth(), 1e-2);
            Host.run("kill " + zombie);
            // Vitality heals 5000 × 0.02 HP once every 20 ticks.
            Host.run("hurt " + eve.getId() + " 300", "tick 1");
            before = eve.getHealth();
            Host.run("tick 20");
            assertEquals(5000 * StatusConfig.VIT_PASSIVE.get(), eve.getHealth() - before, 1e-3);
            // Eve at 2000 DEX against 1000: about a fifth of the blows miss.
            Host.run("as Eve");
            allocate(0, 1000, 0, 0, 0, 0);
            Host.run("as Player");
            int dodged = 0;
            for (int i = 0; i < 100; i++) {
                before = eve.getHealth();
                Host.run("hurt " + eve.getId() + " 0.1 player");
                if (eve.getHealth() == before) dodged++;
            }
            assertTrue(dodged > 0 && dodged < 100, "dodged " + dodged);
            // The player at 98000 DEX: each beam hit crits for × 1.5 with chance near 0.45.
            allocate(0, 97000, 0, 0, 0, 0);
            int hits = 0, crits = 0;
            for (int i = 0; i < 20; i++) {
                Host.run("tick 10");
                float[] health = {eve.getHealth(), fay.getHealth()};
                Host.run("press tensurarpg:lightning 0", "release tensurarpg:lightning 0");
                double[] dealt = {health[0] - eve.getHealth(), health[1] - fay.getHealth()};
                for (double d : dealt) {
                    if (d == 0) continue;
                    assertTrue(Math.abs(d - bolt) < 1e-3 || Math.abs(d - 1.5 * bolt) < 1e-3, "dealt " + d);
                    hits++;
                    if (d > bolt + 1) crits++;
                }
            }
            assertTrue(hits >= 30 && crits > 0 && crits < hits, hits + " hits, " + crits + " crits");
        } finally {
            Host.run("as Player");
        }
    }
}
