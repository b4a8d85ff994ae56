/*
 * Exercises each elemental Unique through its modes: learn() clears the level, grants the skill by
 * admin command, equips it into preset 0 through LoadoutNetwork.change and fills MP, and then the
 * launcher verbs press, hold, release, toggle and tick drive each mode against zombies spawned at
 * offsets from the player. MP cost is measured as the magicule drop across a run, damage as the
 * fall in health(), and projectiles by counting entities of the skill's projectile class. Each
 * test ends by removing its skill with forget. Operator rights switched on in learn() stay on for
 * the rest of the test.
 */
package com.pribefen.tensuraevolution.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribefen.tensuraevolution.core.AirPassive;
import com.pribefen.tensuraevolution.core.FireSystem;
import com.pribefen.tensuraevolution.entity.AirProjectile;
import com.pribefen.tensuraevolution.entity.EarthProjectile;
import com.pribefen.tensuraevolution.entity.FireProjectile;
import com.pribefen.tensuraevolution.entity.WaterProjectile;
import com.pribefen.tensuraevolution.network.LoadoutNetwork;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * The elemental Uniques, granted by an operator, equipped through the loadout payload and
 * used through their skill key in each mode against spawned zombies.
 */
class ElementJobsTest {
    /**
     * Supplies the first argument of each LoadoutNetwork.change call, a new value every time,
     * starting at 1.
     */
    private static final AtomicInteger TX = new AtomicInteger(1);

    @Test
    void fireModesPassivesAndCosts() {
        // Fire goes into slot 0 of preset 0.
        ManasSkillInstance fire = learn("tensurarpg:fire", 0);
        int pistolTarget = zombie(0, 0, 10);
        double mp = mp();
        long shots = count(FireProjectile.class);
        // look aims the player at the target; a press on mode 0 followed by release fires one
        // shot, which must cost exactly 35 MP and leave mode 0 on cooldown.
        Host.run("look " + pistolTarget, "press tensurarpg:fire 0", "release tensurarpg:fire");
        assertEquals(35.0, mp - mp(), 1e-6);
        assertTrue(count(FireProjectile.class) > shots);
        assertTrue(fire.onCoolDown(0));
        float hp = health(pistolTarget);
        // Five ticks let the shot fly the 10 blocks and land.
        Host.run("tick 5");
        assertTrue(health(pistolTarget) < hp);

        // Flamethrower: a pulse every 10 ticks, 160 MP/s -> 80 per pulse; 41 ticks give 5 pulses
        // (each pulse may be dodged).
        int flameTarget = zombie(8, 0, 0);
        hp = health(flameTarget);
        mp = mp();
        // Equality to 400 (5 pulses of 80) also shows that release does not charge an extra pulse.
        Host.run("look " + flameTarget, "hold tensurarpg:fire 1 41", "release tensurarpg:fire");
        assertEquals(400.0, mp - mp(), 1e-6);
        assertTrue(health(flameTarget) < hp);

        int novaTarget = zombie(0, 0, -100);
        hp = health(novaTarget);
        // Holding for 40 ticks is 2 seconds at 20 ticks per second, so the charge and the release
        // both report 2 s.
        String nova = Host.run("look " + novaTarget, "hold tensurarpg:fire 2 40", "release tensurarpg:fire");
        assertTrue(nova.contains("Supernova charging: 2 s"), nova);
        assertTrue(nova.contains("Supernova released after 2.0 s."), nova);
        assertTrue(fire.onCoolDown(2));
        // The target is 100 blocks away, so the effect is given 40 ticks to arrive.
        Host.run("tick 40");
        assertTrue(health(novaTarget) < hp);

        assertTrue(Host.run("press tensurarpg:fire 3").contains("Solar Surface on."));
        assertTrue(fire.isToggled());
        mp = mp();
        // Twenty ticks of the toggled Solar Surface must drain exactly 300 MP.
        Host.run("tick 20");
        assertEquals(300.0, mp - mp(), 1e-6);
        assertTrue(Host.run("toggle tensurarpg:fire").contains("Solar Surface off."));
        assertFalse(fire.isToggled());

        Vec3 before = player().position();
        // Mode 4 must move the player and put that mode on cooldown.
        Host.run("press tensurarpg:fire 4");
        assertNotEquals(before, player().position());
        assertTrue(fire.onCoolDown(4));

        // Passive: the holder's hit starts a burn of 1 damage every 20 ticks (a melee hit may be dodged).
        int burnTarget = zombie(0, 0, 3);
        LivingEntity burning = (LivingEntity) entity(burnTarget);
        // Hits repeat, up to 8, until one sets the target alight, since a hit may be dodged.
        for (int hit = 0; hit < 8 && burning.getRemainingFireTicks() == 0; hit++)
            Host.run("hurt " + burnTarget + " 1 player");
        assertTrue(burning.getRemainingFireTicks() > 0);
        hp = health(burnTarget);
        // 21 ticks pass one 20-tick burn interval, so exactly 1 health is lost.
        Host.run("tick 21");
        assertEquals(hp - 1.0F, health(burnTarget), 1e-3);

        // Loot: fire damage cooks a cow's beef, a plain blow does not (the blow may be dodged); ore
        // dug bare-handed (Earth lets it drop) smelts while Fire is learned.
        assertTrue(Host.run("hurt " + spawn("minecraft:cow") + " 1000000 player minecraft:in_fire").contains("dropped [1 minecraft:cooked_beef]"));
        int cow = spawn("minecraft:cow");
        String blow = "";
        // Blows repeat until the cow's health reads 0, collecting each reply to search for the raw
        // beef drop.
        for (int hit = 0; hit < 8 && health(cow) > 0; hit++) blow += Host.run("hurt " + cow + " 1000000 player");
        assertTrue(blow.contains("dropped [1 minecraft:beef]"), blow);
        // Still operator from learn(), so the grant goes through; Earth makes bare-handed ore drop
        // at all.
        Host.run("/trpg admin skills grant Player tensurarpg:earth");
        assertTrue(Host.run("mine minecraft:iron_ore").contains("drops true [1 minecraft:iron_ingot]"));
        forget("tensurarpg:fire");
        // With Fire removed the same ore drops raw iron instead of an ingot.
        assertTrue(Host.run("mine minecraft:iron_ore").contains("drops true [1 minecraft:raw_iron]"));
        forget("tensurarpg:earth");
    }

