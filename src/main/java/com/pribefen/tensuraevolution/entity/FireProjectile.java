/*
 * A fire projectile whose server tick does its own block ray and entity sweep each tick and moves
 * itself. KIND 0 is a small bolt that hurts and ignites the first target, KIND 1 is a charge that
 * does not move here and lasts while FireSystem reports the owner charging it, and KIND 2, set by
 * launch, flies and hands off to FireSystem.detonate on a hit or on expiry. setup must run before
 * the first server tick, because a missing or dead owner, or a skill FireSystem does not report as
 * owned, discards it. Hits post ProjectileImpactEvent, so listeners can cancel or remove it;
 * clients only draw a trail.
 */
package com.pribefen.tensuraevolution.entity;

import com.pribefen.tensuraevolution.core.ElementalEffects;
import com.pribefen.tensuraevolution.core.FireRules;
import com.pribefen.tensuraevolution.core.FireSystem;
import com.pribefen.tensuraevolution.core.SocialCombat;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

public final class FireProjectile extends Projectile {
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.defineId(FireProjectile.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.defineId(FireProjectile.class, EntityDataSerializers.FLOAT);
    /**
     * Used for the ownership check, the damage source and detonation; not saved, which is moot
     * since loading discards.
     */
    private ManasSkillInstance skill;
    /**
     * Sets the core radius in setup and is passed to FireSystem.detonate.
     */
    private int chargedTicks;
    /**
     * Counts only while flying; charging kind 1 returns before this.
     */
    private int travelTicks;
    private float damage;
    public FireProjectile(EntityType<? extends FireProjectile> type, Level level) { super(type, level); }
    /**
     * The default radius 0.15 equals the kind 0 size.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { builder.define(KIND, 0); builder.define(RADIUS, 0.15f); }
    public int kind() { return entityData.get(KIND); }
    public float radius() { return entityData.get(RADIUS); }
    public void setup(LivingEntity owner, ManasSkillInstance skill, int kind, int chargedTicks, float damage) {
        setOwner(owner); this.skill = skill; this.chargedTicks = chargedTicks; this.damage = damage;
        // Kind 0 is fixed at 0.15; other kinds take FireRules.coreRadius(chargedTicks).
        entityData.set(KIND, kind); setRadius(kind == 0 ? .15f : (float) FireRules.coreRadius(chargedTicks));
    }
    public void setRadius(float radius) { entityData.set(RADIUS, radius); }
    /**
     * Switches to kind 2 and sets a speed of 3 blocks per tick; the radius is left as set earlier.
     */
    public void launch(int chargedTicks, Vec3 direction) { this.chargedTicks = chargedTicks; entityData.set(KIND, 2); setDeltaMovement(direction.normalize().scale(3.0)); }
    @Override public void tick() {
        super.tick();
        // Clients return here, so everything below runs only on the server.
        if (level().isClientSide) { ElementalEffects.trail(this, 0, kind(), radius()); return; }
        if (!(getOwner() instanceof LivingEntity owner) || !owner.isAlive() || owner.level() != level() || !FireSystem.owned(owner, skill)) { discard(); return; }
        // A charge never moves or times out; it ends when FireSystem no longer reports it as the
        // owner's charge.
        if (kind() == 1) { if (!FireSystem.isCharging(owner, this)) discard(); return; }
        travelTicks++;
        // At the launched speed of 3 this limit is about 480 blocks.
        if (travelTicks > 160) {
            // Expire after 160 ticks of travel without a hit.
            if (kind() == 2) detonate(); else { ElementalEffects.impact((ServerLevel) level(), position(), 0, 1.5); discard(); }
            return;
        }
        Vec3 from = position(), to = from.add(getDeltaMovement());
        // Stops instead of stepping into an unloaded chunk.
        if (!level().hasChunkAt(BlockPos.containing(to))) { discard(); return; }
        BlockHitResult blockHit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // Starting from the block hit distance means an entity wins only if it lies nearer than
        // the block.
        double bestDistance = from.distanceToSqr(blockHit.getLocation()); LivingEntity bestEntity = null; Vec3 bestPoint = null;
        // Pickup width follows the radius but is capped at 4, so radius 6 gives 4.
        float pickup = Math.min(radius(), 4.0F);
        for (LivingEntity target : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().expandTowards(getDeltaMovement()).inflate(pickup), t -> t != owner && t.isAlive() && !t.isSpectator() && !SocialCombat.protects(owner, t))) {
            // Each candidate's box, widened by pickup, is ray-clipped and the nearest entry point
            // is kept.
            Optional<Vec3> clip = target.getBoundingBox().inflate(pickup).clip(from, to);
            if (clip.isPresent() && from.distanceToSqr(clip.get()) < bestDistance) { bestDistance = from.distanceToSqr(clip.get()); bestEntity = target; bestPoint = clip.get(); }
        }
        if (bestEntity != null) {
            EntityHitResult result = new EntityHitResult(bestEntity, bestPoint);
            ProjectileImpactEvent event = new ProjectileImpactEvent(this, result);
            NeoForge.EVENT_BUS.post(event);
            // A listener may remove the projectile, in which case nothing more happens.
            if (isRemoved()) return;
            if (!event.isCanceled()) {
                // Moving to the hit point first centres the detonation or impact effect there.
                setPos(bestPoint);
                // Ignition for 4 seconds happens only when hurt succeeds and the target is not
                // fire immune.
                if (kind() == 2) detonate(); else { if (bestEntity.hurt(FireSystem.source(owner, skill, 0), damage) && !bestEntity.fireImmune()) bestEntity.igniteForSeconds(4); ElementalEffects.impact((ServerLevel) level(), position(), 0, 1.5); discard(); }
                return;
            }
        }
        // A cancelled entity hit falls through to the block check.
        if (blockHit.getType() != HitResult.Type.MISS) {
            ProjectileImpactEvent event = new ProjectileImpactEvent(this, blockHit);
            NeoForge.EVENT_BUS.post(event);
            if (isRemoved()) return;
            if (!event.isCanceled()) { setPos(blockHit.getLocation()); if (kind() == 2) detonate(); else { ElementalEffects.impact((ServerLevel) level(), position(), 0, 1.5); discard(); } return; }
        }
        // With no hit it advances by the full velocity; no gravity or drag is applied here.
        setPos(to);
    }
    /**
     * Detonation needs both owner and skill, but the projectile is discarded either way.
     */
    private void detonate() { if (getOwner() instanceof LivingEntity owner && skill != null) FireSystem.detonate(owner, skill, position(), chargedTicks); discard(); }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); tag.putBoolean("FireTransient", true); }
    /**
     * Loading discards it, so projectiles never persist across a reload.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); discard(); }
    /**
     * Always reports not burning, whatever its fire ticks are.
     */
    @Override public boolean isOnFire() { return false; }
    /**
     * The culling box grows with the radius, for example radius 5 widens it by 8.
     */
    @Override public AABB getBoundingBoxForCulling() { return getBoundingBox().inflate(radius() * 1.6D); }
}
