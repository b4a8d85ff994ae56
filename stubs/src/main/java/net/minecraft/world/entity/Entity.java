// Stand-in for the host: a plain entity holding the state the mod writes and reads back.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Carries ManasCore storages (StorageHolder), as the host's entities do. */
public abstract class Entity implements StorageHolder {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float xRot, yRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    private boolean shiftKeyDown;
    private RemovalReason removalReason;
    private CompoundTag persistentData;
    private Component customName;
    private final Set<String> tags = new HashSet<>();
    private int remainingFireTicks;
    private int ticksFrozen;
    private int airSupply = 300;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    public double xOld, yOld, zOld;
    public int tickCount;
    public float fallDistance;
    public boolean hasImpulse;
    public boolean hurtMarked;
    public boolean noPhysics;
    public boolean noCulling;
    public boolean isInPowderSnow;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    protected void readAdditionalSaveData(CompoundTag tag) { }

    protected void addAdditionalSaveData(CompoundTag tag) { }

    public EntityType<?> getType() { return type; }

    public Level level() { return level; }

    /** The entity is now in this level (a player changing dimension stays the same entity). */
    public void setLevel(Level level) { this.level = level; }

    public RegistryAccess registryAccess() { return level.registryAccess(); }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public RandomSource getRandom() { return random; }

    public void tick() { baseTick(); }

    /**
     * The host's baseTick also burns, handles fluids, freezing and portals; here only the old
     * position, tick count and a one-step fire countdown change.
     */
    public void baseTick() {
        setOldPosAndRot();
        tickCount++;
        if (remainingFireTicks > 0) remainingFireTicks--;
    }

    public void setOldPosAndRot() {
        xOld = x;
        yOld = y;
        zOld = z;
    }

    public Vec3 position() { return new Vec3(x, y, z); }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(xOld + (x - xOld) * partialTick, yOld + (y - yOld) * partialTick, zOld + (z - zOld) * partialTick);
    }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
        setOldPosAndRot();
    }

    /**
     * No collision here: the delta is added whole, with none of the host's ground, step or fall
     * handling.
     */
    public void move(MoverType type, Vec3 delta) { setPos(x + delta.x, y + delta.y, z + delta.z); }

    public float getXRot() { return xRot; }

    public float getYRot() { return yRot; }

    public void setXRot(float xRot) { this.xRot = xRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    /**
     * Ignores partialTick; the host blends from the previous yaw, and its getViewVector uses the
     * blended pitch too.
     */
    public float getViewYRot(float partialTick) { return yRot; }

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 delta) { this.deltaMovement = delta; }

    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }

    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
        hasImpulse = true;
    }

    public boolean onGround() { return onGround; }

    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public float getBbWidth() { return type.getWidth(); }

    public float getBbHeight() { return type.getHeight(); }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(new Vec3(x - half, y, z - half), new Vec3(x + half, y + getBbHeight(), z + half));
    }

    public AABB getBoundingBoxForCulling() { return getBoundingBox(); }

    /**
     * Fixed 64-block range; the host scales the range by bounding-box size and view scale.
     */
    public boolean shouldRenderAtSqrDistance(double distance) { return distance < 64.0 * 64.0; }

    public float getEyeHeight() { return getBbHeight() * 0.85F; }

    public double getEyeY() { return y + getEyeHeight(); }

    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }

    public Vec3 getEyePosition(float partialTick) { return getPosition(partialTick).add(0.0, getEyeHeight(), 0.0); }

    public Vec3 getLookAngle() { return getViewVector(1.0F); }

    public Vec3 getViewVector(float partialTick) { return calculateViewVector(xRot, getViewYRot(partialTick)); }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    /**
     * Angles stay unwrapped, so yaw spans (-270, 90]: dx = -1, dz = -1 gives -135 - 90 = -225,
     * where the host wraps to 135; the host also turns the head.
     */
    public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 d = target.subtract(anchor == EntityAnchorArgument.Anchor.EYES ? getEyePosition() : position());
        double horizontal = Math.sqrt(d.x * d.x + d.z * d.z);
        setXRot((float) -Math.toDegrees(Math.atan2(d.y, horizontal)));
        setYRot((float) Math.toDegrees(Math.atan2(d.z, d.x)) - 90.0F);
    }

    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.getX(), other.getY(), other.getZ()); }

    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean isAlive() { return !isRemoved(); }

    public boolean isRemoved() { return removalReason != null; }

    /**
     * Only the first reason sticks; the host also detaches riders and tells the level the entity
     * left.
     */
    public void remove(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
    }

    public void discard() { remove(RemovalReason.DISCARDED); }

    public void kill() { remove(RemovalReason.KILLED); }

    public boolean hurt(DamageSource source, float amount) { return false; }

    public boolean isInvulnerable() { return false; }

    public boolean isSpectator() { return false; }

    public boolean isInvisible() { return false; }

    public boolean isInvisibleTo(Player player) { return isInvisible(); }

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean shiftKeyDown) { this.shiftKeyDown = shiftKeyDown; }

    public boolean isSwimming() { return false; }

    /**
     * Fluid checks always answer false here; the host reads the state found by its fluid pass each
     * tick.
     */
    public boolean isInWater() { return false; }

    public boolean isInLava() { return false; }

    public boolean isInWaterOrRain() { return isInWater(); }

    public boolean isInWaterOrBubble() { return isInWater(); }

    public boolean isEyeInFluid(TagKey<Fluid> fluid) { return false; }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public Set<String> getTags() { return tags; }

    public boolean addTag(String tag) { return tags.add(tag); }

    public boolean removeTag(String tag) { return tags.remove(tag); }

    public Component getCustomName() { return customName; }

    public void setCustomName(Component name) { this.customName = name; }

    public boolean hasCustomName() { return customName != null; }

    public Component getName() { return customName != null ? customName : Component.translatable(type.getDescriptionId()); }

    public Component getDisplayName() { return getName(); }

    public String getScoreboardName() { return uuid.toString(); }

    public void sendSystemMessage(Component message) { }

    public int getRemainingFireTicks() { return remainingFireTicks; }

    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }

    public void igniteForSeconds(float seconds) {
        int ticks = (int) (seconds * 20.0F);
        if (!fireImmune() && remainingFireTicks < ticks) remainingFireTicks = ticks;
    }

    public void clearFire() { remainingFireTicks = 0; }

    public boolean isOnFire() { return remainingFireTicks > 0 && !fireImmune(); }

    public boolean fireImmune() { return type.fireImmune(); }

    public int getTicksFrozen() { return ticksFrozen; }

    public void setTicksFrozen(int ticks) { this.ticksFrozen = ticks; }

    public int getTicksRequiredToFreeze() { return 140; }

    /**
     * Always true here; the host refuses entity types tagged as freeze-immune.
     */
    public boolean canFreeze() { return true; }

    public void setAirSupply(int air) { this.airSupply = air; }

    public int getMaxAirSupply() { return 300; }

    public Entity getVehicle() { return null; }

    public boolean isPassenger() { return false; }

    public boolean isVehicle() { return false; }

    public LivingEntity getControllingPassenger() { return null; }

    public Iterable<Entity> getIndirectPassengers() { return List.of(); }

    public void stopRiding() { }

    public boolean isAlliedTo(Entity other) { return false; }

    public boolean isControlledByLocalInstance() { return false; }

    /**
     * Empty here; the host sets the entity alight and deals lightning damage.
     */
    public void thunderHit(ServerLevel level, LightningBolt lightning) { }

    @Override
    public String toString() {
        // The host also prints the level and rounds coordinates to two decimals.
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }

    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION
    }
}