    @Test
    void waterModesGiftsAndPassives() {
        // Water goes into slot 1; learning it must also give the two nullification skills checked
        // below.
        ManasSkillInstance water = learn("tensurarpg:water", 1);
        SkillStorage skills = SkillAPI.getSkillsFrom(player());
        assertTrue(skills.getSkill(ResourceLocation.parse("tensura:water_attack_nullification")).isPresent());
        assertTrue(skills.getSkill(ResourceLocation.parse("tensura:cold_nullification")).isPresent());

        int pistolTarget = zombie(0, 0, 10);
        double mp = mp();
        long shots = count(WaterProjectile.class);
        Host.run("look " + pistolTarget, "press tensurarpg:water 0", "release tensurarpg:water");
        assertEquals(35.0, mp - mp(), 1e-6);
        assertTrue(count(WaterProjectile.class) > shots);
        float hp = health(pistolTarget);
        Host.run("tick 5");
        assertTrue(health(pistolTarget) < hp);

        int jetTarget = zombie(8, 0, 0);
        hp = health(jetTarget);
        mp = mp();
        Host.run("look " + jetTarget, "hold tensurarpg:water 1 41", "release tensurarpg:water");
        assertEquals(400.0, mp - mp(), 1e-6);
        assertTrue(health(jetTarget) < hp);

        // Blood control slows a target of more than a fifth of the owner's EP.
        int bloodTarget = zombie(-6, 0, -6);
        // Mode 2 is a toggle; after 5 ticks the nearby zombie must be slowed.
        assertTrue(Host.run("press tensurarpg:water 2").contains("Blood Control active."));
        Host.run("tick 5");
        assertTrue(water.isToggled());
        assertTrue(((LivingEntity) entity(bloodTarget)).hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        assertTrue(Host.run("press tensurarpg:water 2").contains("Blood Control released."));
        // With no EP left it is held, and may not start using an item.
        TensuraStorages.getExistenceFrom((LivingEntity) entity(bloodTarget)).setMagicule(0);
        TensuraStorages.getExistenceFrom((LivingEntity) entity(bloodTarget)).setAura(0);
        assertTrue(Host.run("press tensurarpg:water 2", "use " + bloodTarget, "press tensurarpg:water 2")
                .contains(bloodTarget + " use item: cancelled"));

        // Ice spears: one volley of four every 20 ticks, 80 MP each; 21 ticks give 2 volleys.
        int spearTarget = zombie(-8, 0, 0);
        hp = health(spearTarget);
        mp = mp();
        // The extra 5 ticks after release let the last spears reach the target.
        Host.run("look " + spearTarget, "hold tensurarpg:water 3 21", "release tensurarpg:water", "tick 5");
        assertEquals(160.0, mp - mp(), 1e-6);
        assertTrue(health(spearTarget) < hp);

        int ageTarget = zombie(0, 0, 2);
        hp = health(ageTarget);
        // No look is given: the target stands 2 blocks away and Ice Age must still hurt it after a
        // 2-second hold.
        String age = Host.run("hold tensurarpg:water 4 40", "release tensurarpg:water");
        assertTrue(age.contains("Ice Age released after 2.0 s."), age);
        assertTrue(water.onCoolDown(4));
        assertTrue(health(ageTarget) < hp);

        // Passives: the holder's hits slow (a melee hit may be dodged), and its freezing is thawed.
        LivingEntity hitTarget = (LivingEntity) entity(zombie(0, 0, 60));
        // Up to 8 hits until one applies the slowness, since a melee hit may be dodged.
        for (int hit = 0; hit < 8 && !hitTarget.hasEffect(MobEffects.MOVEMENT_SLOWDOWN); hit++)
            Host.run("hurt " + hitTarget.getId() + " 1 player");
        assertTrue(hitTarget.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        // 100 frozen ticks must be cleared to 0 within a single tick by the passive.
        player().setTicksFrozen(100);
        Host.run("tick");
        assertEquals(0, player().getTicksFrozen());
        forget("tensurarpg:water");
    }

    @Test
    void airModesFlightAndProjectileImmunity() {
        ManasSkillInstance air = learn("tensurarpg:air", 2);
        // One tick lets the passive grant flight.
        Host.run("tick");
        assertTrue(AirPassive.flightGranted(player()));

        int bladeTarget = zombie(0, 0, 10);
        double mp = mp();
        long blades = count(AirProjectile.class);
        Host.run("look " + bladeTarget, "press tensurarpg:air 0", "release tensurarpg:air");
        assertEquals(35.0, mp - mp(), 1e-6);
        assertTrue(count(AirProjectile.class) > blades);
        float hp = health(bladeTarget);
        Host.run("tick 5");
        assertTrue(health(bladeTarget) < hp);

        // Gust: 140 MP/s, a pulse of 70 every 10 ticks; 41 ticks give 5 pulses.
        int gustTarget = zombie(6, 0, 0);
        hp = health(gustTarget);
        mp = mp();
        Host.run("look " + gustTarget, "hold tensurarpg:air 1 41", "release tensurarpg:air");
        assertEquals(350.0, mp - mp(), 1e-6);
        assertTrue(health(gustTarget) < hp);

        int stormTarget = zombie(0, 0, -128);
        hp = health(stormTarget);
        String storm = Host.run("look " + stormTarget, "hold tensurarpg:air 2 40", "release tensurarpg:air");
        // A 2-second hold is expected to release one vortex.
        assertTrue(storm.contains("Hurricane released: 1 vortex(es)"), storm);
        assertTrue(air.onCoolDown(2));
        Host.run("tick 40");
        assertTrue(health(stormTarget) < hp);

        // The aura must raise movement speed after one tick.
        double speed = player().getAttributeValue(Attributes.MOVEMENT_SPEED);
        assertTrue(Host.run("press tensurarpg:air 3").contains("Wind Aura active."));
        Host.run("tick");
        assertTrue(player().getAttributeValue(Attributes.MOVEMENT_SPEED) > speed);
        // A zombie holding Fire shoots its pistol at the aura's holder: the shot is stopped.
        LivingEntity shooter = (LivingEntity) entity(zombie(0, 0, -6));
        SkillStorage shooterSkills = SkillAPI.getSkillsFrom(shooter);
        // The zombie gets Fire's default instance and presses mode 0 directly through SkillAPI,
        // without the launcher; exactly one of its FireProjectiles must then exist.
        shooterSkills.updateSkill(SkillAPI.getSkillRegistry().get(FireSystem.ID).createDefaultInstance(), true);
        shooterSkills.pressSkill(shooterSkills.getSkill(FireSystem.ID).orElseThrow(), 0, 0);
        assertEquals(1, shots(shooter));
        float health = player().getHealth();
        // After 3 ticks the player's health is unchanged and the zombie's shot no longer exists.
        Host.run("tick 3");
        assertEquals(health, player().getHealth());
        assertEquals(0, shots(shooter));
        Host.run("press tensurarpg:air 3");
        assertFalse(air.isToggled());

        int breathless = zombie(2, 0, 2);
        // Aura 0 and 100 magicule give this zombie a small, nonzero pool, and Oxygen Deprivation
        // must hurt it within 21 ticks.
        TensuraStorages.getExistenceFrom((LivingEntity) entity(breathless)).setAura(0);
        TensuraStorages.getExistenceFrom((LivingEntity) entity(breathless)).setMagicule(100);
        hp = health(breathless);
        assertTrue(Host.run("press tensurarpg:air 4").contains("Oxygen Deprivation active."));
        Host.run("tick 21");
        assertTrue(health(breathless) < hp);
        Host.run("press tensurarpg:air 4");
        // The second press clears the AirOxygenActive flag in the skill's tag.
        assertFalse(air.getOrCreateTag().getBoolean("AirOxygenActive"));
        forget("tensurarpg:air");
    }

    @Test
    void earthModesAndMining() {
        // Earth takes slot 0 of preset 0; learn passes the skill already held there, if any, as
        // the slot's previous id.
        ManasSkillInstance earth = learn("tensurarpg:earth", 0);
        int boulderTarget = zombie(0, 0, 10);
        double mp = mp();
        long stones = count(EarthProjectile.class);
        Host.run("look " + boulderTarget, "press tensurarpg:earth 0", "release tensurarpg:earth");
        assertEquals(45.0, mp - mp(), 1e-6);
        assertTrue(count(EarthProjectile.class) > stones);
        assertTrue(earth.onCoolDown(0));
        float hp = health(boulderTarget);
        Host.run("tick 8");
        assertTrue(health(boulderTarget) < hp);

        // Spears: a volley of three every 10 ticks, 120 MP each; 21 ticks give 3 volleys.
        int spearTarget = zombie(10, 0, 0);
        hp = health(spearTarget);
        mp = mp();
        Host.run("look " + spearTarget, "hold tensurarpg:earth 1 21", "release tensurarpg:earth", "tick 5");
        assertEquals(360.0, mp - mp(), 1e-6);
        assertTrue(health(spearTarget) < hp);

        int moonTarget = zombie(0, 0, -100);
        hp = health(moonTarget);
        // screen is run mid-hold, so the HUD line with its 480 s figure appears; after release the
        // HUD line is gone.
        String moon = Host.run("look " + moonTarget, "hold tensurarpg:earth 2 40", "screen", "release tensurarpg:earth");
        assertTrue(moon.contains("Lunar Impact released after 2.0 s."), moon);
        assertTrue(moon.contains("[hud] Lunar Impact: ") && moon.contains(" s / 480 s | Radius"), moon);
        assertFalse(Host.run("screen").contains("[hud] Lunar Impact"));
        assertTrue(earth.onCoolDown(2));
        Host.run("tick 40");
        assertTrue(health(moonTarget) < hp);

        double armor = player().getAttributeValue(Attributes.ARMOR);
        Host.run("press tensurarpg:earth 3");
        assertTrue(earth.isToggled());
        assertTrue(player().getAttributeValue(Attributes.ARMOR) > armor);
        Host.run("press tensurarpg:earth 3");
        // Toggling off returns armor to the exact earlier value, within 1e-9.
        assertEquals(armor, player().getAttributeValue(Attributes.ARMOR), 1e-9);

        // The phase is tracked by the EarthPhaseActive flag in the skill's tag, set by the first
        // press and cleared by the second.
        assertTrue(Host.run("press tensurarpg:earth 4").contains("Quicksand Phase active."));
        assertTrue(earth.getOrCreateTag().getBoolean("EarthPhaseActive"));
        Host.run("press tensurarpg:earth 4");
        assertFalse(earth.getOrCreateTag().getBoolean("EarthPhaseActive"));

        // Bare-hand mining: near-instant and harvestable (stone hardness 1.5 -> the 1,000,000 floor).
        assertTrue(Host.run("mine minecraft:stone").contains("speed 1000000.0, drops true"));
        forget("tensurarpg:earth");
        // Without Earth, bare-hand stone mining falls back to speed 1.0 and no drop.
        assertTrue(Host.run("mine minecraft:stone").contains("speed 1.0, drops false"));
    }

    /**
     * Clears what earlier tests left in the level (mobs are killed), grants the skill as operator,
     * equips it in a slot of the first preset and fills the MP.
     */
    private static ManasSkillInstance learn(String id, int slot) {
        // Living entities other than the player go through the launcher's kill verb; everything
        // else, such as projectiles and dropped items, is discarded directly.
        for (Entity left : level().getAllEntities()) {
            if (left instanceof LivingEntity && left != player()) Host.run("kill " + left.getId());
            else if (left != player()) left.discard();
        }
        // No deop follows, so the test keeps operator rights for later admin commands.
        Host.run("op", "/trpg admin skills grant Player " + id);
        // The slot's current skill is read first because change also takes the previous id, an
        // empty string when the slot is empty.
        AbilitySlot held = TensuraStorages.getAbilityFrom(player()).getAbilitySlot(0, slot);
        LoadoutNetwork.change(TX.getAndIncrement(), 0, 0, slot, id,
                held.getSkill() == null ? "" : held.getSkill().getRegistryName().toString());
        // Confirms the payload put the skill in the addressed slot before any mode is used.
        assertEquals(ResourceLocation.parse(id),
                TensuraStorages.getAbilityFrom(player()).getAbilitySlot(0, slot).getSkill().getRegistryName());
        // Fills magicule to the MAX_MAGICULE attribute, so each MP cost is measured from a full
        // pool.
        TensuraStorages.getExistenceFrom(player()).setMagicule(player().getAttributeValue(TensuraAttributes.MAX_MAGICULE));
        // Later checks on cooldowns, toggles and tag flags are made on this returned instance.
        return SkillAPI.getSkillsFrom(player()).getSkill(ResourceLocation.parse(id)).orElseThrow();
    }

    private static void forget(String id) {
        Host.run("/trpg admin skills remove Player " + id);
    }

    /** Spawns a zombie at this offset from the player; returns its id. */
    private static int zombie(double dx, double dy, double dz) {
        Vec3 at = player().position().add(dx, dy, dz);
        // Locale.ROOT keeps a dot as the decimal separator in the coordinates, whatever the JVM's
        // default locale.
        String out = Host.run(String.format(Locale.ROOT, "spawn minecraft:zombie %.3f %.3f %.3f", at.x, at.y, at.z));
        // The id is read from the launcher's spawn reply; a missing match fails the test with the
        // full output.
        Matcher id = Pattern.compile("spawned minecraft:zombie id (\\d+)").matcher(out);
        assertTrue(id.find(), out);
        return Integer.parseInt(id.group(1));
    }

    /** Spawns an entity of that type in front of the player; returns its id. */
    private static int spawn(String type) {
        // Without coordinates the launcher places the entity in front of the player.
        Matcher id = Pattern.compile("spawned " + type + " id (\\d+)").matcher(Host.run("spawn " + type));
        assertTrue(id.find());
        return Integer.parseInt(id.group(1));
    }

    /** Health, or 0 once the entity died and left the level. */
    private static float health(int id) {
        Entity entity = level().getEntity(id);
        // A removed or non-living entity reads as 0, so a kill still counts as a drop in health.
        return entity instanceof LivingEntity living && !entity.isRemoved() ? living.getHealth() : 0.0F;
    }

    private static Entity entity(int id) { return level().getEntity(id); }

    private static long count(Class<?> type) {
        return level().getAllEntities().stream().filter(type::isInstance).count();
    }

    private static long shots(LivingEntity owner) {
        // Counts only FireProjectiles whose owner is that exact entity, compared by reference.
        return level().getAllEntities().stream()
                .filter(e -> e instanceof FireProjectile shot && shot.getOwner() == owner).count();
    }

    private static double mp() { return TensuraStorages.getExistenceFrom(player()).getMagicule(); }

    private static ServerPlayer player() { return Host.get().player; }

    private static ServerLevel level() { return Host.get().server.overworld(); }
}
