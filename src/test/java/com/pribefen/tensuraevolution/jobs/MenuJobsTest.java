/*
 * Drives the mod's client menus and HUDs through the test host: each test sends text commands to
 * Host.run, which returns the printed output, and checks its "[screen]", "[text]", "[hud]",
 * "[chat]" and "[jei]" lines, or reads server-side state such as skill points, ability slots and
 * config values directly. All tests share the one player from Host.get(), so many of them close
 * screens, deop, remove effects or reset UiConfig values before finishing. Within a command list
 * the order matters: a "tick" sits between a click that sends a packet and the check that needs
 * its answer.
 */
package com.pribefen.tensuraevolution.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribefen.tensuraevolution.client.EvolutionInventoryScreen;
import com.pribefen.tensuraevolution.client.UiConfig;
import com.pribefen.tensuraevolution.core.LocalizedText;
import com.pribefen.tensuraevolution.core.ProgressionData;
import com.pribefen.tensuraevolution.core.ShopState;
import com.pribefen.tensuraevolution.network.ShopNetwork;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.IAbility;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.Test;

/** The mod's menus, settings, HUDs, JEI layout and level notices. */
class MenuJobsTest {
    private static Player player() { return Host.get().player; }

    /**
     * True as soon as the skill is in the player's storage, whatever its mastery; used to confirm
     * purchases, refunds and refusals.
     */
    private static boolean learned(String id) {
        return SkillAPI.getSkillsFrom(player()).getSkill(ResourceLocation.parse(id)).isPresent();
    }

    /** Quotes arrive, search/sort/tree/description work, Buy spends the quoted SP, a stale price is refused. */
    @Test
    void shopQuotesSearchesBuysAndChecksPrice() {
        // The 60 ticks let the quotes arrive before the screen is printed; the expected row is the
        // skill's translation key with its 3 SP price.
        String quoted = Host.run("k", "click Skill shop", "tick 60", "screen");
        assertTrue(quoted.contains("tensura.skill.coercion | 3 SP"), quoted);
        String searched = Host.run("click Search", "type cold", "tick 5", "click Sort", "screen");
        assertTrue(searched.contains("Sort: name A-Z") && searched.contains("cold_resistance"), searched);
        // Only the output after the last "[text]" marker is checked, so the filtered list itself
        // must drop coercion even if earlier lines still name it.
        assertFalse(searched.substring(searched.lastIndexOf("[text]")).contains("coercion"), searched);
        assertTrue(Host.run("click cold_res", "click Tree").contains("SkillTreeScreen"));
        assertTrue(Host.run("click Back", "click Description").contains("SkillDescriptionScreen"));

        // One baseline for the whole test: the purchase spends 3, and the refused buy and the free
        // starter unique must leave it at before - 3.
        int before = ProgressionData.getSkillPoints(player());
        String bought = Host.run("close", "k", "click Skill shop", "tick 10", "click coercion", "click REVIEW", "click CONFIRM", "tick 2");
        assertTrue(bought.contains("Acquired tensura.skill.coercion for 3 SP"), bought);
        assertEquals(before - 3, ProgressionData.getSkillPoints(player()));
        assertTrue(learned("tensura:coercion"));

        // A direct buy with a fresh transaction id and a price of 5, which differs from the quoted
        // 3, so the server's reply under that id must be a refusal.
        int tx = ShopState.nextTransaction();
        ShopNetwork.buy(ResourceLocation.parse("tensura:black_lightning"), tx, 5);
        // One tick lets the reply reach the client before it is looked up by player and
        // transaction.
        Host.run("tick 1");
        ShopState.Response reply = ShopState.response(Host.get().client.player.getUUID(), tx);
        assertFalse(reply.success());
        assertTrue(LocalizedText.text(reply.notice()).startsWith("Price updated"), reply.notice());
        assertFalse(learned("tensura:black_lightning"));
        assertEquals(before - 3, ProgressionData.getSkillPoints(player()));

        // The tick 15 comes before the starter pick; the free unique is granted without spending
        // SP.
        String starter = Host.run("tick 15", "click 1 FREE UNIQUE", "click creator", "click REVIEW", "click CONFIRM", "tick 2");
        assertTrue(starter.contains("Starter Unique chosen: tensura.skill.creator"), starter);
        assertTrue(learned("tensura:creator"));
        assertEquals(before - 3, ProgressionData.getSkillPoints(player()));

        // The shop mode is set back and op removed before the assertion, so a failing check still
        // leaves the shop in exclusive mode.
        String nativeMode = Host.run("op", "/tensurarpg shop mode native", "screen");
        Host.run("/tensurarpg shop mode exclusive", "deop", "close");
        assertTrue(nativeMode.contains("[screen] AbilityCategoriesScreen"), nativeMode);
    }

