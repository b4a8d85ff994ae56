/*
 * Entry point that wires the whole mod together at construction time. It registers server config
 * files, then subscribes static handlers to two buses: the mod bus for lifecycle and registration
 * events, and the game bus (NeoForge.EVENT_BUS) for ticks, damage, login, logout, death and server
 * shutdown. It also registers network channels and hooks into Tensura and ManasCore events to set
 * a floor on mob naming cost and to gate skill unlocks. Several systems keep per-entity state,
 * which is released on logout, on death and when the server stops. Per-player work runs in a fixed
 * order on login and in a post-tick handler that throttles some steps to every 5 or 20 ticks.
 */
package com.pribefen.tensuraevolution;

import com.pribefen.tensuraevolution.command.RpgCommands;
import com.pribefen.tensuraevolution.core.AcquisitionContext;
import com.pribefen.tensuraevolution.core.AffinitySystem;
import com.pribefen.tensuraevolution.core.AirPassive;
import com.pribefen.tensuraevolution.core.AirSystem;
import com.pribefen.tensuraevolution.core.BloodControl;
import com.pribefen.tensuraevolution.core.ChannelBalance;
import com.pribefen.tensuraevolution.core.CharacterReset;
import com.pribefen.tensuraevolution.core.CompatibilityConfig;
import com.pribefen.tensuraevolution.core.CopySystem;
import com.pribefen.tensuraevolution.core.EarthPassive;
import com.pribefen.tensuraevolution.core.EarthSystem;
import com.pribefen.tensuraevolution.core.ElementalEffects;
import com.pribefen.tensuraevolution.core.ElementalGifts;
import com.pribefen.tensuraevolution.core.ElementalPhysique;
import com.pribefen.tensuraevolution.core.ElementalTechniques;
import com.pribefen.tensuraevolution.core.EnvironmentalSafetySystem;
import com.pribefen.tensuraevolution.core.ExternalLearning;
import com.pribefen.tensuraevolution.core.FireLoot;
import com.pribefen.tensuraevolution.core.FirePassive;
import com.pribefen.tensuraevolution.core.FireSystem;
import com.pribefen.tensuraevolution.core.GreatSageCompat;
import com.pribefen.tensuraevolution.core.InitializationSystem;
import com.pribefen.tensuraevolution.core.LegacyContentMigration;
import com.pribefen.tensuraevolution.core.LegacyIds;
import com.pribefen.tensuraevolution.core.LightningParalysis;
import com.pribefen.tensuraevolution.core.LightningPassive;
import com.pribefen.tensuraevolution.core.LightningSystem;
import com.pribefen.tensuraevolution.core.MobMenuAccess;
import com.pribefen.tensuraevolution.core.MobShopConfig;
import com.pribefen.tensuraevolution.core.MobSkillShop;
import com.pribefen.tensuraevolution.core.MobStatusConfig;
import com.pribefen.tensuraevolution.core.MobStatusSystem;
import com.pribefen.tensuraevolution.core.NamingConfig;
import com.pribefen.tensuraevolution.core.ProgressionData;
import com.pribefen.tensuraevolution.core.ProgressionJournal;
import com.pribefen.tensuraevolution.core.ReflexCombat;
import com.pribefen.tensuraevolution.core.RegenerationRework;
import com.pribefen.tensuraevolution.core.ReleaseConfig;
import com.pribefen.tensuraevolution.core.ShopMode;
import com.pribefen.tensuraevolution.core.SkillPointSystem;
import com.pribefen.tensuraevolution.core.SkillsConfig;
import com.pribefen.tensuraevolution.core.SocialCombat;
import com.pribefen.tensuraevolution.core.StatusConfig;
import com.pribefen.tensuraevolution.core.StatusData;
import com.pribefen.tensuraevolution.core.StatusRules;
import com.pribefen.tensuraevolution.core.StatusSystem;
import com.pribefen.tensuraevolution.core.TrulyUniqueShop;
import com.pribefen.tensuraevolution.core.UniversalNaming;
import com.pribefen.tensuraevolution.core.WaterPassive;
import com.pribefen.tensuraevolution.core.WaterSystem;
import com.pribefen.tensuraevolution.network.ChargePreviewNetwork;
import com.pribefen.tensuraevolution.network.CopyNetwork;
import com.pribefen.tensuraevolution.network.ElementalStreamNetwork;
import com.pribefen.tensuraevolution.network.GreatSageLevelNetwork;
import com.pribefen.tensuraevolution.network.GuildHudNetwork;
import com.pribefen.tensuraevolution.network.LoadoutNetwork;
import com.pribefen.tensuraevolution.network.MobAnalysisNetwork;
import com.pribefen.tensuraevolution.network.MobShopNetwork;
import com.pribefen.tensuraevolution.network.MobStatusNetwork;
import com.pribefen.tensuraevolution.network.PlayerOverviewNetwork;
import com.pribefen.tensuraevolution.network.ProgressionGuideNetwork;
import com.pribefen.tensuraevolution.network.RaceEvolutionActionNetwork;
import com.pribefen.tensuraevolution.network.RaceEvolutionNetwork;
import com.pribefen.tensuraevolution.network.RagnarokStrikeNetwork;
import com.pribefen.tensuraevolution.network.ShopModeNetwork;
import com.pribefen.tensuraevolution.network.ShopNetwork;
import com.pribefen.tensuraevolution.network.SocialNetwork;
import com.pribefen.tensuraevolution.network.StatusNetwork;
import com.pribefen.tensuraevolution.network.StatusPreviewNetwork;
import com.pribefen.tensuraevolution.network.WorldMenuNetwork;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.event.TensuraEntityEvents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The annotation id and MOD_ID are the same literal. Only the compat and skills config file names
 * are built from MOD_ID; the later config files use a fixed "tensuraevolution" prefix instead.
 */
