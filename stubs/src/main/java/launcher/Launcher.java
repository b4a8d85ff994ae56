// Stand-in for the host: the start. It does the host's part (loads the mod, starts a single-player server with one player and its client half) and reads verbs from standard input.
package launcher;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import dev.architectury.networking.NetworkManager;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.client.screen.AbilityCategoriesScreen;
import io.github.manasmods.tensura.client.screen.AbilitySelectionScreen;
import io.github.manasmods.tensura.client.screen.MainScreen;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.network.c2s.RequestNamingMenuPacket;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.gui.handlers.IGuiProperties;
import mezz.jei.api.gui.handlers.IScreenHandler;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Verbs, one per line: a line starting with "/" is a chat command run as the player. Others:
 * op | deop | tick [n] | press|hold SKILL MODE [ticks] | release SKILL [MODE] | toggle SKILL | k [shift] |
 * grief ID [SKILL] | use ID | dimension LEVEL |
 * inventory | tensura [TYPE FILTER] | config | screen | click TEXT | key CODE | type TEXT | close | spawn TYPE [x y z] | look ID |
 * tame ID | hurt ID AMOUNT [player|BY-ID|TYPE] | attack ID | kill ID | name ID NAME | reload ID | mine BLOCK [x y z] | as NAME |
 * hurt ID AMOUNT player|BY-ID TYPE | hurt ID AMOUNT spiritual [player|BY-ID] |
 * ep AMOUNT | learn SKILL | effect EFFECT SECONDS | attribute [ID] ATTRIBUTE VALUE | respawn | logout | stop.
 */
public final class Launcher {
    /** The mod's entry classes, as the host finds them by their @Mod annotation. */
    private static final String COMMON = "com.pribefen.tensuraevolution.TensuraEvolution";
    private static final String CLIENT = "com.pribefen.tensuraevolution.client.TensuraEvolutionClient";
    private static final String JEI = "com.pribefen.tensuraevolution.compat.JeiInventoryPlugin";
    private static final int KEY_K = 75;

    public final IEventBus modBus = BusBuilder.builder().build();
    public final ModContainer container;
    public final MinecraftServer server = new MinecraftServer();
    public final Minecraft client = Minecraft.getInstance();
    public ServerPlayer player;
    /** The client half of each logged-in player, for switching with "as". */
    private final Map<UUID, LocalPlayer> locals = new HashMap<>();
    /** What the host saved of each player that logged out (its player data), loaded at its next login. */
    private final Map<UUID, Saved> saved = new HashMap<>();
    /** JEI's side of the plugin call: the handlers the mod's JEI plugin registered. */
    public final JeiRegistration jei = new JeiRegistration();
    private boolean stopped;