    /** Assign, cycle mode, toggle, clear, select preset, mastery gift, refund preview and confirm. */
    @Test
    void loadoutChangesReachTheServer() {
        // Fire is granted as admin, while strength is bought with SP, so it can be refunded later.
        Host.run("op", "/tensurarpg admin skills grant Player tensurarpg:fire", "/trpg skills buy tensura:strength", "deop");
        IAbility abilities = TensuraStorages.getAbilityFrom(player());
        // The preset index is read once; every slot check below reads slot 0 of this preset.
        int preset = abilities.getActivePreset();
        Host.run("k", "click Equip", "tick 3", "click Fire", "click Slot 1", "tick 1");
        assertEquals("tensurarpg:fire", abilities.getAbilitySlot(preset, 0).getSkill().getRegistryName().toString());
        Host.run("click Mode", "tick 1");
        assertEquals(1, abilities.getAbilitySlot(preset, 0).getMode());
        Host.run("click Turn on", "tick 1");
        assertTrue(SkillAPI.getSkillsFrom(player()).getSkill(ResourceLocation.parse("tensurarpg:fire")).orElseThrow().isToggled());
        Host.run("click Turn off", "click Clear slot", "tick 1");
        assertNull(abilities.getAbilitySlot(preset, 0).getSkill());
        // The arrow moves to the next preset and Activate makes it active; the expected index
        // wraps, e.g. with 3 presets, preset 2 goes to 0.
        Host.run("click ›", "tick 1", "click Activate", "tick 1");
        assertEquals((preset + 1) % abilities.getPresets().size(), abilities.getActivePreset());

        var strength = SkillAPI.getSkillsFrom(player()).getSkill(ResourceLocation.parse("tensura:strength")).orElseThrow();
        // The gift is checked by the mastery reaching the skill's maximum.
        Host.run("click skill.strength", "click Mastery gift", "click Confirm mastery gift", "tick 1");
        assertEquals(strength.getSkill().getMaxMastery(), strength.getMastery());

        int before = ProgressionData.getSkillPoints(player());
        String refund = Host.run("click skill.strength", "click Refund", "tick 1", "click Confirm refund", "tick 1", "close");
        assertTrue(refund.contains("Review the refund") && refund.contains("Skill refunded."), refund);
        // The refund returns the 3 SP that strength cost when bought above.
        assertEquals(before + 3, ProgressionData.getSkillPoints(player()));
        assertFalse(learned("tensura:strength"));
    }

