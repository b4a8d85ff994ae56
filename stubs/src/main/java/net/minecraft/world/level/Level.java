// Stand-in for the host: a level holding its entities, its blocks (a plain map, air elsewhere) and its time.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final WorldBorder worldBorder = new WorldBorder();
    private final GameRules gameRules = new GameRules();
    protected final List<Entity> entities = new ArrayList<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private long gameTime;
    private long dayTime;
    private Difficulty difficulty = Difficulty.NORMAL;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        // Keys other than the Nether or End get the overworld type; the game reads the registry.
        this.dimensionType = dimension.equals(NETHER) ? DimensionType.NETHER : dimension.equals(END) ? DimensionType.END : DimensionType.OVERWORLD;
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(name));
    }

    @Override
    public boolean isClientSide() { return isClientSide; }

    public ResourceKey<Level> dimension() { return dimension; }

    public DimensionType dimensionType() { return dimensionType; }

    public RandomSource getRandom() { return random; }

    public MinecraftServer getServer() { return null; }

    public RegistryAccess registryAccess() { return RegistryAccess.SHARED; }

    public GameRules getGameRules() { return gameRules; }

    public WorldBorder getWorldBorder() { return worldBorder; }

    public Difficulty getDifficulty() { return difficulty; }

    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }

    public long getGameTime() { return gameTime; }

    public void setGameTime(long gameTime) { this.gameTime = gameTime; }

    public long getDayTime() { return dayTime; }

    public void setDayTime(long dayTime) { this.dayTime = dayTime; }

    /**
     * Weather is never on here; the game reads the rain and thunder levels.
     */
    public boolean isRaining() { return false; }

    public boolean isThundering() { return false; }

    /**
     * A clock test in every dimension, e.g. dayTime 30000 leaves 6000, so day; the game uses sky
     * darkness and never calls fixed-time dimensions day.
     */
    public boolean isDay() { return dayTime % 24000 < 12000; }

    public boolean isNight() { return !isDay(); }

    // Blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos.immutable());
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockPos key = pos.immutable();
        // Flags are ignored and nothing is notified; the game uses them to send neighbour and
        // client updates.
        if (getBlockState(key) == state) return false;
        if (state.isAir()) blocks.remove(key);
        else blocks.put(key, state);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    /**
     * Always leaves air; the game leaves the fluid of a waterlogged block behind.
     */
    public boolean removeBlock(BlockPos pos, boolean isMoving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), 3); }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) { return destroyBlock(pos, dropBlock, null); }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker) { return destroyBlock(pos, dropBlock, breaker, 512); }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker, int recursionLeft) {
        // Drops nothing and ignores the breaker; the game spawns drops when asked and plays the
        // break effect.
        return !getBlockState(pos).isAir() && removeBlock(pos, false);
    }

    /**
     * True even outside the build range; the game also needs the chunk loaded.
     */
    public boolean isLoaded(BlockPos pos) { return true; }

    public boolean mayInteract(Player player, BlockPos pos) { return true; }

    /** The y above the highest block in the column that counts for this heightmap, or the bottom. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        int top = getMinBuildHeight();
        for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
            BlockPos p = entry.getKey();
            BlockState state = entry.getValue();
            // Leaves count for MOTION_BLOCKING_NO_LEAVES and fluids for the OCEAN_FLOOR types
            // here, unlike the game's heightmaps.
            boolean counts = type == Heightmap.Types.WORLD_SURFACE || type == Heightmap.Types.WORLD_SURFACE_WG
                    ? !state.isAir() : state.blocksMotion() || state.liquid();
            if (p.getX() == x && p.getZ() == z && counts) top = Math.max(top, p.getY() + 1);
        }
        return top;
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) { return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ()); }

    @Override
    public BlockHitResult clip(ClipContext context) {
        if (blocks.isEmpty() && !context.stopsAt(Blocks.AIR.defaultBlockState())) {
            Vec3 d = context.getTo().subtract(context.getFrom());
            return BlockHitResult.miss(context.getTo(), Direction.getNearest(-d.x, -d.y, -d.z), BlockPos.containing(context.getTo()));
        }
        return LevelAccessor.super.clip(context);
    }

    // Entities

    /** Adds the entity unless a listener cancels its joining (EntityJoinLevelEvent on the game bus). */
    public boolean addFreshEntity(Entity entity) {
        // Checks only this exact instance; the game's server level also refuses an entity whose
        // UUID is already present.
        if (entities.contains(entity)) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entities.add(entity);
        return true;
    }

    public void removeEntity(Entity entity) { entities.remove(entity); }

    public List<Entity> getAllEntities() {
        entities.removeIf(Entity::isRemoved);
        return List.copyOf(entities);
    }

    public Iterable<Entity> entitiesForRendering() { return getAllEntities(); }

    public Entity getEntity(int id) {
        for (Entity entity : getAllEntities()) if (entity.getId() == id) return entity;
        return null;
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity entity : getAllEntities()) if (entity instanceof Player player) out.add(player);
        return out;
    }

    public Player getPlayerByUUID(UUID id) {
        for (Player player : players()) if (player.getUUID().equals(id)) return player;
        return null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity entity : getAllEntities())
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box) && filter.test(type.cast(entity))) out.add(type.cast(entity));
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity entity : getAllEntities())
            if (entity != except && entity.getBoundingBox().intersects(box) && filter.test(entity)) out.add(entity);
        return out;
    }

    // Sounds and particles: nothing to play or draw here.

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source) {
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + dimension.location() + "]"; }
}
