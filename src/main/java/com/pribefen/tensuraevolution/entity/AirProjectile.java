/*
 * Runs an air-magic projectile on the server one velocity step per tick, and chooses its behaviour
 * from a synced kind number. It is discarded as soon as its owner dies, leaves the level, or the
 * skill is unset. Kinds 0 and 1 are wide slashes that cut soft blocks and strike each target once.
 * Kind 2 lasts while AirSystem reports the owner charging, kind 3 is a single-ray bolt, kind 4
 * rises, circles a vortex centre and falls, and kind 5 is a still storm living stormLife ticks.
 * The client only draws trails or the storm funnel.
 */
package com.pribefen.tensuraevolution.entity;

import com.pribefen.tensuraevolution.core.AirConfig;
import com.pribefen.tensuraevolution.core.AirRules;
import com.pribefen.tensuraevolution.core.AirSystem;
import com.pribefen.tensuraevolution.core.ElementalEffects;
import com.pribefen.tensuraevolution.core.SocialCombat;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class AirProjectile extends Projectile implements GeoEntity {
    private AnimatableInstanceCache animationCache;

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { if (animationCache == null) animationCache = GeckoLibUtil.createInstanceCache(this); return animationCache; }

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}

    /**
     * Kind, radius and block state are synced so the client, which runs no server logic, can
     * choose its trail, storm size and culling box.
     */
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.defineId(AirProjectile.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.defineId(AirProjectile.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<BlockState> BLOCK = SynchedEntityData.defineId(AirProjectile.class, EntityDataSerializers.BLOCK_STATE);
    private ManasSkillInstance skill;
    private float damage;
    /**
     * Centre that kind 4 circles between ticks 8 and 80; while null the projectile simply falls
     * after its rise.
     */
    private Vec3 vortex;
    /**
     * UUIDs of entities a slash has already damaged, so a blade overlapping a target for several
     * ticks hurts it once.
     */
    private final Set<UUID> hit = new HashSet<>();

    /**
     * Kind 5 is discarded once tickCount passes this, so it must be set when the storm is spawned.
     */
    private int stormLife;

    public void stormLife(int ticks) {
        this.stormLife = ticks;
    }
    public AirProjectile(EntityType<? extends AirProjectile> type, Level level) { super(type, level); }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) { b.define(KIND, 0); b.define(RADIUS, 0.35F); b.define(BLOCK, Blocks.DIRT.defaultBlockState()); }
    public int kind() { return entityData.get(KIND); }
    public float radius() { return entityData.get(RADIUS); }
    public BlockState block() { return entityData.get(BLOCK); }
    public void setBlock(BlockState state) { entityData.set(BLOCK, state); }
    public void setRadius(float r) { entityData.set(RADIUS, r); }
    public void swirl(Vec3 center) { vortex = center; }

    /**
     * Must run before the first server tick, because an unset owner or skill makes tick discard
     * the projectile; the amount is scaled by AirConfig.DAMAGE_SCALE only when a hit lands.
     */
    public void setup(LivingEntity owner, ManasSkillInstance skill, int kind, float amount) {
        setOwner(owner); this.skill = skill; this.damage = amount; entityData.set(KIND, kind);
    }

    @Override public void tick() {
        super.tick();
        if (level().isClientSide) {
            if (kind() < 4) ElementalEffects.trail(this, 2, kind(), radius());
            // Six particles sit on arms 60 degrees apart that turn 0.2 radians per tick, and h
            // runs from 0 to under 1. As h rises, the ring widens from 13% to all of the radius
            // and climbs to 2.1 times the radius, capped at 112. For radius 10 and h near 1, the
            // ring is about 9.9 wide at a height of about 20.7.
            if (kind() == 5 && tickCount % 2 == 0) for (int n=0;n<6;n++) { double h=(n+tickCount%11/11.0)/6, a=tickCount*.2+n*Math.PI/3, r=radius()*(.13+.87*Math.pow(h,.7)), y=Math.min(112,radius()*2.1)*h; level().addParticle(ParticleTypes.CLOUD,getX()+Math.cos(a)*r,getY()+y,getZ()+Math.sin(a)*r,-Math.sin(a)*.25,.15,Math.cos(a)*.25); }
            return;
        }
        // Skill is not saved, so a missing skill, or a dead, absent or relocated owner, ends the
        // projectile before it acts.
        if (!(getOwner() instanceof LivingEntity owner) || !owner.isAlive() || owner.level() != level() || skill == null) { discard(); return; }
        if (kind()==5) { if (tickCount>stormLife) discard(); return; }
        if (kind()==2) { if (!AirSystem.isCharging(owner,this)) discard(); return; }
        // Kind 4 may live 140 ticks for its rise, orbit and fall; the other moving kinds end after
        // 40.
        if (tickCount > (kind()==4 ? 140 : 40)) { discard(); return; }
        // Kind 4 climbs 0.3 per tick for eight ticks, 2.4 blocks in all. Until tick 80 it moves
        // 0.35 toward the vortex, 0.5 sideways and 0.08 up, which spirals it around the centre.
        // After that, or with no vortex, it gains 0.035 downward speed each tick.
        if (kind()==4) { if (tickCount<8) setDeltaMovement(0,.30,0); else if (tickCount<80&&vortex!=null) { Vec3 to=vortex.subtract(position()), h=new Vec3(to.x,0,to.z).normalize(), sp=new Vec3(-h.z,0,h.x); setDeltaMovement(to.normalize().scale(.35).add(sp.scale(.5)).add(0,.08,0)); } else setDeltaMovement(getDeltaMovement().add(0,-.035,0)); }
        Vec3 from = position(), to = from.add(getDeltaMovement());
        if (!level().hasChunkAt(BlockPos.containing(to))) { discard(); return; }
        boolean stop = false;
        // Kind 0 spreads five rays along the horizontal right vector and kind 1 along up, at
        // offsets of -1.5 to 1.5. For a slash moving along +z, right is (-1,0,0), so target boxes
        // grow 1.75 in x and 0.15 elsewhere. Other kinds cast one ray that stops on any block and,
        // from tick 80, which only kind 4 reaches, end on the first entity crossed, using damage
        // source 2.
        if (kind() < 2) {
            // When forward is near vertical its horizontal perpendicular collapses, so the x axis
            // stands in before up is taken as the cross product.
            Vec3 forward = getDeltaMovement().normalize(), right = new Vec3(-forward.z,0,forward.x).normalize(); if (right.lengthSqr()<.01) right=new Vec3(1,0,0); Vec3 up=forward.cross(right).normalize(), axis=kind()==0?right:up;
            // Five parallel rays across the blade plane; soft blocks in the path are cut, anything else stops the projectile.
            for (int i=-2;i<=2;i++) { Vec3 shift=axis.scale(i*.75), ray=from.add(shift), end=to.add(shift); for(int cuts=0;cuts<6;cuts++){ BlockHitResult block=level().clip(new ClipContext(ray,end,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,this)); if(block.getType()==HitResult.Type.MISS)break; if(!cut(owner,block.getBlockPos())){stop=true;break;} ray=block.getLocation().add(forward.scale(.01)); if(ray.subtract(from.add(shift)).lengthSqr()>=getDeltaMovement().lengthSqr())break; if(cuts==5)stop=true; } }
            // Target boxes are stretched along the blade plane so the wide slash can hit them; each target is hit once.
            for (LivingEntity target:level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().expandTowards(getDeltaMovement()).inflate(2), t->t!=owner&&t.isAlive()&&!t.isSpectator()&&!SocialCombat.protects(owner,t)&&!hit.contains(t.getUUID()))) { AABB box=target.getBoundingBox().inflate(kind()==0?Math.abs(right.x)*1.6+.15:Math.abs(up.x)*1.6+.15,kind()==0?.15:Math.abs(up.y)*1.6+.15,kind()==0?Math.abs(right.z)*1.6+.15:Math.abs(up.z)*1.6+.15); Optional<Vec3> edge=box.clip(from,to); if(edge.isEmpty())continue; BlockHitResult wall=level().clip(new ClipContext(from,edge.get(),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,this)); if(wall.getType()==HitResult.Type.MISS){ProjectileImpactEvent event=new ProjectileImpactEvent(this,new EntityHitResult(target,edge.get()));NeoForge.EVENT_BUS.post(event);if(isRemoved())return;if(!event.isCanceled()){hit.add(target.getUUID());target.hurt(AirSystem.source(owner,skill,0),(float)(damage*AirConfig.DAMAGE_SCALE.get()));}} }
        } else { BlockHitResult block=level().clip(new ClipContext(from,to,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,this)); if(block.getType()!=HitResult.Type.MISS)stop=true; if(tickCount>=80)for(LivingEntity target:level().getEntitiesOfClass(LivingEntity.class,getBoundingBox().expandTowards(getDeltaMovement()).inflate(.4),t->t!=owner&&t.isAlive()&&!t.isSpectator()&&!SocialCombat.protects(owner,t))){ if(target.getBoundingBox().inflate(.4).clip(from,to).isEmpty())continue; ProjectileImpactEvent event=new ProjectileImpactEvent(this,new EntityHitResult(target));NeoForge.EVENT_BUS.post(event);if(isRemoved())return;if(!event.isCanceled()){target.hurt(AirSystem.source(owner,skill,2),(float)(damage*AirConfig.DAMAGE_SCALE.get()));discard();return;}} }
        // A block that can't be cut, a sixth cut still short of the step, or any block on the
        // single ray ends the projectile without moving it.
        if (stop) { discard(); return; }
        setPos(to);
    }

    /**
     * Returns true when the ray may pass on, either because the spot is air or because the block
     * was broken for the owner.
     */
    private boolean cut(LivingEntity owner, BlockPos pos) {
        ServerLevel level=(ServerLevel)level();
        // Unloaded chunks and positions outside the world border are never cut.
        if(!level.hasChunkAt(pos)||!level.getWorldBorder().isWithinBounds(pos))return false;
        BlockState state=level.getBlockState(pos);
        if(state.isAir()) return true;
        // Block entities and blocks whose destroy speed AirRules.softBlock rejects are never cut.
        if(state.hasBlockEntity()||!AirRules.softBlock(state.getDestroySpeed(level,pos)))return false;
        if(owner instanceof Mob&&!level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING))return false;
        // Players need build permission and an uncancelled break event.
        if(owner instanceof Player p&&(!p.mayBuild()||!level.mayInteract(p,pos)||NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level,pos,state,p)).isCanceled()))return false;
        // A dummy explosion lets protection handlers veto the break through the explosion events.
        Explosion blast=new Explosion(level,owner,getX(),getY(),getZ(),1,false,Explosion.BlockInteraction.KEEP);
        if(NeoForge.EVENT_BUS.post(new ExplosionEvent.Start(level,blast)).isCanceled())return false;
        // Detonate handlers may remove the position from the blow list.
        blast.getToBlow().add(pos); NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level,blast,new ArrayList<>()));
        // Breaks only if still listed and unchanged since it was read; destroyBlock drops items
        // and credits the owner.
        return blast.getToBlow().contains(pos)&&level.getBlockState(pos)==state&&level.destroyBlock(pos,true,owner);
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); tag.putBoolean("AirTransient", true); }
    /**
     * Any loaded copy is discarded at once, since skill and damage are not written.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); discard(); }
    /**
     * The storm culls on 2.2 times its radius to cover its tall funnel, the charging kind on its
     * radius, and the rest on two blocks.
     */
    public AABB getBoundingBoxForCulling() { return getBoundingBox().inflate(kind()==5?radius()*2.2:kind()==2?radius():2); }
}
