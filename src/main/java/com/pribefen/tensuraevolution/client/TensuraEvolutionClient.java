/*
 * Client-side setup that wires the mod into NeoForge. The constructor registers entity renderers,
 * the config screen, the client config, the status key and reload listeners on the mod bus. On the
 * game bus it adds listeners for ticks, rendering, input, screen events and logout. Each screen
 * that opens passes through onScreenOpening, where replaceScreen may swap a vanilla or Tensura
 * screen for one of the mod's own. The open sound and menu transition then use whichever screen
 * will actually appear. The pendingMenuClose flag carries a close seen in ScreenEvent.Closing into
 * the next client tick. Logout listeners reset the client state holders so nothing carries into
 * the next session.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.AirSystem;
import com.pribefen.tensuraevolution.core.EarthSystem;
import com.pribefen.tensuraevolution.core.ElementalEffects;
import com.pribefen.tensuraevolution.core.FireSystem;
import com.pribefen.tensuraevolution.core.LightningSystem;
import com.pribefen.tensuraevolution.core.LoadoutState;
import com.pribefen.tensuraevolution.core.MobShopState;
import com.pribefen.tensuraevolution.core.MobStatusState;
import com.pribefen.tensuraevolution.core.PlayerOverviewState;
import com.pribefen.tensuraevolution.core.ProgressionGuideState;
import com.pribefen.tensuraevolution.core.RaceEvolutionAction;
import com.pribefen.tensuraevolution.core.RaceEvolutionState;
import com.pribefen.tensuraevolution.core.ShopMode;
import com.pribefen.tensuraevolution.core.ShopState;
import com.pribefen.tensuraevolution.core.SocialState;
import com.pribefen.tensuraevolution.core.StatusPreviewState;
import com.pribefen.tensuraevolution.core.StatusState;
import com.pribefen.tensuraevolution.core.WaterSystem;
import com.mojang.blaze3d.platform.InputConstants;

import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.client.entity.misc.LightningBoltRenderer;
import io.github.manasmods.tensura.client.screen.AbilityCategoriesScreen;
import io.github.manasmods.tensura.client.screen.AbilitySelectionScreen;
import io.github.manasmods.tensura.client.screen.MainScreen;

import java.lang.reflect.Field;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.entity.PartEntity;

import org.lwjgl.glfw.GLFW;

@Mod(value = "tensurarpg", dist = Dist.CLIENT)
public final class TensuraEvolutionClient {
    /**
     * Set only when a screen owned by UiSounds closes. The next client tick reads and clears it,
     * when Minecraft.screen already holds the replacement. So the close cue plays on leaving the
     * mod's menus, but not when moving from one owned screen to another.
     */
    private static boolean pendingMenuClose;
    /**
     * Defaults to K and is registered on the mod bus further down. Queued presses are drained in
     * the tick listener rather than handled at input time.
     */
    private static final KeyMapping STATUS_KEY = new KeyMapping(
            "key.tensuraevolution.status",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_K,
            "key.categories.tensuraevolution");

    /**
     * Uses the key's current binding, so text built from it follows the player's rebinding instead
     * of always reading K.
     */
    public static String statusKeyLabel() {
        return STATUS_KEY.getTranslatedKeyMessage().getString();
    }
    /**
     * Reflective handles to fields of AbilitySelectionScreen, resolved on first use in
     * replaceScreen and then reused. Only abilityTypeField is null-checked, so the three are
     * always assigned together in one block.
     */
    private static Field abilityTypeField;
    private static Field skillFilterField;
    private static Field magicFilterField;

    public TensuraEvolutionClient(IEventBus modBus, ModContainer container) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
                event.registerEntityRenderer(LightningSystem.BOLT, LightningBoltRenderer::new));
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
                event.registerEntityRenderer(FireSystem.PROJECTILE, FireProjectileRenderer::new));
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
                event.registerEntityRenderer(WaterSystem.PROJECTILE, WaterProjectileRenderer::new));
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
                event.registerEntityRenderer(AirSystem.PROJECTILE, AirProjectileRenderer::new));
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
                event.registerEntityRenderer(EarthSystem.PROJECTILE, EarthProjectileRenderer::new));
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
                event.registerEntityRenderer(ElementalEffects.TYPE, ElementalEffectRenderer::new));
        // Client config sections open InterfaceSettingsScreen; every other config type is shown
        // through FriendlyConfigSection. Both receive the owning ConfigurationScreen through a
        // cast.
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (mod, parent) -> new ConfigurationScreen(mod, parent, (owner, type, config, title) ->
                        type == ModConfig.Type.CLIENT
                                ? new InterfaceSettingsScreen((ConfigurationScreen) owner)
                                : new FriendlyConfigSection((ConfigurationScreen) owner, type, config, title)));
        container.registerConfig(ModConfig.Type.CLIENT, UiConfig.SPEC, "tensuraevolution-ui.toml");
        // Runs after each client tick. GuildHud, AirMenu, MenuMovement and WorldMenuDisplay
        // advance in that fixed order.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            GuildHud.tick();
            AirMenu.tick();
            MenuMovement.tick();
            WorldMenuDisplay.tick();
        });
        NeoForge.EVENT_BUS.addListener(WorldMenuDisplay::render);
        NeoForge.EVENT_BUS.addListener(AirMenu::followCamera);
        // When AirMenu reports that it consumed a key press or release inside a screen, the event
        // is canceled so the screen does not handle the same key too.
        NeoForge.EVENT_BUS.addListener((ScreenEvent.KeyPressed.Pre event) -> {
            if (AirMenu.keyDown(event.getKeyCode())) {
                event.setCanceled(true);
            }
        });
        NeoForge.EVENT_BUS.addListener((ScreenEvent.KeyReleased.Pre event) -> {
            if (AirMenu.keyUp(event.getKeyCode())) {
                event.setCanceled(true);
            }
        });
        // While AirMenu is editing, every mouse button press is canceled before the game or a
        // screen can act on it.
        NeoForge.EVENT_BUS.addListener((InputEvent.MouseButton.Pre event) -> {
            if (AirMenu.editing()) {
                event.setCanceled(true);
            }
        });
        // Every raw key event's scan code and action are forwarded to MenuMovement; this listener
        // never cancels anything.
        NeoForge.EVENT_BUS.addListener((InputEvent.Key event) ->
                MenuMovement.scan(event.getScanCode(), event.getAction()));
        // Loading fires for every mod config, so the spec is compared to limit the visual-default
        // migration to the UI config file.
        modBus.addListener((ModConfigEvent.Loading event) -> {
            if (event.getConfig().getSpec() == UiConfig.SPEC) {
                UiConfig.migrateVisualDefaults();
            }
        });
        MobAnalysisDisplay.register();
        NeoForge.EVENT_BUS.addListener(ProgressionGuideScreen::renderHud);
        NeoForge.EVENT_BUS.addListener(GuildHud::render);
        NeoForge.EVENT_BUS.addListener(ElementalWorldEffects::tick);
        NeoForge.EVENT_BUS.addListener(NativeElementalParticles::tick);
        NeoForge.EVENT_BUS.addListener(ElementalAudio::tick);
        // On each resource reload, the ElementalAudio reset is queued onto the client thread
        // through execute instead of running inside the reload listener.
        modBus.addListener((RegisterClientReloadListenersEvent event) ->
                event.registerReloadListener((ResourceManagerReloadListener) manager ->
                        Minecraft.getInstance().execute(ElementalAudio::clear)));
        NeoForge.EVENT_BUS.addListener(ChargeAreaProjection::render);
        NeoForge.EVENT_BUS.addListener(ChargePreviewDisplay::hud);
        // On logout, charge previews, storm effects, stream visuals and elemental audio are
        // dropped and the area projection is released.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            ChargePreviewDisplay.clear();
            ChargeStormEffects.clear(); ChargeAreaProjection.release();
            StreamVisuals.clear();
            ElementalAudio.clear();
        });
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            CastingMotion.clear();
            RagnarokStrikeVisuals.clear();
            ElementalWorldEffects.clear();
        });

        NeoForge.EVENT_BUS.addListener(TensuraEvolutionClient::onScreenOpening);
        // AirMenu is released on every screen close. Only owned screens arm the deferred close
        // cue.
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Closing event) -> {
            AirMenu.release();
            if (UiSounds.owns(event.getScreen())) {
                pendingMenuClose = true;
            }
        });
        NeoForge.EVENT_BUS.addListener(MenuCompatibility::afterInit);
        // Hides the vanilla mob-effect list on the evolution inventory and on creative screens
        // where CreativeInventoryPanels are installed.
        NeoForge.EVENT_BUS.addListener((ScreenEvent.RenderInventoryMobEffects event) -> {
            if (event.getScreen() instanceof EvolutionInventoryScreen
                    || CreativeInventoryPanels.installed(event.getScreen())) {
                event.setCanceled(true);
            }
        });


        modBus.addListener((RegisterKeyMappingsEvent event) -> event.register(STATUS_KEY));
        modBus.addListener((RegisterClientReloadListenersEvent event) -> {
            event.registerReloadListener(new MultilingualSkillIndex.Reload());
            event.registerReloadListener(new SkillDescriptions.Reload());
            event.registerReloadListener(new SkillDescriptions.NativeReload());
        });
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            ShopModeClient.applyPending();
            // A close from the previous tick is settled here. If the screen now open is not owned,
            // for example the player returned to the game, the close cue plays and the transition
            // is told about that next screen.
            if (pendingMenuClose) {
                pendingMenuClose = false;
                var next = Minecraft.getInstance().screen;
                if (!UiSounds.owns(next)) {
                    UiSounds.play(UiSounds.Cue.CLOSE);
                    MenuTransition.opening(next);
                }
            }
            MobAnalysisDisplay.tick();
            GreatSageLevelPopup.tick();
            CreativeInventoryPanels.tick();
            // Drains every queued press of the status key. A press is skipped when there is no
            // player or when any screen is already open.
            while (STATUS_KEY.consumeClick()) {
                var mc = Minecraft.getInstance();
                if (mc.player == null || mc.screen != null) continue;

                var target = mc.hitResult instanceof EntityHitResult hit
                        ? hit.getEntity()
                        : null;
                // Hitting one part of a multipart entity resolves to its parent, so the status
                // lookup targets the whole mob.
                if (target instanceof PartEntity<?> part) {
                    target = part.getParent();
                }

                // Shift while looking at a Mob opens that mob's status. Cached mob status and
                // preview data are cleared first so a previous mob's data is not shown. Any other
                // press opens the player's own StatusScreen.
                if (Screen.hasShiftDown() && target instanceof Mob mob) {
                    MobStatusState.clear();
                    StatusPreviewState.clear();
                    mc.setScreen(new MobStatusScreen(mob.getId(), mob.getUUID()));
                } else {
                    mc.setScreen(new StatusScreen(null));
                }
            }
            // Called on every client tick after key handling.
            MultilingualSkillIndex.warmUp();
        });
        // Resets the shop, social, progression, evolution, loadout, menu and status states on
        // logout, so none of them leak into the next server or world.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            GreatSageLevelPopup.clear();
            ShopModeClient.clear();
            SocialState.clear();
            ShopState.clearClient();
            ProgressionGuideState.clear();
            PlayerOverviewState.clear();
            RaceEvolutionState.clear();
            RaceEvolutionAction.clear();
            LoadoutState.clear();
            AirMenu.release();
            WorldMenuDisplay.clear();
            GuildHud.clear();
            MenuMovement.clear();
            MenuTransition.clear();
            MobShopState.clear();
            StatusState.clear();
            StatusPreviewState.clear();
            MobStatusState.clear();
            MobAnalysisDisplay.clear();
        });
    }

    /**
     * The order matters here. MenuMovement is notified and replaceScreen may swap the screen
     * first. The creative screen may then be rebuilt. Only after that do the transition and sound
     * read the final screen. The open cue plays only when entering an owned screen from one that
     * is not owned.
     */
    private static void onScreenOpening(ScreenEvent.Opening event) {
        MenuMovement.screenOpening();
        replaceScreen(event);
        Minecraft mc = Minecraft.getInstance();
        // A creative inventory screen that has panels installed but whose menu is not the player's
        // current container menu is replaced by a freshly built CreativeModeInventoryScreen.
        if (mc.player != null && mc.player.isCreative()
                && event.getNewScreen() instanceof CreativeModeInventoryScreen creative
                && (CreativeInventoryPanels.installed(creative)
                && mc.player.containerMenu != creative.getMenu())) {
            event.setNewScreen(new CreativeModeInventoryScreen(mc.player,
                    mc.player.connection.enabledFeatures(),
                    mc.options.operatorItemsTab().get()));
        }
        MenuTransition.opening(event.getNewScreen());
        if (UiSounds.owns(event.getNewScreen()) && !UiSounds.owns(event.getCurrentScreen())) {
            UiSounds.play(UiSounds.Cue.OPEN);
        }
    }

    /**
     * The checks run in sequence and each rereads event.getNewScreen(), so a later rule sees any
     * replacement made by an earlier one.
     */
    private static void replaceScreen(ScreenEvent.Opening event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        // With shop mode off and the native menu ready, the mod's shop and category screens are
        // redirected to ShopModeClient.learning(null).
        if (!ShopMode.enabled()
                && MenuCompatibility.nativeMenuReady()
                && (event.getNewScreen() instanceof TensuraSkillShopScreen
                || event.getNewScreen() instanceof CategoryActionScreen)) {
            event.setNewScreen(ShopModeClient.learning(null));
        }
        // The exact-class match means subclasses such as EvolutionInventoryScreen never match, so
        // the replacement cannot trigger itself. It applies only outside creative, with inventory
        // replacement on and the vanilla inventory option off.
        if (mc.player != null && !mc.player.isCreative()
                && event.getNewScreen() != null
                && event.getNewScreen().getClass() == InventoryScreen.class
                && UiConfig.value(UiConfig.REPLACE_INVENTORY) && !UiConfig.value(UiConfig.VANILLA_INVENTORY)) {
            event.setNewScreen(new EvolutionInventoryScreen(mc.player));
        }
        // Every rule below requires the custom menus option.
        if (!UiConfig.value(UiConfig.CUSTOM_MENUS)) return;
        if (event.getNewScreen() != null
                && event.getNewScreen().getClass() == MainScreen.class) {
            // With inventory replacement on, the main menu becomes the inventory: creative or
            // evolution by game mode (vanilla with Vanilla inventory on). Otherwise it becomes
            // EvolutionMainScreen.
            event.setNewScreen(mc.player != null && UiConfig.value(UiConfig.REPLACE_INVENTORY)
                    ? mc.player.isCreative()
                    ? new CreativeModeInventoryScreen(mc.player,
                    mc.player.connection.enabledFeatures(),
                    mc.options.operatorItemsTab().get())
                    : UiConfig.value(UiConfig.VANILLA_INVENTORY) ? new InventoryScreen(mc.player) : new EvolutionInventoryScreen(mc.player)
                    : new EvolutionMainScreen());
        }
        // Because && binds tighter than ||, NativeSkillLearningScreen is exempt only while native
        // learning is on. EvolutionSkillLoadoutScreen is always exempt. Outside shop mode, no
        // AbilitySelectionScreen is replaced.
        if (!ShopMode.enabled()
                || !(event.getNewScreen() instanceof AbilitySelectionScreen original)
                || original instanceof EvolutionSkillLoadoutScreen
                || original instanceof NativeSkillLearningScreen && ShopMode.nativeLearning()) {
            return;
        }

        // If any field lookup, access or cast throws, the exception is swallowed and the screen
        // already set on the event opens unchanged.
        try {
            if (abilityTypeField == null) {
                abilityTypeField = AbilitySelectionScreen.class.getDeclaredField("abilityType");
                skillFilterField = AbilitySelectionScreen.class.getDeclaredField("skillFilter");
                magicFilterField = AbilitySelectionScreen.class.getDeclaredField("magicFilter");
                abilityTypeField.setAccessible(true);
                skillFilterField.setAccessible(true);
                magicFilterField.setAccessible(true);
            }
            // Copies the ability type and both filters so the category screen opens on the same
            // view the player requested.
            event.setNewScreen(new CategoryActionScreen(
                    (AbilityCategoriesScreen.AbilityType) abilityTypeField.get(original),
                    (Skill.SkillType) skillFilterField.get(original),
                    (Magic.MagicType) magicFilterField.get(original)));
        } catch (Throwable ignored) {
        }
    }
}
