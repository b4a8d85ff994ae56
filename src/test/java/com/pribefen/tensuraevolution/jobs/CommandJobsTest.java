/*
 * Drives the mod's chat commands end to end by handing command strings and launcher verbs (op,
 * deop, spawn, look, tame) to Host.run and checking the printed text, then cross-checking the
 * player's stored progression, status, skill and entity data. Every test reads and changes the
 * same launcher-created player, so each one first sets the state it depends on (SP, allocations,
 * starter pass, operator rights). Operator rights are switched on with op only around the lines
 * that need them and are usually dropped again with deop before the test ends.
 */
package com.pribefen.tensuraevolution.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribefen.tensuraevolution.core.ProgressionData;
import com.pribefen.tensuraevolution.core.ReleaseConfig;
import com.pribefen.tensuraevolution.core.ShopMode;
import com.pribefen.tensuraevolution.core.StatusData;
import com.pribefen.tensuraevolution.core.StatusRules;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.race.TensuraRace;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.TamableAnimal;
import org.junit.jupiter.api.Test;

/** The chat commands, each run as the player through the launcher. */
class CommandJobsTest {
    /**
     * The one ServerPlayer the launcher created; state written through it by one test is still
     * there for the next.
     */
    private static ServerPlayer player() {
        return Host.get().player;
    }

    /**
     * True only when the player's skill storage holds an instance under that parsed id, whatever
     * its mastery or slot.
     */
    private static boolean owns(String id) {
        return SkillAPI.getSkillsFrom(player()).getSkill(ResourceLocation.parse(id)).isPresent();
    }

    /** Help for everyone, the admin line for operators only, and the skills help; they name the registered subcommands. */
    @Test
    void help() {
        // Starts with deop so the help is the non-operator view; the bare alias and the explicit
        // help subcommand print into one captured string.
        String out = Host.run("deop", "/trpg", "/tensurarpg help", "/tensurarpg skills");
        assertTrue(out.contains("=== Tensura RPG System ==="), out);
        // A non-operator must not see the admin line.
        assertFalse(out.contains("Admin:"), out);
        assertTrue(out.contains("/tensurarpg skills list [category] [page], skills buy <namespace:id>"), out);
        assertTrue(out.contains("skills starter choose <id> | attributes | pet <order>"), out);
        // The op and deop wrap a single help call, so the admin line shows and the rights are
        // dropped again before the next test.
        assertTrue(Host.run("op", "/trpg help", "deop")
                .contains("Admin: /tensurarpg admin sp | attributes | progression reset | starter grant/revoke | skills | inspect"));
    }

    /** The player's SP balance. */
    @Test
    void sp() {
        // Set to 25, then add 7, gives 32; deop runs first so the balance query below works
        // without operator rights.
        Host.run("op", "/trpg admin sp set Player 25", "/trpg admin sp add Player 7", "deop");
        assertTrue(Host.run("/trpg sp").contains("[feedback] Skill Points: 32"));
    }

    /** The catalog by category and page; an unknown category is refused. */
    @Test
    void skillsList() {
        // Category and page are positional arguments; page 2 of UNIQUE is expected to list water.
        String out = Host.run("/trpg skills list UNIQUE 2");
        assertTrue(out.contains("=== Skills UNIQUE | page 2 ==="), out);
        assertTrue(out.contains("tensurarpg:water | UNIQUE | ADVANCED | "), out);
        assertTrue(out.contains("Buy: /tensurarpg skills buy <namespace:id>"), out);
        // An unknown category gets the same reply as an empty page.
        assertTrue(Host.run("/trpg skills list NOPE").contains("Empty page or category not found."));
    }

    /** Cost, affinity, mastery and prerequisite of one skill, by its id or legacy alias; an unknown id is refused. */
    @Test
    void skillsInfo() {
        String out = Host.run("/trpg skills info tensurarpg:fire");
        assertTrue(out.contains("tensurarpg:fire | UNIQUE | cost: "), out);
        assertTrue(out.contains("| max mastery: 100 | Requires: tensura:flame_attack_nullification"), out);
        // The legacy namespace resolves to the same tensurarpg:fire entry; this full line also
        // pins the cost at 150 SP and the affinity at 1.0x.
        assertTrue(Host.run("/trpg skills info tensuraevolution:fire")
                .contains("tensurarpg:fire | UNIQUE | cost: 150 SP | affinity: 1.0x | max mastery: 100 | Requires: tensura:flame_attack_nullification"));
        assertTrue(Host.run("/trpg skills info nope:x").contains("Skill not found: nope:x"));
    }

