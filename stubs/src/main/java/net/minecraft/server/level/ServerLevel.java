// Stand-in for the host: a server-side level, with its server, players and saved data.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() { return server; }

    public RecipeManager getRecipeManager() { return server.getRecipeManager(); }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity entity : getAllEntities()) if (entity instanceof ServerPlayer player) out.add(player);
        return out;
    }

    public Entity getEntity(UUID id) {
        for (Entity entity : getAllEntities()) if (entity.getUUID().equals(id)) return entity;
        return null;
    }

    public ServerPlayer getRandomPlayer() {
        List<ServerPlayer> players = players();
        return players.isEmpty() ? null : players.get(random.nextInt(players.size()));
    }

    /** Particles are not drawn here; returns how many players would have been sent them (none). */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return 0;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean force, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return false;
    }

    /** One tick: game and day time advance and every entity in the level ticks once; removed ones are dropped. */
    public void tick(BooleanSupplier hasTimeLeft) {
        setGameTime(getGameTime() + 1);
        setDayTime(getDayTime() + 1);
        for (Entity entity : getAllEntities()) if (!entity.isRemoved()) entity.tick();
        entities.removeIf(Entity::isRemoved);
    }
}