    /** K and Shift+K, replaced inventory (vanilla with Vanilla inventory on) and Tensura menus, and the rail, radial and inventory navigation. */
    @Test
    void menusOpenAndNavigationReachesEveryScreen() {
        assertTrue(Host.run("k").contains("[screen] StatusScreen"));
        String mob = Host.run("close", "spawn minecraft:wolf");
        // The spawn output ends with the new entity id, so the last word is taken.
        String id = mob.substring(mob.lastIndexOf(' ') + 1).trim();
        assertTrue(Host.run("look " + id, "tame " + id, "k shift").contains("[screen] MobStatusScreen"));
        assertTrue(Host.run("close", "inventory", "screen").contains("[screen] EvolutionInventoryScreen"));
        assertTrue(Host.run("close", "tensura").contains("[screen] EvolutionInventoryScreen"));
        // With Vanilla inventory on, both the inventory key and the tensura verb open the vanilla
        // InventoryScreen.
        Host.run("close", "config", "click ui.toml", "click Vanilla inventory", "close");
        assertTrue(Host.run("inventory", "screen").contains("[screen] InventoryScreen"));
        assertTrue(Host.run("close", "tensura").contains("[screen] InventoryScreen"));
        // Set back directly on the config value, so the routes below meet the replaced inventory
        // again.
        UiConfig.VANILLA_INVENTORY.set(false);
        assertTrue(Host.run("close", "tensura skill common").contains("[screen] CategoryActionScreen"));
        // Each route is a list of commands followed by the simple class name of the screen it must
        // end on.
        String[][] routes = {
                {"k", "click Skill shop", "TensuraSkillShopScreen"}, {"k", "click Equip", "DirectSkillLoadoutScreen"},
                {"k", "click Community", "SocialScreen"}, {"k", "click Tensura menu", "NativeTensuraMenuScreen"},
                {"k", "click Appearance", "InterfaceSettingsScreen"}, {"k", "click Panel", "EvolutionInventoryScreen"},
                {"k", "click Menu", "RadialNavigationScreen"}, {"k", "click Menu", "click Attributes", "EquipmentAttributesScreen"},
                {"k", "click Menu", "click Skill Shop", "TensuraSkillShopScreen"}, {"inventory", "click Status", "StatusScreen"},
                {"inventory", "click Attributes", "EquipmentAttributesScreen"}, {"inventory", "click Quick menu", "RadialNavigationScreen"},
                {"inventory", "click Tensura Menu", "NativeTensuraMenuScreen"}, {"inventory", "click Equip", "DirectSkillLoadoutScreen"}};
        for (String[] route : routes) {
            Host.run("close");
            // copyOf with length - 1 drops the expected name and runs only the commands.
            String out = Host.run(java.util.Arrays.copyOf(route, route.length - 1));
            // Only the last "[screen]" line counts, as the screens passed on the way are printed
            // too.
            assertTrue(out.substring(out.lastIndexOf("[screen]")).startsWith("[screen] " + route[route.length - 1]),
                    String.join(", ", route) + "\n" + out);
        }
        Host.run("close");
    }

    /** The interface settings page saves, the friendly config sections read as words (one "(%)" on a percentage), old UI configs migrate. */
    @Test
    void settingsPagesAndUiConfigMigration() {
        // One click turns text shadows off; the second click below turns them back on.
        String page = Host.run("config", "click ui.toml", "click Text shadows");
        assertTrue(page.contains("InterfaceSettingsScreen") && page.contains("Text shadows: OFF"), page);
        assertFalse(UiConfig.SHADOWS.get());
        Host.run("click Text shadows", "close");
        assertTrue(UiConfig.SHADOWS.get());

        String sections = Host.run("config", "click tensuraevolution-server.toml", "click Open");
        assertTrue(sections.contains("FriendlyConfigSection") && sections.contains("Skill Points | Restrictions"), sections);
        assertTrue(sections.contains("Learning mode") && sections.contains("Starting SP"), sections);
        Host.run("close");
        String percent = Host.run("config", "click status-server.toml", "click Open", "close");
        assertTrue(percent.contains("Level cost growth (%)") && !percent.contains("(%) (%)"), percent);

        // An old revision 0 with opacity 88 is saved and reloaded; loading must change the opacity
        // to 78 and raise the revision to 2.
        UiConfig.STYLE_REVISION.set(0);
        UiConfig.OPACITY.set(88);
        UiConfig.SPEC.save();
        // Only the config whose spec is UiConfig.SPEC is reloaded; the container's other configs
        // are left alone.
        for (ModConfig config : Host.get().container.getConfigs())
            if (config.getSpec() == UiConfig.SPEC) config.load();
        assertEquals(78, UiConfig.OPACITY.get());
        assertEquals(2, UiConfig.STYLE_REVISION.get());
    }