    /** One free starter Unique: listed, checked by its registered id, learned without spending SP, then refused a second time. */
    @Test
    void starterListAndChoose() {
        // Grants the pass first so a choice is open, whatever earlier tests left behind.
        ProgressionData.starterPass(player(), true);
        assertTrue(Host.run("/trpg skills starter list").contains("tensura:pride | FREE (one-time choice)"));
        // Air, named by its legacy id, is refused because its prerequisite skill is not owned, so
        // starters still enforce prerequisites.
        assertTrue(Host.run("/trpg skills starter choose tensuraevolution:air")
                .contains("Requires the Skill: tensura:wind_attack_nullification"));
        // The balance is recorded so the next lines can prove the free choice spends no SP.
        int sp = ProgressionData.getSkillPoints(player());
        assertTrue(Host.run("/trpg skills starter choose tensura:pride").contains("Starter Unique chosen"));
        assertTrue(owns("tensura:pride"));
        assertEquals(sp, ProgressionData.getSkillPoints(player()));
        assertEquals("tensura:pride", ProgressionData.getStarterUniqueId(player()));
        // A second choice is refused and names the first; the Unique it asked for stays unlearned.
        assertTrue(Host.run("/trpg skills starter choose tensura:gourmet")
                .contains("Your starter Unique was already chosen: tensura:pride"));
        assertFalse(owns("tensura:gourmet"));
    }

    /** Status level, points and one line per stat. */
    @Test
    void attributes() {
        // Seven unspent points are set by command, while the allocations are written straight into
        // storage, so the status command only reads them; the sixth entry prints as Wisdom.
        Host.run("op", "/trpg admin attributes set Player 7", "deop");
        StatusData.allocations(player(), new long[] {3, 0, 0, 0, 0, 2});
        String out = Host.run("/trpg attributes");
        // The start's 4,000 EP is RPG level 1.
        assertTrue(out.contains("Status level 1 | Points: 7 | "), out);
        assertTrue(out.contains("Strength: 3 | Weapons ×1.05"), out);
        assertTrue(out.contains("Wisdom: 2 | "), out);
    }

    /** The race's intrinsic skills recorded as affinity; a Human adapts an owned skill, then resets. */
    @Test
    void affinity() {
        // The stand-in's races declare no intrinsic skill: give the player's race one.
        ((TensuraRace) RaceAPI.getRaceRegistry().get(TensuraRace.DEFAULT_RACE))
                .addIntrinsicSkill(ResourceLocation.parse("tensura:drain"));
        // Running the command registers the player's race and stores a persistent boolean keyed by
        // race and intrinsic skill, which the next line reads back.
        assertTrue(Host.run("/trpg affinity").contains("Races registered for affinity: [tensura:human]"));
        assertTrue(player().getPersistentData().getBoolean("TEA_Affinity|tensura:human|tensura:drain"));

        // Adapting fails while the skill is not owned; after the admin grant the same command
        // succeeds.
        assertTrue(Host.run("/trpg affinity adapt tensurarpg:water").contains("Could not adapt"));
        Host.run("op", "/trpg admin skills grant Player tensurarpg:water", "deop");
        assertTrue(Host.run("/trpg affinity adapt tensurarpg:water")
                .contains("Skill converted to 2x adaptive affinity: tensurarpg:water"));
        assertTrue(ProgressionData.hasAdaptation(player(), "tensurarpg:water"));
        // Reset removes the stored adaptation again.
        assertTrue(Host.run("/trpg affinity reset").contains("Human adaptations reset."));
        assertFalse(ProgressionData.hasAdaptation(player(), "tensurarpg:water"));
    }

    /** An order reaches only the player's own looked-at pet. */
    @Test
    void petOrder() {
        // The launcher's spawn output carries the new entity's id after "id".
        Matcher spawned = Pattern.compile("id (\\d+)").matcher(Host.run("spawn minecraft:wolf"));
        assertTrue(spawned.find());
        String id = spawned.group(1);
        // The wolf is looked at before it is tamed, so the first refusal comes from ownership, not
        // from aim.
        Host.run("look " + id);
        assertTrue(Host.run("/trpg pet stay").contains("Look at one of your pets within 8 blocks."));
        Host.run("tame " + id);
        TamableAnimal wolf = (TamableAnimal) player().serverLevel().getEntity(Integer.parseInt(id));
        assertTrue(Host.run("/trpg pet stay").contains("[Pet] stay"));
        // The stay order is stored on the wolf as 2 and also makes it sit; the aggressive
        // behaviour is stored as 2 under a separate key.
        assertEquals(2, wolf.getPersistentData().getInt("TEA_PetOrder"));
        assertTrue(wolf.isOrderedToSit());
        assertTrue(Host.run("/trpg pet aggressive").contains("[Pet] aggressive"));
        assertEquals(2, wolf.getPersistentData().getInt("TEA_PetBehavior"));
    }

    /** Anyone reads the shop mode; only an operator changes it. */
    @Test
    void shopMode() {
        // The mode lives in the config file, which other runs may have changed: start from it, put it back.
        ShopMode.Mode before = ShopMode.mode();
        // Any player may read the mode; the reply must match the mode read from config above.
        assertTrue(Host.run("deop", "/trpg shop").contains("Shop mode: " + before.id() + "."));
        // For a non-operator the change subcommand is not available at all, and the mode is left
        // as it was.
        assertTrue(Host.run("/trpg shop mode native").contains("Unknown command"));
        assertEquals(before, ShopMode.mode());
        // Switches to the mode not in use, so the change can be seen.
        ShopMode.Mode other = before == ShopMode.Mode.NATIVE ? ShopMode.Mode.HYBRID : ShopMode.Mode.NATIVE;
        try {
            assertTrue(Host.run("op", "/trpg shop mode " + other.id()).contains("Shop mode: " + other.id() + "."));
            assertEquals(other, ShopMode.mode());
            // The SHOP_ENABLED config value follows the chosen mode's shopEnabled flag.
            assertEquals(other.shopEnabled(), ReleaseConfig.SHOP_ENABLED.get());
            assertTrue(Host.run("/trpg shop status").contains("Shop mode: " + other.id() + "."));
        } finally {
            // Restores the starting mode even when an assertion fails, since the value is kept in
            // the config file.
            Host.run("op", "/trpg shop mode " + before.id(), "deop");
        }
        assertEquals(before, ShopMode.mode());
    }

