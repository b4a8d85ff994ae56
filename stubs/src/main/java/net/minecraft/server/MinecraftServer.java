// Stand-in for the host: the server: its levels, players, tick count and commands.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache = new GameProfileCache();
    private final Commands commands = new Commands();
    private final WorldData worldData = new WorldData();
    private final RecipeManager recipeManager = new RecipeManager();
    private final ResourceManager resourceManager = new ClasspathResourceManager(PackType.SERVER_DATA);
    private final Path worldDir;
    private GameProfile singleplayerProfile;
    private int tickCount;
    private boolean running = true;

    /** A server with an overworld, saving (if anything) under worldDir. */
    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    public MinecraftServer() {
        this(tempDir());
    }

    private static Path tempDir() {
        try {
            return Files.createTempDirectory("world");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public ServerLevel addLevel(ResourceKey<Level> key) { return levels.computeIfAbsent(key, k -> new ServerLevel(this, k)); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public java.util.Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }

    public PlayerList getPlayerList() { return playerList; }

    public int getPlayerCount() { return playerList.getPlayerCount(); }

    public GameProfileCache getProfileCache() { return profileCache; }

    public GameProfile getSingleplayerProfile() { return singleplayerProfile; }

    public void setSingleplayerProfile(GameProfile profile) { this.singleplayerProfile = profile; }

    /** Operators (see PlayerList.op) get level 4, others 0. */
    public int getProfilePermissions(GameProfile profile) { return playerList.isOp(profile) ? 4 : 0; }

    public boolean isSingleplayer() { return singleplayerProfile != null; }

    /**
     * Always false here; in the game the dedicated server's subclass answers true.
     */
    public boolean isDedicatedServer() { return false; }

    public Commands getCommands() { return commands; }

    /**
     * Every server here shares one registry access; the game holds one per server, built from its
     * loaded data.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.SHARED; }

    public ResourceManager getResourceManager() { return resourceManager; }

    public RecipeManager getRecipeManager() { return recipeManager; }

    public WorldData getWorldData() { return worldData; }

    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.getId()).normalize(); }

    public GameRules getGameRules() { return overworld().getGameRules(); }

    public Difficulty getDifficulty() { return overworld().getDifficulty(); }

    public int getTickCount() { return tickCount; }

    /**
     * One server tick: the count advances. The start ticks the levels and their entities itself,
     * between the level tick events, so they are not ticked a second time here. Posts no events.
     */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
    }

    public boolean isRunning() { return running; }

    /**
     * The wait flag is ignored; in the game, true makes the caller wait for the server thread to
     * finish.
     */
    public void halt(boolean wait) { running = false; }

    /**
     * Always true here; the game answers true only on the server's own thread.
     */
    public boolean isSameThread() { return true; }

    /** Runs the task at once: the stand-in has a single thread. */
    public void execute(Runnable task) { task.run(); }
}