    /** The goal HUD, the charge HUD, the analysed level on a mob's name tag, another player's open menu in the world while tracked. */
    @Test
    void hudsShowGoalChargeAndAnalysedLevel() {
        // Tracking cold_resistance makes it the goal the HUD reports.
        Host.run("k", "click Skill shop", "tick 30", "click Search", "type cold_resistance", "tick 5", "click cold_res", "click Track", "tick 2", "close");
        // The goal HUD is on only for this capture and is turned off again before the check, so
        // later output carries no goal line.
        UiConfig.GOAL_HUD.set(true);
        String goal = Host.run("tick 21", "screen");
        UiConfig.GOAL_HUD.set(false);
        assertTrue(goal.contains("[hud] tensura.skill.cold_resistance | ") && goal.contains("SP still needed"), goal);

        Host.run("op", "/tensurarpg admin skills grant Player tensurarpg:fire", "deop");
        // Holding fire mode 2 for 40 ticks shows the Supernova charge HUD; the release ends the
        // charge after the screen is printed.
        String charge = Host.run("hold tensurarpg:fire 2 40", "screen", "release tensurarpg:fire 2");
        assertTrue(charge.contains("[hud] Supernova: ") && charge.contains(" s / 480 s | Radius"), charge);

        // Analysis level 3 and distance 16 let the player read the looked-at mob's level.
        Host.run("attribute tensura:analysis_level 3", "attribute tensura:analysis_distance 16");
        String spawned = Host.run("spawn minecraft:zombie");
        String id = spawned.substring(spawned.lastIndexOf(' ') + 1).trim();
        String tag = Host.run("look " + id, "tick 12", "screen");
        // (?s) lets .* span lines, while [^\n]* keeps "Lv." and its number on the name tag's own
        // line.
        assertTrue(tag.matches("(?s).*\\[nametag\\] [^\\n]*Lv\\. \\d+.*"), tag);

        // Bob opens his inventory; back as Player, the world view shows that open menu.
        String world = Host.run("as Bob", "inventory", "tick", "as Player", "tick", "screen");
        assertTrue(world.contains("[world] Inventory"), world);
        // Out of tracking range (another level) the menu clears; back in range it shows again.
        assertFalse(Host.run("dimension minecraft:the_nether", "tick", "screen").contains("[world]"));
        assertTrue(Host.run("dimension minecraft:overworld", "tick", "screen").contains("[world] Inventory"));
    }

    /** JEI's exclusion areas, as the screen verb prints them, cover the inventory's side panels and their buttons. */
    @Test
    void jeiKeepsClearOfInventoryPanels() {
        String shown = Host.run("inventory", "screen");
        var screen = (EvolutionInventoryScreen) Host.get().client.screen;
        // Matching starts at the "[jei] areas" marker, and each Rect2i{x,y wxh} after it becomes
        // one exclusion area.
        Matcher rect = Pattern.compile("Rect2i\\{(\\d+),(\\d+) (\\d+)x(\\d+)}").matcher(shown.substring(shown.indexOf("[jei] areas")));
        List<Rect2i> areas = new ArrayList<>();
        while (rect.find()) areas.add(new Rect2i(Integer.parseInt(rect.group(1)), Integer.parseInt(rect.group(2)),
                Integer.parseInt(rect.group(3)), Integer.parseInt(rect.group(4))));
        // The visible widgets titled Skill Shop or Evolve are the side panels' buttons; exactly
        // two must be found.
        var panelButtons = screen.children().stream().filter(c -> c instanceof AbstractWidget w && w.visible
                && List.of("Skill Shop", "Evolve").contains(w.getMessage().getString())).map(c -> (AbstractWidget) c).toList();
        assertEquals(2, panelButtons.size());
        for (AbstractWidget w : panelButtons)
            assertTrue(areas.stream().anyMatch(r -> inside(r, w)), w.getMessage().getString() + " " + areas);
        // Group 1 is JEI's x and group 2 its width; each area must end at or before x + width,
        // e.g. bounds 300,0 100x… allows a right edge up to 400.
        Matcher bounds = Pattern.compile("\\[jei] bounds (\\d+),\\d+ (\\d+)x").matcher(shown);
        assertTrue(bounds.find(), shown);
        for (Rect2i r : areas)
            assertTrue(r.getX() + r.getWidth() <= Integer.parseInt(bounds.group(1)) + Integer.parseInt(bounds.group(2)), shown);
        Host.run("close");
    }