    public Launcher() throws ReflectiveOperationException {
        container = new ModContainer("tensurarpg", "Tensura RPG", modBus);
        ModList.get().add(container);
        // JEI is loaded beside the mod: the start plays its part and calls the mod's JEI plugin.
        ModList.get().add(new ModContainer("jei", "JEI", null));
        construct(COMMON);
        construct(CLIENT);
        // Prints what a dying mob drops, after the mod's listeners (lowest priority, registered after theirs).
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (LivingDropsEvent event) -> {
            if (!event.getDrops().isEmpty()) System.out.println("[launcher] " + event.getEntity().getId() + " dropped "
                    + event.getDrops().stream().map(ItemEntity::getItem).toList());
        });
        register();
        FMLCommonSetupEvent setup = modBus.post(new FMLCommonSetupEvent());
        setup.runQueuedWork();
        for (ModConfig config : container.getConfigs()) config.load();
        modBus.post(new RegisterPayloadHandlersEvent());
        startClient();
        ((IModPlugin) Class.forName(JEI).getConstructor().newInstance()).registerGuiHandlers(jei);
        server.addLevel(Level.NETHER);
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        login(new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "Player"));
    }

    private void construct(String name) throws ReflectiveOperationException {
        Constructor<?> constructor = Class.forName(name).getConstructor(IEventBus.class, ModContainer.class);
        constructor.newInstance(modBus, container);
    }

    /** The host's own blocks and entity types first, then one RegisterEvent per registry. */
    private void register() {
        SkillAPI.getSkillRegistryKey();
        RaceAPI.getRaceRegistry();
        Blocks.AIR.defaultBlockState();
        TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON);
        Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace("zombie"),
                new EntityType<Monster>(Monster::new, MobCategory.MONSTER, 0.6F, 1.95F, false, "zombie"));
        Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace("wolf"),
                new EntityType<TamableAnimal>(TamableAnimal::new, MobCategory.CREATURE, 0.6F, 0.85F, false, "wolf"));
        Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace("cow"),
                new EntityType<PathfinderMob>(PathfinderMob::new, MobCategory.CREATURE, 0.9F, 1.4F, false, "cow"));
        for (Registry<?> registry : List.copyOf(BuiltInRegistries.REGISTRY.stream().toList()))
            modBus.post(new RegisterEvent(registry.key(), registry));
    }

    private void startClient() {
        client.level = new ClientLevel(Level.OVERWORLD);
        modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        RegisterClientReloadListenersEvent reload = modBus.post(new RegisterClientReloadListenersEvent());
        reload.listeners().forEach(listener -> listener.reload(client.getResourceManager()));
    }

    private void login(GameProfile profile) {
        ServerLevel level = server.overworld();
        boolean first = player == null;
        player = new ServerPlayer(server, level, profile);
        new ServerGamePacketListenerImpl(server, player);
        load(saved.remove(profile.getId()));
        if (first) server.setSingleplayerProfile(profile);
        server.getPlayerList().placeNewPlayer(player);
        LocalPlayer local = new LocalPlayer(client.level, new ClientPacketListener(profile));
        locals.put(profile.getId(), local);
        client.level.addEntity(local);
        // Players side by side track each other, as the host's entity tracker starts them.
        for (ServerPlayer other : server.getPlayerList().getPlayers())
            if (other != player) {
                NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(other, player));
                NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, other));
            }
        client.player = local;
        NetworkManager.setServerPlayer(() -> player);
        NetworkManager.setClientPlayer(() -> client.player);
        NetworkRegistry.connect(() -> client.player, () -> player);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(local));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** One server tick (server, levels, entities with their skills, players), then one client tick. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
        for (ServerLevel level : server.getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(level));
            level.setGameTime(level.getGameTime() + 1);
            level.setDayTime(level.getDayTime() + 1);
            for (Entity entity : List.copyOf(level.getAllEntities())) tickEntity(entity);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        }
        server.tickServer(() -> true);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        // An entity gone from the server leaves the client level too.
        for (Entity seen : List.copyOf(client.level.getAllEntities())) {
            Entity real = seen instanceof Player ? null : server.overworld().getEntity(seen.getId());
            if (!(seen instanceof Player) && (real == null || real.isRemoved())) client.level.removeEntity(seen.getId());
        }
        // Each player's own mob effects are sent to its client half, with their flags and remaining time.
        for (ServerPlayer each : server.getPlayerList().getPlayers()) {
            LocalPlayer local = locals.get(each.getUUID());
            if (local == null) continue;
            for (MobEffectInstance gone : List.copyOf(local.getActiveEffects()))
                if (!each.hasEffect(gone.getEffect())) local.removeEffect(gone.getEffect());
            for (MobEffectInstance effect : each.getActiveEffects()) {
                local.removeEffect(effect.getEffect());
                local.addEffect(new MobEffectInstance(effect.getEffect(), effect.getDuration(), effect.getAmplifier(),
                        effect.isAmbient(), effect.isVisible(), effect.showIcon()));
            }
        }
        client.level.setGameTime(server.overworld().getGameTime());
        client.tick();
    }

    private void tickEntity(Entity entity) {
        if (entity.isRemoved() || NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled()) return;
        if (entity instanceof Player p) NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(p));
        entity.tick();
        if (entity instanceof LivingEntity living) SkillAPI.getSkillsFrom(living).tick();
        if (entity instanceof Player p) NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
        NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
    }

    /** Runs one input line; returns false once the player has logged out or the server stopped. */
    public boolean run(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty() || w[0].startsWith("#")) return !stopped;
        if (stopped) { System.out.println("[launcher] stopped"); return false; }
        try {
            if (w[0].startsWith("/")) server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line.trim());
            else switch (w[0]) {
                case "op" -> server.getPlayerList().op(player.getGameProfile());
                case "deop" -> server.getPlayerList().deop(player.getGameProfile());
                case "tick" -> { for (int i = w.length > 1 ? Integer.parseInt(w[1]) : 1; i > 0; i--) tick(); }
                case "press" -> storage().pressSkill(skill(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[2]));
                case "hold" -> {
                    storage().pressSkill(skill(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[2]));
                    for (int i = Integer.parseInt(w[3]); i > 0; i--) tick();
                }
                case "release" -> {
                    // The key of a press is its mode; without a mode every held key of the skill lets go.
                    ManasSkillInstance held = skill(w[1]);
                    if (w.length > 2) storage().releaseSkill(held, Integer.parseInt(w[2]));
                    else for (SkillStorage.HeldSkill key : List.copyOf(storage().getHeldSkills()))
                        if (key.getInstance() == held) storage().releaseSkill(held, key.getMode());
                }
                case "toggle" -> storage().toggleSkill(skill(w[1]));
                case "grief" -> grief((LivingEntity) entity(w[1]), w.length > 2 ? w[2] : null);
                case "use" -> use((LivingEntity) entity(w[1]));
                case "dimension" -> dimension(w[1]);
                case "k" -> pressK(w.length > 1 && w[1].equals("shift"));
                case "inventory" -> client.setScreen(new InventoryScreen(client.player));
                case "tensura" -> tensuraMenu(w);
                case "config" -> {
                    client.setScreen(container.getCustomExtension(IConfigScreenFactory.class).orElseThrow()
                            .createScreen(container, null));
                    printScreen();
                }
                case "screen" -> printScreen();
                case "click" -> click(line.trim().substring(6));
                case "key" -> {
                    client.keyboardHandler.keyPress(0L, Integer.parseInt(w[1]), 0, 1, 0);
                    client.keyboardHandler.keyPress(0L, Integer.parseInt(w[1]), 0, 0, 0);
                }
                case "type" -> line.trim().substring(5).chars().forEach(c -> client.keyboardHandler.charTyped(0L, c, 0));
                case "close" -> client.setScreen(null);
                case "spawn" -> spawn(w);
                case "look" -> look(entity(w[1]));
                case "tame" -> ((TamableAnimal) entity(w[1])).tame(player);
                case "hurt" -> {
                    LivingEntity target = (LivingEntity) entity(w[1]);
                    if (w.length > 3 && w[3].equals("spiritual")) spiritualHurt(target, Float.parseFloat(w[2]), w.length > 4 ? w[4] : null);
                    else {
                        DamageSource source = w.length > 4 ? typedDamage(w[4], w[3].equals("player") ? player : entity(w[3]))
                                : w.length > 3 && w[3].contains(":") ? typedDamage(w[3], null)
                                : w.length > 3 && !w[3].equals("player") ? mobDamage(entity(w[3])) : damage(w.length > 3);
                        System.out.println("[launcher] hurt " + w[1] + ": " + target.hurt(source, Float.parseFloat(w[2])) + ", health " + target.getHealth());
                    }
                }
                case "kill" -> ((LivingEntity) entity(w[1])).hurt(damage(false), Float.MAX_VALUE);
                case "attack" -> attack(entity(w[1]));
                case "name" -> name((LivingEntity) entity(w[1]), line.trim().split("\\s+", 3)[2]);
                case "reload" -> reload(entity(w[1]));
                case "mine" -> mine(w);
                case "as" -> as(w[1]);
                case "ep" -> gainEp(Double.parseDouble(w[1]));
                case "learn" -> learn(w[1]);
                case "attribute" -> attribute(w.length > 3 ? entity(w[1]) : player, w[w.length - 2], Double.parseDouble(w[w.length - 1]));
                case "effect" -> player.addEffect(new MobEffectInstance(BuiltInRegistries.MOB_EFFECT
                        .getHolder(ResourceLocation.parse(w[1])).orElseThrow(), Integer.parseInt(w[2]) * 20));
                case "respawn" -> respawn();
                case "logout" -> logout();
                case "stop" -> stop();
                default -> System.out.println("[launcher] unknown verb: " + w[0]);
            }
        } catch (RuntimeException e) {
            System.out.println("[launcher] " + line.trim() + " failed: " + e
                    + (e.getStackTrace().length > 0 ? " at " + e.getStackTrace()[0] : ""));
        }
        return !stopped;
    }

    /**
     * The player gains EP as the host grants it: half to the base max magicule, half to the base
     * max aura, and both pools filled by as much.
     */
    private void gainEp(double amount) {
        for (var pool : List.of(TensuraAttributes.MAX_MAGICULE, TensuraAttributes.MAX_AURA)) {
            AttributeInstance max = player.getAttribute(pool);
            max.setBaseValue(max.getBaseValue() + amount / 2);
        }
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        existence.setMagicule(existence.getMagicule() + amount / 2);
        existence.setAura(existence.getAura() + amount / 2);
        System.out.println("[launcher] base max EP " + EnergyHelper.getBaseMaxEP(player));
    }

    /**
     * Sets the base value of a host attribute of an entity (the player when no id is given), on the
     * server and on its client half, as the host syncs attributes; prints the value it then has.
     */
    private void attribute(Entity entity, String id, double value) {
        var attribute = BuiltInRegistries.ATTRIBUTE.getHolder(ResourceLocation.parse(id))
                .orElseThrow(() -> new IllegalArgumentException("no attribute " + id));
        Entity seen = entity instanceof Player ? locals.get(entity.getUUID()) : client.level.getEntity(entity.getId());
        for (Entity half : seen == null ? List.of(entity) : List.of(entity, seen))
            ((LivingEntity) half).getAttribute(attribute).setBaseValue(value);
        System.out.println("[launcher] " + id + " of " + entity.getId() + ": " + ((LivingEntity) entity).getAttributeValue(attribute));
    }

    /** The host teaches the player a skill by its own learning (no shop): ManasCore learns it, posting its unlock event. */
    private void learn(String id) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.parse(id));
        if (skill == null) throw new IllegalArgumentException("no skill " + id);
        System.out.println("[launcher] learned " + id + ": " + storage().learnSkill(skill));
    }

    private SkillStorage storage() { return SkillAPI.getSkillsFrom(player); }

    private ManasSkillInstance skill(String id) {
        return storage().getSkill(ResourceLocation.parse(id))
                .orElseThrow(() -> new IllegalArgumentException("skill not learned: " + id));
    }

    private Entity entity(String id) {
        Entity entity = server.overworld().getEntity(Integer.parseInt(id));
        if (entity == null) throw new IllegalArgumentException("no entity " + id);
        return entity;
    }

    /** A mob's melee blow. */
    private DamageSource mobDamage(Entity attacker) {
        var types = server.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE);
        return new DamageSource(types.getHolderOrThrow(DamageTypes.MOB_ATTACK), attacker);
    }

    /** Damage of a given type, dealt by the attacker (e.g. minecraft:arrow), or with none as the world deals it (e.g. minecraft:lightning_bolt). */
    private DamageSource typedDamage(String type, Entity attacker) {
        var types = server.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE);
        return new DamageSource(types.getHolderOrThrow(ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.parse(type))), attacker);
    }

    /** Tensura's direct spiritual hurt, by the player, the mob BY-ID's blow or no one; prints whether it landed and the spiritual health left. */
    private void spiritualHurt(LivingEntity target, float amount, String by) {
        Entity attacker = by == null ? null : by.equals("player") ? player : entity(by);
        DamageSource source = attacker == null ? damage(false) : attacker == player ? damage(true) : mobDamage(attacker);
        boolean landed = TensuraDamageHelper.directSpiritualHurt(target, attacker, source, amount, 0.0F);
        System.out.println("[launcher] spiritual hurt " + target.getId() + ": " + landed + ", spiritual health "
                + TensuraStorages.getExistenceFrom(target).getSpiritualHealth());
    }

    /** The player names the entity through Tensura's naming; prints the name it took and the magicules paid. */
    private void name(LivingEntity target, String name) {
        IExistence own = TensuraStorages.getExistenceFrom(player);
        double before = own.getMagicule();
        RequestNamingMenuPacket.name(target, player, RequestNamingMenuPacket.NamingType.SUBORDINATE, name);
        System.out.println("[launcher] named " + target.getId() + ": " + TensuraStorages.getExistenceFrom(target).getName()
                + ", cost " + (before - own.getMagicule()) + " magicules");
    }

    /** The entity leaves the level and joins it again, as when its chunk unloads and loads. */
    private void reload(Entity entity) {
        server.overworld().removeEntity(entity);
        server.overworld().addFreshEntity(entity);
    }

    private DamageSource damage(boolean byPlayer) {
        var types = server.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE);
        return byPlayer ? new DamageSource(types.getHolderOrThrow(DamageTypes.PLAYER_ATTACK), player)
                : new DamageSource(types.getHolderOrThrow(DamageTypes.GENERIC));
    }

    /** The player's melee blow as the host deals it: attack event, critical-hit event, then the damage. */
    private void attack(Entity target) {
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(player, target)).isCanceled()) {
            System.out.println("[launcher] attack cancelled");
            return;
        }
        CriticalHitEvent crit = NeoForge.EVENT_BUS.post(new CriticalHitEvent(player, target, 1.5F, false));
        float amount = (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE) * (crit.isCriticalHit() ? crit.getDamageMultiplier() : 1F);
        System.out.println("[launcher] attack for " + amount + (crit.isCriticalHit() ? " (critical)" : "")
                + ": " + target.hurt(damage(true), amount));
    }

    private void pressK(boolean shift) {
        if (shift) InputConstants.setKeyDown(InputConstants.KEY_LSHIFT, true);
        client.keyboardHandler.keyPress(0L, KEY_K, 0, 1, 0);
        client.keyboardHandler.keyPress(0L, KEY_K, 0, 0, 0);
        client.tick();
        InputConstants.setKeyDown(InputConstants.KEY_LSHIFT, false);
        printScreen();
    }

    /**
     * The host asks before the mob alters terrain (mobGriefing, then the griefing event), and before
     * the mob's skill does (Tensura's skill grief event too): prints whether it may.
     */
    private void grief(LivingEntity mob, String skillId) {
        Level level = mob.level();
        boolean may = NeoForge.EVENT_BUS.post(new EntityMobGriefingEvent(level, mob,
                level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING))).canGrief();
        if (skillId != null) {
            ManasSkillInstance skill = SkillAPI.getSkillsFrom(mob).getSkill(ResourceLocation.parse(skillId))
                    .orElseThrow(() -> new IllegalArgumentException("skill not learned: " + skillId));
            may = TensuraSkillEvents.SKILL_GRIEF_PRE.fire(l -> l.grief(skill, level, mob, mob.getX(), mob.getY(), mob.getZ())) && may;
        }
        System.out.println("[launcher] " + mob.getId() + (skillId != null ? " " + skillId : "") + " may grief: " + may);
    }

    /** The entity starts using the item in its main hand (for the 32 ticks of eating); prints whether that was cancelled. */
    private void use(LivingEntity entity) {
        boolean cancelled = NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(entity, entity.getMainHandItem(), 32)).isCanceled();
        System.out.println("[launcher] " + entity.getId() + " use item: " + (cancelled ? "cancelled" : "started"));
    }

    /** The player goes to another level (e.g. minecraft:the_nether), staying the same entity, as through a portal; tracking follows. */
    private void dimension(String id) {
        ServerLevel from = player.serverLevel(), to = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(id)));
        if (to == null) throw new IllegalArgumentException("no level " + id);
        // Leaving a level, the mover and its players stop tracking each other; in the new one, they start.
        from.removeEntity(player);
        track(from, false);
        player.setLevel(to);
        to.addFreshEntity(player);
        track(to, true);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player, from.dimension(), to.dimension()));
        System.out.println("[launcher] " + player.getGameProfile().getName() + " is in " + id);
    }

    /** The player and each other player of the level start, or stop, tracking each other, as the host's entity tracker does. */
    private void track(ServerLevel level, boolean start) {
        for (ServerPlayer other : server.getPlayerList().getPlayers()) {
            if (other == player || other.level() != level) continue;
            NeoForge.EVENT_BUS.post(start ? new PlayerEvent.StartTracking(other, player) : new PlayerEvent.StopTracking(other, player));
            NeoForge.EVENT_BUS.post(start ? new PlayerEvent.StartTracking(player, other) : new PlayerEvent.StopTracking(player, other));
        }
    }

    /** Tensura's own menu (its menu key), or its ability list for a type and filter (e.g. skill common). */
    private void tensuraMenu(String[] w) {
        if (w.length < 3) client.setScreen(new MainScreen());
        else {
            var type = AbilityCategoriesScreen.AbilityType.valueOf(w[1].toUpperCase());
            client.setScreen(new AbilitySelectionScreen(type,
                    type == AbilityCategoriesScreen.AbilityType.SKILL ? Skill.SkillType.valueOf(w[2].toUpperCase()) : null,
                    type == AbilityCategoriesScreen.AbilityType.MAGIC ? Magic.MagicType.valueOf(w[2].toUpperCase()) : null));
        }
        printScreen();
    }

    private void spawn(String[] w) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(w[1]));
        if (type == null) throw new IllegalArgumentException("no entity type " + w[1]);
        Entity entity = type.create(server.overworld());
        Vec3 at = w.length > 4 ? new Vec3(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]))
                : player.position().add(player.getLookAngle().scale(3));
        entity.setPos(at);
        if (server.overworld().addFreshEntity(entity)) {
            // The client half gets its own copy of the entity (same id and UUID), in the client level.
            Entity seen = type.create(client.level);
            seen.setId(entity.getId());
            seen.setUUID(entity.getUUID());
            seen.setPos(at);
            client.level.addEntity(seen);
        }
        System.out.println("[launcher] spawned " + w[1] + " id " + entity.getId());
    }

    /** Puts the block in the (empty) world and the player digs it bare-handed: prints its dig speed and whether it drops, and what. */
    private void mine(String[] w) {
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(w[1]));
        if (block == null) throw new IllegalArgumentException("no block " + w[1]);
        ServerLevel level = server.overworld();
        BlockPos pos = w.length > 4 ? BlockPos.containing(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]))
                : BlockPos.containing(player.getEyePosition().add(player.getLookAngle().scale(2)));
        level.setBlock(pos, block.defaultBlockState(), 3);
        BlockState state = level.getBlockState(pos);
        float speed = player.getDigSpeed(state, pos);
        boolean drops = player.hasCorrectToolForDrops(state, level, pos);
        level.removeBlock(pos, false);
        // The host drops the block's loot only when the player can harvest it.
        System.out.println("[launcher] mined " + w[1] + ": speed " + speed + ", drops " + drops
                + (drops ? " " + Block.dropResources(state, level, pos, player).stream().map(ItemEntity::getItem).toList() : ""));
    }

    /** Turns both halves of the player toward the entity; the client aims at it. */
    private void look(Entity target) {
        Vec3 to = target.getBoundingBox().getCenter().subtract(player.getEyePosition());
        float yaw = (float) Math.toDegrees(Math.atan2(-to.x, to.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z)));
        for (Player p : List.of(player, client.player)) {
            p.setPos(player.position());
            p.setYRot(yaw);
            p.setXRot(pitch);
        }
        Entity seen = client.level.getEntity(target.getId());
        client.hitResult = new EntityHitResult(seen != null ? seen : target);
    }

    /**
     * Acts as the named player from now on, both halves; the first time, that player logs in 3
     * blocks in front of the one acting so far.
     */
    private void as(String name) {
        client.setScreen(null);
        ServerPlayer other = server.getPlayerList().getPlayerByName(name);
        if (other == null) {
            Vec3 at = player.position().add(player.getLookAngle().scale(3));
            login(new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
            player.setPos(at);
            client.player.setPos(at);
        } else {
            player = other;
            client.player = locals.get(other.getUUID());
        }
        System.out.println("[launcher] acting as " + name + " id " + player.getId());
    }

    private void respawn() {
        ServerPlayer old = player;
        server.getPlayerList().remove(old);
        player = new ServerPlayer(server, server.overworld(), old.getGameProfile());
        new ServerGamePacketListenerImpl(server, player);
        server.getPlayerList().placeNewPlayer(player);
        // ManasCore's skill storage is attached data that the host carries over to the new entity.
        SkillAPI.getSkillsFrom(player).load(SkillAPI.getSkillsFrom(old).save(new CompoundTag()));
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(player, old, old.isDeadOrDying()));
        System.out.println("[launcher] respawned, health " + player.getHealth() + "/" + player.getMaxHealth());
    }

    /**
     * The player logs out: the host saves its data and it leaves the level, so it and each player
     * tracking it stop tracking each other. The server stops when no player is left; else the
     * launcher acts as the first one still on.
     */
    private void logout() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(client.player));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        AttributeMap attributes = new AttributeMap();
        attributes.assignPermanentValues(player.getAttributes());
        saved.put(player.getUUID(), new Saved(player.getPersistentData().copy(), attributes, SkillAPI.getSkillsFrom(player).save(new CompoundTag())));
        server.getPlayerList().remove(player);
        track(player.serverLevel(), false);
        client.setScreen(null);
        client.player = null;
        client.level.removeEntity(locals.remove(player.getUUID()).getId());
        if (server.getPlayerList().getPlayers().isEmpty()) stop();
        else as(server.getPlayerList().getPlayers().getFirst().getGameProfile().getName());
    }

    /** A player's data as the host saves it at logout: persistent data, attributes (base values, permanent modifiers), skill storage. */
    private record Saved(CompoundTag data, AttributeMap attributes, CompoundTag skills) { }

    /** The host loads a returning player's saved data before it joins. */
    private void load(Saved data) {
        if (data == null) return;
        player.getPersistentData().merge(data.data());
        player.getAttributes().assignPermanentValues(data.attributes());
        SkillAPI.getSkillsFrom(player).load(data.skills());
    }

    private void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerLevel level : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        server.halt(false);
        stopped = true;
        System.out.println("[launcher] server stopped");
    }

    /**
     * Clicks the first visible widget of the open screen whose text contains the given text, else
     * the place where the screen draws the first text containing it.
     */
    private void click(String text) {
        Screen screen = client.screen;
        if (screen == null) throw new IllegalStateException("no screen open");
        for (GuiEventListener child : List.copyOf(screen.children())) {
            if (child instanceof AbstractWidget widget && widget.visible
                    && widget.getMessage().getString().contains(text)) {
                clickAt(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
                return;
            }
        }
        // No widget shows it: click where the screen draws that text (a list row, a slot).
        GuiGraphics.clearDrawnText();
        client.render();
        int[] at = GuiGraphics.drawnAt(text);
        if (at == null) throw new IllegalArgumentException("no widget or text: " + text);
        clickAt(at[0] + 2, at[1] + 4);
    }

    private void clickAt(double x, double y) {
        double scale = (double) client.getWindow().getScreenWidth() / client.getWindow().getGuiScaledWidth();
        client.mouseHandler.onMove(0L, x * scale, y * scale);
        client.mouseHandler.onPress(0L, 0, 1, 0);
        client.mouseHandler.onPress(0L, 0, 0, 0);
        client.tick();
        printScreen();
    }

    /**
     * Prints the open screen: its class and title, its widgets, and the text it draws; with no
     * screen open, the HUD text and the aimed mob's name tag.
     */
    public void printScreen() {
        Screen screen = client.screen;
        GuiGraphics.clearDrawnText();
        Font.clearWorldText();
        client.render();
        if (!Font.worldText().isEmpty()) System.out.println("[world] " + String.join(" | ", Font.worldText()));
        if (screen == null) {
            // No screen: what the HUD draws, and the name tag over the mob the crosshair is on.
            System.out.println("[screen] none");
            if (!GuiGraphics.drawnText().isEmpty()) System.out.println("[hud] " + String.join(" | ", GuiGraphics.drawnText()));
            if (client.hitResult instanceof EntityHitResult hit) {
                Entity aimed = hit.getEntity();
                RenderNameTagEvent tag = NeoForge.EVENT_BUS.post(new RenderNameTagEvent(aimed, aimed.getDisplayName(),
                        null, new PoseStack(), client.renderBuffers().bufferSource(), 0, 1.0F));
                if (tag.canRender() == TriState.TRUE || tag.canRender() == TriState.DEFAULT && aimed.hasCustomName())
                    System.out.println("[nametag] " + tag.getContent().getString());
            }
            return;
        }
        System.out.println("[screen] " + screen.getClass().getSimpleName() + ": " + screen.getTitle().getString());
        List<String> widgets = new ArrayList<>();
        for (GuiEventListener child : screen.children())
            if (child instanceof AbstractWidget widget && widget.visible)
                widgets.add((widget instanceof EditBox box ? "edit:" + box.getValue() : widget.getMessage().getString())
                        + (widget.active ? "" : " (off)"));
        System.out.println("[widgets] " + String.join(" | ", widgets));
        System.out.println("[text] " + String.join(" | ", GuiGraphics.drawnText()));
        jei.print(screen);
    }

    /** JEI's side of the plugin call: it keeps the handlers the plugin registers. */
    public static final class JeiRegistration implements IGuiHandlerRegistration {
        private final List<Object> handlers = new ArrayList<>();
        private final List<Class<?>> screens = new ArrayList<>();

        @Override
        public <T extends AbstractContainerScreen<?>> void addGuiContainerHandler(Class<? extends T> guiClass, IGuiContainerHandler<T> handler) {
            handlers.add(handler);
            screens.add(guiClass);
        }

        @Override
        public <T extends Screen> void addGuiScreenHandler(Class<T> guiClass, IScreenHandler<T> handler) {
            handlers.add(handler);
            screens.add(guiClass);
        }

        /** Asks the handlers registered for the screen's class, as JEI does: its exclusion areas and its GUI bounds. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        void print(Screen screen) {
            for (int i = 0; i < handlers.size(); i++) {
                if (!screens.get(i).isInstance(screen)) continue;
                if (handlers.get(i) instanceof IGuiContainerHandler handler)
                    System.out.println("[jei] areas " + handler.getGuiExtraAreas((AbstractContainerScreen<?>) screen));
                else if (((IScreenHandler) handlers.get(i)).apply(screen) instanceof IGuiProperties p)
                    System.out.println("[jei] bounds " + p.guiLeft() + "," + p.guiTop() + " " + p.guiXSize() + "x" + p.guiYSize()
                            + " of " + p.screenWidth() + "x" + p.screenHeight());
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Launcher launcher = new Launcher();
        for (String arg : args) if (arg.equals("--op")) launcher.run("op");
        System.out.println("[launcher] started; player " + launcher.player.getGameProfile().getName() + " logged in");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            System.out.println("> " + line);
            if (!launcher.run(line)) break;
        }
    }
}