    /** Every admin subcommand for an operator; refused for anyone else. */
    @Test
    void admin() {
        // For non-operators the admin commands answer as unknown commands.
        assertTrue(Host.run("deop", "/trpg admin sp set Player 5").contains("Unknown command"));
        assertTrue(Host.run("/trpg admin debug").contains("Unknown command"));
        Host.run("op");
        assertTrue(Host.run("/trpg admin debug").contains("Current EP: "));
        assertTrue(Host.run("/trpg admin sp set Player 100").contains("Player now has 100 SP."));
        assertTrue(Host.run("/trpg admin sp add Player 10").contains("Player now has 110 SP."));
        assertTrue(Host.run("/trpg admin sp give Player 5").contains("Player now has 115 SP."));
        // Removing 500 from 115 floors at 0 instead of going negative.
        assertTrue(Host.run("/trpg admin sp remove Player 500").contains("Player now has 0 SP."));
        // Reset puts the balance back to the 20 SP start.
        assertTrue(Host.run("/trpg admin sp reset Player").contains("Player now has 20 SP."));
        assertTrue(Host.run("/trpg admin sp clear Player").contains("Player now has 0 SP."));
        // inspect, sp get and attributes get all print the same summary line for the player.
        for (String get : new String[] {"inspect", "sp get", "attributes get"})
            assertTrue(Host.run("/trpg admin " + get + " Player").contains("Player: 0 SP | RPG level "), get);
        assertTrue(Host.run("/trpg admin progression reset Player").contains("Progression reset for Player."));
        // The starting 20 SP plus the level SP paid again from level 0.
        assertEquals(25, ProgressionData.getSkillPoints(player()));

        // Attribute points: set 7, add 3 gives 10, remove 4 gives 6.
        assertTrue(Host.run("/trpg admin attributes set Player 7").contains("Player now has 7 attribute points."));
        assertTrue(Host.run("/trpg admin attributes add Player 3").contains("Player now has 10 attribute points."));
        assertTrue(Host.run("/trpg admin attributes remove Player 4").contains("Player now has 6 attribute points."));
        // Two points go into Strength, so the reset below refunds them: 6 + 2 = 8 points and
        // Strength back to 0.
        StatusData.allocations(player(), new long[] {2, 0, 0, 0, 0, 0});
        assertTrue(Host.run("/trpg admin attributes reset Player").contains("Attributes reset for Player."));
        assertEquals(8, StatusData.points(player()));
        assertEquals(0, StatusData.stat(player(), StatusRules.Stat.STRENGTH));
        assertTrue(Host.run("/trpg admin attributes resetquota Player").contains("Attribute reset quota restored for Player."));

        // Revoking the pass marks the starter as already chosen; granting it clears that mark.
        assertTrue(Host.run("/trpg admin starter revoke Player").contains("Starter Unique pass revoked from Player."));
        assertTrue(ProgressionData.hasChosenStarterUnique(player()));
        assertTrue(Host.run("/trpg admin starter grant Player").contains("Starter Unique pass granted to Player."));
        assertFalse(ProgressionData.hasChosenStarterUnique(player()));

        assertTrue(Host.run("/trpg admin skills grant Player tensurarpg:fire").contains("Player: skill tensurarpg:fire updated."));
        assertTrue(owns("tensurarpg:fire"));
        // Granting a skill the player already owns is refused.
        assertTrue(Host.run("/trpg admin skills grant Player tensurarpg:fire").contains("Could not change skill tensurarpg:fire."));
        Host.run("/trpg admin skills mastery Player tensurarpg:fire 50");
        assertEquals(50.0, SkillAPI.getSkillsFrom(player()).getSkill(ResourceLocation.parse("tensurarpg:fire")).orElseThrow().getMastery());
        // 5000 is refused, while 50 was stored; skills info reports a max mastery of 100.
        assertTrue(Host.run("/trpg admin skills mastery Player tensurarpg:fire 5000").contains("Could not change skill"));
        assertTrue(Host.run("/trpg admin skills remove Player tensurarpg:fire").contains("updated."));
        assertFalse(owns("tensurarpg:fire"));
        assertTrue(Host.run("/trpg admin skills grant Player nope:x").contains("Skill not found: nope:x"));
        // Resync runs as operator, then deop drops the rights in the same run.
        assertTrue(Host.run("/trpg admin resync Player", "deop").contains("Resynced Player."));
    }
}