@Mod("tensurarpg")
public final class TensuraEvolution {
    public static final String MOD_ID = "tensurarpg";

    /**
     * NeoForge calls this constructor once, passing this mod's own event bus and container. Most
     * of the body only subscribes listeners, which run later when their events fire. The network
     * register() calls and the naming and skill-unlock hooks take effect right away.
     */
    public TensuraEvolution(IEventBus modEventBus, ModContainer container) {
        // With LOWEST priority, this listener runs after every other listener for the same event
        // on the mod bus.
        modEventBus.addListener(EventPriority.LOWEST, LegacyIds::aliases);
        // SERVER-type configs are loaded per world when a server starts. Their values are not
        // ready during construction, so the code reads them later, inside listeners.
        container.registerConfig(ModConfig.Type.SERVER, CompatibilityConfig.SPEC, MOD_ID + "-compat-server.toml");
        container.registerConfig(ModConfig.Type.SERVER, SkillsConfig.SPEC, MOD_ID + "-skills-server.toml");
        // addListener works out which event to subscribe to from the referenced method's parameter
        // type. The same holds for every method reference registered in this constructor.
        modEventBus.addListener(SkillsConfig::loading);
        modEventBus.addListener(SkillsConfig::reloading);
        NeoForge.EVENT_BUS.addListener(LegacyContentMigration::world);
        NeoForge.EVENT_BUS.addListener(TrulyUniqueShop::repairOffline);
        modEventBus.addListener(EventPriority.LOWEST, RegenerationRework::register);
        modEventBus.addListener(LightningSystem::register);
        NeoForge.EVENT_BUS.addListener(LightningSystem::preTick);
        NeoForge.EVENT_BUS.addListener(ElementalGifts::tick);
        NeoForge.EVENT_BUS.addListener(ElementalPhysique::tick);
        NeoForge.EVENT_BUS.addListener(ElementalTechniques::hit);
        NeoForge.EVENT_BUS.addListener(ElementalTechniques::unload);
        // The explicit parameter type on each lambda tells addListener which event to subscribe
        // to. Each elemental system follows the same cleanup pattern: forget one entity on logout
        // or death, and clear everything when the server stops.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> ElementalTechniques.forget(event.getEntity()));
        // LivingDeathEvent fires for every living entity, not just players, so these per-entity
        // clear calls also receive mobs.
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent event) -> ElementalTechniques.forget(event.getEntity()));
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> ElementalTechniques.clear());
        NeoForge.EVENT_BUS.addListener(LightningParalysis::hit);
        NeoForge.EVENT_BUS.addListener(LightningSystem::postLevel);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, LightningSystem::joined);
        // HIGHEST priority puts this handler ahead of the NORMAL and LOWEST listeners of the same
        // event type, including those registered by the other elemental systems below.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, LightningPassive::beforeDamage);
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> LightningSystem.stopAll());
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> LightningSystem.clear(event.getEntity()));
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent event) -> LightningSystem.clear(event.getEntity()));
        modEventBus.addListener(FireSystem::register);
        modEventBus.addListener(WaterSystem::register);
        modEventBus.addListener(AirSystem::register);
        modEventBus.addListener(EarthSystem::register);
        modEventBus.addListener(ElementalEffects::register);
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> ElementalEffects.clear());
        NeoForge.EVENT_BUS.addListener(EarthSystem::preTick);
        NeoForge.EVENT_BUS.addListener(EarthSystem::postLevel);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, EarthPassive::onDamage);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, EarthPassive::mining);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, EarthPassive::harvest);
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> EarthSystem.stopAll());
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> EarthSystem.clear(event.getEntity()));
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent event) -> EarthSystem.clear(event.getEntity()));
        NeoForge.EVENT_BUS.addListener(AirPassive::preTick);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, AirPassive::onDamage);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, AirPassive::onProjectile);
        NeoForge.EVENT_BUS.addListener(AirSystem::postLevel);
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> AirSystem.stopAll());
        // On logout the air system does two things: it clears its state and calls
        // AirPassive.update with both flags false. On death only the clear happens.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            AirSystem.clear(event.getEntity());
            AirPassive.update(event.getEntity(), false, false);
        });
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent event) -> AirSystem.clear(event.getEntity()));
        // The water passive splits its damage handling. beforeDamage runs at HIGHEST priority and
        // afterDamage at the default priority, each on whatever event its parameter type names.
        NeoForge.EVENT_BUS.addListener(WaterPassive::afterDamage);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, WaterPassive::beforeDamage);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, WaterPassive::onColdEffect);
        NeoForge.EVENT_BUS.addListener(WaterPassive::preTick);
        NeoForge.EVENT_BUS.addListener(WaterPassive::postTick);
        NeoForge.EVENT_BUS.addListener(BloodControl::preLevel);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, BloodControl::onProjectile);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, BloodControl::onAttack);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, BloodControl::onUseItem);
        NeoForge.EVENT_BUS.addListener(WaterSystem::postLevel);
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> WaterSystem.stopAll());
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> WaterSystem.clear(event.getEntity()));
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent event) -> WaterSystem.clear(event.getEntity()));
        NeoForge.EVENT_BUS.addListener(FirePassive::afterDamage);
        // The two FireLoot handlers run at LOWEST priority, so other listeners of their events
        // have already acted by the time they run.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, FireLoot::death);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, FireLoot::mining);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, FirePassive::beforeDamage);
        NeoForge.EVENT_BUS.addListener(FireSystem::preTick);
        NeoForge.EVENT_BUS.addListener(FireSystem::postTick);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, FireSystem::onDamage);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, FireSystem::onPoison);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, FireSystem::onProjectile);
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> FireSystem.stopAll());
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> FireSystem.clear(event.getEntity()));
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent event) -> FireSystem.clear(event.getEntity()));
        // Common setup can run in parallel across mods. enqueueWork defers the block to the main
        // thread, where it is safe to change shared registry objects. setSyncable(true) makes
        // these attributes' values get sent to clients.
        modEventBus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(() -> {
            Attributes.ATTACK_DAMAGE.value().setSyncable(true);
            NeoForgeMod.SWIM_SPEED.value().setSyncable(true);
            NeoForgeMod.CREATIVE_FLIGHT.value().setSyncable(true);
        }));
        // The status and mob-status configs each have a load listener here. Their files are
        // registered a few lines below; that order is fine because the listeners only fire once
        // the server loads the configs.
        modEventBus.addListener(StatusConfig::onLoad);
        container.registerConfig(ModConfig.Type.SERVER, ReleaseConfig.SPEC, "tensuraevolution-server.toml");
        NeoForge.EVENT_BUS.addListener(ShopMode::onServerAboutToStart);
        modEventBus.addListener(MobStatusConfig::onLoad);
        container.registerConfig(ModConfig.Type.SERVER, StatusConfig.SPEC, "tensuraevolution-status-server.toml");
        container.registerConfig(ModConfig.Type.SERVER, MobStatusConfig.SPEC, "tensuraevolution-mobs-server.toml");
        container.registerConfig(ModConfig.Type.SERVER, NamingConfig.SPEC, "tensuraevolution-naming-server.toml");
        NeoForge.EVENT_BUS.addListener(UniversalNaming::onJoin);
        NeoForge.EVENT_BUS.addListener(UniversalNaming::onTick);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, UniversalNaming::onDamage);
        NeoForge.EVENT_BUS.addListener(UniversalNaming::onGrief);
        // For Mob targets, the naming cost is raised to at least NamingConfig.MIN_COST, which is
        // read each time naming happens. For example, with a minimum of 100, a cost of 50 becomes
        // 100 and a cost of 200 stays 200. Non-mob targets are left unchanged. The hook always
        // returns pass, so it never cancels naming itself.
        TensuraEntityEvents.NAMING_EVENT.register((entity, player, gain, cost, type, name) -> {
            if (entity instanceof Mob) cost.set(Math.max(cost.get(), NamingConfig.MIN_COST.get()));
            return EventResult.pass();
        });
        // The guild HUD and world menu channels take the mod bus. The other networks register with
        // no argument.
        GuildHudNetwork.register(modEventBus);
        WorldMenuNetwork.register(modEventBus);
        StatusNetwork.register();
        StatusPreviewNetwork.register();
        PlayerOverviewNetwork.register();
        RaceEvolutionNetwork.register();
        RaceEvolutionActionNetwork.register();
        LoadoutNetwork.register();
        MobStatusNetwork.register();
        MobAnalysisNetwork.register();
        container.registerConfig(ModConfig.Type.SERVER, MobShopConfig.SPEC, "tensuraevolution-mob-shop-server.toml");
        MobShopNetwork.register();
        // The skill tick guard is installed during construction, before MobSkillShop's tick and
        // join listeners are subscribed.
        MobSkillShop.registerSkillTickGuard();
        NeoForge.EVENT_BUS.addListener(MobSkillShop::onTick);
        NeoForge.EVENT_BUS.addListener(MobSkillShop::onJoin);
        SocialNetwork.register();
        SocialCombat.register();
        // SocialCombat's attack, damage and projectile handlers all run at HIGHEST priority. They
        // therefore act before the combat and status handlers registered afterwards at lower
        // priorities.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, SocialCombat::onAttack);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, SocialCombat::onDamage);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, SocialCombat::onProjectile);
        StatusSystem.registerSpiritualDamage();
        // HIGH priority places ReflexCombat's incoming handler after HIGHEST listeners of the same
        // event but before NORMAL ones. onCritical runs at LOWEST, after every other listener for
        // its event.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, ReflexCombat::onIncoming);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, ReflexCombat::onCritical);
        // The status damage and heal handlers use the default NORMAL priority, so they run between
        // the HIGHEST and LOWEST listeners registered above for their events.
        NeoForge.EVENT_BUS.addListener(StatusSystem::onDamage);
        NeoForge.EVENT_BUS.addListener(StatusSystem::onHeal);
        NeoForge.EVENT_BUS.addListener(MobStatusSystem::onJoin);
        NeoForge.EVENT_BUS.addListener(MobStatusSystem::onTick);
        NeoForge.EVENT_BUS.addListener(MobStatusSystem::onDamage);
        // Mob status death handling runs at LOWEST priority, after every other listener on the
        // death event.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, MobStatusSystem::onDeath);
        ShopNetwork.register();
        ProgressionGuideNetwork.register();
        ShopModeNetwork.register();
        GreatSageLevelNetwork.register();
        RagnarokStrikeNetwork.register();
        ChargePreviewNetwork.register();
        ElementalStreamNetwork.register();
        CopyNetwork.register();
        NeoForge.EVENT_BUS.addListener(CopySystem::tick);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, CopySystem::damage);
        // A copy session is cleared in more places than the other systems: on logout, on death and
        // on dimension change. On logout the network's per-UUID entry is dropped as well. All of
        // the network's copy state is cleared only once the server has fully stopped.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> { CopySystem.clear(event.getEntity()); CopyNetwork.clear(event.getEntity().getUUID()); });
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent event) -> CopySystem.clear(event.getEntity()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent event) -> CopySystem.clear(event.getEntity()));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> CopyNetwork.clear());
        // The command tree is rebuilt from RpgCommands every time RegisterCommandsEvent fires,
        // which happens on each server start and on reload.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> RpgCommands.register(event.getDispatcher()));
        AffinitySystem.register();
        // The unlock hook is registered directly on ManasCore's event during construction, so it
        // is in place before any player can unlock a skill.
        registerSkillLock();
        // The login sequence runs only for server players, in a fixed order. Content migration and
        // Great Sage login come first. Copy state and channel balance are then reset from any
        // previous session. Initialization follows, and milestones and status updates run last.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            LegacyContentMigration.player(player);
            GreatSageCompat.login(player);
            ShopModeNetwork.sync(player);
            // rememberNative is called only while ShopMode reports native learning as active.
            if (ShopMode.nativeLearning()) ShopMode.rememberNative(player);
            SocialNetwork.remember(player);
            InitializationSystem.cleanForbiddenSkills(player);
            TrulyUniqueShop.repairOnLogin(player);
            // The reconcile step is given the whole server, not just the joining player, so every
            // login triggers a pass over online players.
            TrulyUniqueShop.reconcileOnline(player.getServer());
            CopySystem.clear(player);
            // ChannelBalance.logout is called at login as well as at logout, so no balance state
            // is left over from an earlier session.
            ChannelBalance.logout(player);
            InitializationSystem.initializePlayer(player);
            ElementalGifts.sync(player);
            ProgressionJournal.observe(player);
            SkillPointSystem.updateMilestones(player);
            StatusSystem.update(player);
        });
        // Clone fires when a new player entity replaces an old one: on respawn after death, and
        // when returning from the End. isWasDeath tells these apart. Progression and status data
        // are copied first, so the refresh below works with the carried-over values.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.Clone event) -> {
            ProgressionData.copy(event.getOriginal(), event.getEntity());
            StatusData.copy(event.getOriginal(), event.getEntity());
            if (event.getEntity() instanceof ServerPlayer player) {
                // Health and max health are captured before StatusSystem.refresh runs. cloneHealth
                // then receives both these spawn values and the max health read after the refresh,
                // along with the old entity's health and the death flag.
                var spawnedHealth = player.getHealth();
                var spawnedMax = player.getMaxHealth();
                StatusSystem.refresh(player);
                player.setHealth(StatusRules.cloneHealth(spawnedHealth, spawnedMax, player.getMaxHealth(),
                        event.getOriginal().getHealth(), event.isWasDeath()));
            }
        });
        // On logout, the per-player entries held by the networks and menu access are forgotten.
        // This is separate from the copy and elemental cleanup registered above.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                GreatSageCompat.logout(player);
                ProgressionGuideNetwork.forget(player);
                SocialNetwork.forget(player);
                ChannelBalance.logout(player);
                PlayerOverviewNetwork.forget(player);
                StatusPreviewNetwork.forget(player);
                RaceEvolutionNetwork.forget(player);
                RaceEvolutionActionNetwork.forget(player);
                LoadoutNetwork.forget(player);
                ShopNetwork.forget(player);
                MobShopNetwork.forget(player);
                MobMenuAccess.forget(player);
                MobAnalysisNetwork.forget(player);
            }
        });
        // After each server-player tick, Great Sage unlocks and environmental safety run every
        // tick. If CharacterReset.tick returns true, everything else is skipped for that tick.
        // Otherwise the mob shop ticks, channel balance runs every 5 ticks, and the remaining
        // steps run every 20 ticks. For example, tick 45 runs channel balance only, tick 41 runs
        // neither, and tick 40 runs both.
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post event) -> {
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            GreatSageCompat.flushNativeUnlocks(player);
            EnvironmentalSafetySystem.tick(player);
            if (CharacterReset.tick(player)) return;
            MobShopNetwork.tick(player);
            if (player.tickCount % 5 == 0) ChannelBalance.tick(player);
            // At the normal 20 ticks per second, the steps after this check run about once a
            // second per player.
            if (player.tickCount % 20 != 0) return;
            SkillPointSystem.updateMilestones(player); AffinitySystem.refresh(player);
            StatusSystem.update(player); GreatSageCompat.tick(player);
            StatusSystem.regenerate(player); ProgressionGuideNetwork.tick(player);
        });
        // ShopNetwork's tick is subscribed on its own, to whichever event its method parameter
        // names, outside the player post-tick chain.
        NeoForge.EVENT_BUS.addListener(ShopNetwork::tick);
    }

    // Players may only unlock skills through external learning or an active acquisition context.
    private static void registerSkillLock() {
        // Entities that are not server players, such as mobs, are never blocked. For players, the
        // checks run in order: external learning first, then an acquisition context keyed by UUID,
        // skill id and the temporary flag. If neither allows the unlock, interruptFalse stops it.
        SkillEvents.UNLOCK_SKILL.register((instance, entity, message) -> {
            if (!(entity instanceof ServerPlayer)) return EventResult.pass();
            if (ExternalLearning.allows(entity, instance)) return EventResult.pass();
            if (AcquisitionContext.allows(
                    entity.getUUID(), instance.getSkillId(), instance.isTemporarySkill()))
                return EventResult.pass();
            return EventResult.interruptFalse();
        });
    }
}
