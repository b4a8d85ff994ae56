/*
 * Water projectile entity that moves itself on the server each tick. Each step sweeps from its
 * position to position plus velocity, finds the nearest block or living target, and settles that
 * hit through a ProjectileImpactEvent. The synced kind picks the behavior: kind 1 holds still
 * while its owner charges, kind 2 detonates through WaterSystem, and kinds 0 and 3 deal direct
 * damage. setup supplies the owner, skill, charge ticks, damage and radius that tick relies on.
 * Clients only draw the trail.
 */
package com.pribefen.tensuraevolution.entity;

import com.pribefen.tensuraevolution.core.ElementalEffects;
import com.pribefen.tensuraevolution.core.ElementalInteractions;
import com.pribefen.tensuraevolution.core.FireRules;
import com.pribefen.tensuraevolution.core.SocialCombat;
import com.pribefen.tensuraevolution.core.WaterSystem;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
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

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class WaterProjectile extends Projectile implements GeoEntity {
    /**
     * The culling box grows with the synced radius: four times it for kind 3, 1.6 times it
     * otherwise. For example, radius 0.4 with kind 3 inflates the box by 1.6 on each side.
     */
    @Override public AABB getBoundingBoxForCulling() { return getBoundingBox().inflate(radius() * (kind() == 3 ? 4.0 : 1.6)); }
    @Override public boolean isOnFire() { return false; }

    private AnimatableInstanceCache animationCache;

    /**
     * The cache is created lazily on first request and reused after that.
     */
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { if (animationCache == null) animationCache = GeckoLibUtil.createInstanceCache(this); return animationCache; }

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}

    /**
     * Kind and radius are synced so that the client-side trail and the culling box see the
     * server's values.
     */
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.defineId(WaterProjectile.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.defineId(WaterProjectile.class, EntityDataSerializers.FLOAT);
    /**
     * None of these fields is saved, and readAdditionalSaveData discards a reloaded projectile, so
     * they only live for one session.
     */
    private ManasSkillInstance skill; private int chargedTicks, travelTicks; private float damage;

    public WaterProjectile(EntityType<? extends WaterProjectile> type, Level level) { super(type, level); }
    @Override protected void defineSynchedData(SynchedEntityData.Builder b) { b.define(KIND, 0); b.define(RADIUS, 0.15f); }
    public int kind() { return entityData.get(KIND); }
    public float radius() { return entityData.get(RADIUS); }

    public void setup(LivingEntity owner, ManasSkillInstance skill, int kind, int ticks, float damage) {
        setOwner(owner); this.skill = skill; this.chargedTicks = ticks; this.damage = damage;
        entityData.set(KIND, kind);
        // The radius is 0.15 for kind 0 and 0.4 for kind 3; any other kind takes
        // FireRules.coreRadius of the charge ticks.
        setRadius(kind == 0 ? 0.15f : kind == 3 ? 0.4f : (float) FireRules.coreRadius(ticks));
    }

    public void setRadius(float radius) { entityData.set(RADIUS, radius); }

    /**
     * Launching switches the projectile to kind 2 and sets its speed to 3 blocks per tick along
     * dir.
     */
    public void launch(int ticks, Vec3 dir) { chargedTicks = ticks; entityData.set(KIND, 2); setDeltaMovement(dir.normalize().scale(3.0)); }

    @Override public void tick() {
        super.tick();
        if (level().isClientSide) { ElementalEffects.trail(this, 1, kind(), radius()); return; }
        // The projectile vanishes once its owner is gone, dead, in another level, or no longer
        // passes WaterSystem.owned for this skill.
        if (!(getOwner() instanceof LivingEntity owner) || !owner.isAlive() || owner.level() != level() || !WaterSystem.owned(owner, skill)) { discard(); return; }
        // A kind 1 projectile never moves or ages; it persists only while WaterSystem.isCharging
        // still reports it for the owner.
        if (kind() == 1) {
            if (!WaterSystem.isCharging(owner, this)) discard();
            return;
        }
        // After 160 ticks of travel a kind 2 projectile detonates, and the other kinds play the
        // impact effect and vanish.
        if (++travelTicks > 160) { if (kind() == 2) detonate(); else { ElementalEffects.impact((ServerLevel) level(), position(), 1, kind() == 3 ? 1.0 : 1.5); discard(); } return; }
        Vec3 from = position(), to = from.add(getDeltaMovement());
        // A step whose end point lies in an unloaded chunk removes the projectile instead of
        // moving it there.
        if (!level().hasChunkAt(BlockPos.containing(to))) { discard(); return; }

        // The block ray uses collision shapes and ignores fluids.
        BlockHitResult blockHit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        double blockDistance = from.distanceToSqr(blockHit.getLocation());
        LivingEntity hitEntity = null; Vec3 hitLocation = null;
        // Candidates come from the box swept along this tick's motion, inflated by the radius
        // capped at 4. The owner, dead entities, spectators and anyone SocialCombat.protects are
        // excluded.
        for (LivingEntity target : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().expandTowards(getDeltaMovement()).inflate(Math.min(radius(), 4)), t -> t != owner && t.isAlive() && !t.isSpectator() && !SocialCombat.protects(owner, t))) {
            Optional<Vec3> clip = target.getBoundingBox().inflate(Math.min(radius(), 4)).clip(from, to);
            // blockDistance holds squared distances, so the closest crossing wins. For example, a
            // block hit at 2 blocks (4) loses to an entity box crossed at 1.5 blocks (2.25).
            if (clip.isPresent() && from.distanceToSqr(clip.get()) < blockDistance) { blockDistance = from.distanceToSqr(clip.get()); hitEntity = target; hitLocation = clip.get(); }
        }

        if (hitEntity != null) {
            EntityHitResult hit = new EntityHitResult(hitEntity, hitLocation);
            ProjectileImpactEvent impactEvent = new ProjectileImpactEvent(this, hit);
            NeoForge.EVENT_BUS.post(impactEvent);
            // An event listener may have removed the projectile, so nothing more may run on it.
            if (isRemoved()) return;
            // If the event is cancelled, execution falls through to the block check and the step
            // continues. Otherwise the damage source type is 3 for kind 3 and 0 for other kinds;
            // kind 0 puts out the target's fire, and kind 3 adds 40 ticks of slowness, only if the
            // hit did damage.
            if (!impactEvent.isCanceled()) { setPos(hitLocation); if (kind() == 2) detonate(); else { boolean hurt = hitEntity.hurt(WaterSystem.source(owner, skill, kind() == 3 ? 3 : 0), damage); if (kind() == 0) hitEntity.clearFire(); else if (hurt && kind() == 3) hitEntity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0), owner); ElementalEffects.impact((ServerLevel) level(), position(), 1, kind() == 3 ? 1.0 : 1.5); discard(); } return; }
        }
        if (blockHit.getType() != HitResult.Type.MISS) {
            ProjectileImpactEvent impactEvent = new ProjectileImpactEvent(this, blockHit);
            NeoForge.EVENT_BUS.post(impactEvent);
            if (isRemoved()) return;
            // Only kind 0 runs the block interactions along the segment before the impact effect.
            if (!impactEvent.isCanceled()) { setPos(blockHit.getLocation()); if (kind() == 2) detonate(); else { if (kind() == 0) ElementalInteractions.blocks(owner, from, blockHit.getLocation(), 1); ElementalEffects.impact((ServerLevel) level(), position(), 1, kind() == 3 ? 1.0 : 1.5); discard(); } return; }
        }
        // With no accepted hit, the projectile advances the full step.
        setPos(to);
    }

    /**
     * The detonation only happens with a living owner and a skill, but the projectile is discarded
     * in every case.
     */
    private void detonate() { if (getOwner() instanceof LivingEntity owner && skill != null) WaterSystem.detonate(owner, skill, position(), chargedTicks); discard(); }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); tag.putBoolean("WaterTransient", true); }
    /**
     * A projectile loaded from save data is discarded at once, so none survives a reload.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); discard(); }
}
