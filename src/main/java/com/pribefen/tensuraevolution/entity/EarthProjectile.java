/*
 * Flies an earth-magic projectile one velocity step per server tick, stopping at whichever comes
 * first on that step: a block or an entity box inflated by its radius. Kind 1 waits while
 * EarthSystem reports the owner charging, and launch turns it into kind 2, which passes its charge
 * time to EarthSystem.detonate on impact. Kinds 0 and 3 hurt a struck entity directly, and kind 0
 * also applies BoulderImpact. The projectile ends with an absent, dead or unowning owner, after
 * 160 travel ticks, or on reload.
 */
package com.pribefen.tensuraevolution.entity;

import com.pribefen.tensuraevolution.core.BoulderImpact;
import com.pribefen.tensuraevolution.core.EarthRules;
import com.pribefen.tensuraevolution.core.EarthSystem;
import com.pribefen.tensuraevolution.core.ElementalEffects;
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

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class EarthProjectile extends Projectile implements GeoEntity {
    private AnimatableInstanceCache animationCache;

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { if (animationCache == null) animationCache = GeckoLibUtil.createInstanceCache(this); return animationCache; }

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}

    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.defineId(EarthProjectile.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.defineId(EarthProjectile.class, EntityDataSerializers.FLOAT);
    private ManasSkillInstance skill;
    /**
     * chargedTicks sets the core radius and is handed to detonation; travelTicks counts only free
     * flight, because charging ticks return before it grows.
     */
    private int chargedTicks, travelTicks;
    private float damage;

    public EarthProjectile(EntityType<? extends EarthProjectile> type, Level level) { super(type, level); }
    @Override protected void defineSynchedData(SynchedEntityData.Builder b) { b.define(KIND, 0); b.define(RADIUS, .15F); }
    public int kind() { return entityData.get(KIND); }
    public float radius() { return entityData.get(RADIUS); }

    public void setup(LivingEntity owner, ManasSkillInstance skill, int kind, int ticks, float damage) {
        setOwner(owner); this.skill = skill; this.chargedTicks = ticks; this.damage = damage;
        // Kind 0 gets radius 0.5 and kind 3 gets 0.35; every other kind takes
        // EarthRules.coreRadius of the charge ticks.
        entityData.set(KIND, kind); setRadius(kind==0?.5F:(kind==3?.35F:(float)EarthRules.coreRadius(ticks)));
    }

    public void setRadius(float radius) { entityData.set(RADIUS, radius); }

    public void launch(int ticks, Vec3 direction) {
        // Sets kind 2 and a speed of 2.5 blocks per tick along the direction, keeping the radius
        // chosen while charging.
        chargedTicks=ticks; entityData.set(KIND,2); setDeltaMovement(direction.normalize().scale(2.5));
    }

    /**
     * Always reports not burning, whatever fire the entity touches.
     */
    public boolean isOnFire() { return false; }

    @Override public void tick() {
        super.tick();
        if (level().isClientSide) { ElementalEffects.trail(this, 3, kind(),radius()); return; }
        // EarthSystem.owned must still tie this projectile to the skill, or it ends.
        if (!(getOwner() instanceof LivingEntity owner) || !owner.isAlive() || owner.level()!=level() || !EarthSystem.owned(owner,skill)) { discard(); return; }
        if (kind()==1) { if(!EarthSystem.isCharging(owner,this))discard(); return; }
        if (++travelTicks>160) { discard(); return; }
        Vec3 from=position(), to=from.add(getDeltaMovement());
        if(!level().hasChunkAt(BlockPos.containing(to))){discard();return;}
        BlockHitResult block=level().clip(new ClipContext(from,to,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,this));
        // On a miss the clip result lies at the step end, so blockDistance starts as the full step
        // and any entity entered within the step can beat it.
        double blockDistance=from.distanceToSqr(block.getLocation()); LivingEntity hit=null; Vec3 hitPos=null;
        // Boxes are inflated by the radius capped at 12, and the nearest entry point wins; with
        // radius 0.5, a path passing half a block from a box hits it.
        for (LivingEntity target:level().getEntitiesOfClass(LivingEntity.class,getBoundingBox().expandTowards(getDeltaMovement()).inflate(Math.min(radius(),12)), t->t!=owner&&t.isAlive()&&!t.isSpectator()&&!SocialCombat.protects(owner,t))) {
            Optional<Vec3> edge=target.getBoundingBox().inflate(Math.min(radius(),12)).clip(from,to);
            if(edge.isPresent()&&from.distanceToSqr(edge.get())<blockDistance){blockDistance=from.distanceToSqr(edge.get());hit=target;hitPos=edge.get();}
        }
        // A cancelled entity hit falls through to the block test. Kind 2 detonates without direct
        // damage, while other kinds deal unscaled damage with source 1 for kind 3 and 0 otherwise.
        if(hit!=null){EntityHitResult actual=new EntityHitResult(hit,hitPos);ProjectileImpactEvent event=new ProjectileImpactEvent(this,actual);NeoForge.EVENT_BUS.post(event);if(isRemoved())return;if(!event.isCanceled()){setPos(hitPos);if(kind()==2)detonate();else{hit.hurt(EarthSystem.source(owner,skill,kind()==3?1:0),damage);ElementalEffects.impact((ServerLevel)level(),position(),3,1.5);if(kind()==0)BoulderImpact.apply((ServerLevel)level(),owner,position(),getDeltaMovement());discard();}return;}}
        // A cancelled block hit lets the projectile move on through the block this tick.
        if(block.getType()!=HitResult.Type.MISS){ProjectileImpactEvent event=new ProjectileImpactEvent(this,block);NeoForge.EVENT_BUS.post(event);if(isRemoved())return;if(!event.isCanceled()){setPos(block.getLocation());if(kind()==2)detonate();else{ElementalEffects.impact((ServerLevel)level(),position(),3,1.5);if(kind()==0)BoulderImpact.apply((ServerLevel)level(),owner,position(),getDeltaMovement());discard();}return;}}
        setPos(to);
    }

    private void detonate() {
        // Without a living owner or a skill nothing detonates, but the projectile is still
        // discarded.
        if (getOwner() instanceof LivingEntity owner && skill!=null) EarthSystem.detonate(owner,skill,position(),chargedTicks);
        discard();
    }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); tag.putBoolean("EarthTransient", true); }
    /**
     * Loaded copies are discarded at once, since skill, damage and charge are not saved.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); discard(); }
    /**
     * The culling box grows with the core, 1.6 times its radius.
     */
    public AABB getBoundingBoxForCulling() { return getBoundingBox().inflate(radius()*1.6); }
}