    /** The replaced inventory draws no vanilla effect list; its Effects screen lists the shown effects, their time counting down, and hides the hidden ones. */
    @Test
    void effectsScreenHidesHiddenEffectsAndCountsDown() {
        // Toggling speed regeneration applies Self Regeneration, and strengthen is added for 30 s.
        Host.run("close", "op", "/tensurarpg admin skills grant Player tensura:speed_regeneration", "deop",
                "toggle tensura:speed_regeneration", "effect tensura:strengthen 30", "tick 1");
        assertTrue(player().hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.SELF_REGENERATION)));
        String inventory = Host.run("inventory", "screen");
        assertTrue(inventory.contains("[screen] EvolutionInventoryScreen"), inventory);
        // The replaced inventory must not draw the effect list, so strengthen's key is absent
        // there.
        assertFalse(inventory.contains("effect.tensura.strengthen"), inventory);
        String listed = Host.run("click Effects");
        // 40 ticks are 2 s, so the 0:29 listed at first reads 0:27 later; the toggle then ends
        // Self Regeneration.
        String later = Host.run("tick 40", "screen", "close", "toggle tensura:speed_regeneration");
        assertTrue(listed.contains("[text] Active Effects | effect.tensura.strengthen | 0:29 | Back"), listed);
        assertTrue(later.contains("[text] Active Effects | effect.tensura.strengthen | 0:27 | Back"), later);
        // Clean-up so later tests start without these effects or the skill.
        player().removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN));
        Host.run("op", "/tensurarpg admin skills remove Player tensura:speed_regeneration", "deop");
    }

    /** Without Great Sage, new RPG levels reach the client as no Great Sage popup, only as the mod's own messages. */
    @Test
    void levelUpWithoutGreatSageUsesOwnMessages() {
        // Raising the base max magicule by 20 000 pushes the player to new RPG levels.
        var magicule = player().getAttribute(TensuraAttributes.MAX_MAGICULE);
        // Once started, the client's receiver of the Great Sage level popup is swapped for one that counts what arrives.
        int[] popups = {0};
        // The counter sits in a one-element array because the lambda cannot assign a local
        // variable.
        NetworkManager.registerReceiver(NetworkManager.s2c(), ResourceLocation.parse("tensurarpg:great_sage_level_v1"),
                (buf, ctx) -> popups[0]++);
        magicule.setBaseValue(magicule.getBaseValue() + 20_000);
        // The 20 ticks let the level change be handled; the output gathers the chat lines printed
        // meanwhile.
        String out = Host.run("tick 20");
        assertTrue(out.contains("[chat] [Status] +"), out);
        assertEquals(0, popups[0]);
    }

    /**
     * True when the widget lies wholly inside the rectangle, edges included, e.g. a rectangle at
     * 0,0 sized 10x10 holds a widget at 2,2 sized 8x8, as 2 + 8 = 10.
     */
    private static boolean inside(Rect2i r, AbstractWidget w) {
        return w.getX() >= r.getX() && w.getY() >= r.getY() && w.getX() + w.getWidth() <= r.getX() + r.getWidth()
                && w.getY() + w.getHeight() <= r.getY() + r.getHeight();
    }
}
