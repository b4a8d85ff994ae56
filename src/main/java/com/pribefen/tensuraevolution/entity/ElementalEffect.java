/*
 * A short-lived entity whose server side picks one of six modes through stream, impact, lightning,
 * conduction, embers or iceAge, writing element, mode, size, a direction vector and the owner id
 * into synched data so clients can read them. Each setup call also sets a game-time deadline, and
 * the server tick discards the entity once that passes or once a remembered owner dies or changes
 * level. In this class only mode 0 spawns particles, on the client, following the owner's current
 * aim when the owner can be resolved. Culling bounds and render distance are widened per mode, and
 * a loaded copy discards itself.
 */
package com.pribefen.tensuraevolution.entity;

import com.pribefen.tensuraevolution.core.ElementalStream;
import com.pribefen.tensuraevolution.core.FlameAnimation;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class ElementalEffect extends Entity {
    /**
     * Integer codes read back by element() and mode(); the tick maps element 0, 1 and 4 to flame,
     * splash and electric-spark particles and any other value to cloud.
     */
    private static final EntityDataAccessor<Integer> ELEMENT = SynchedEntityData.defineId(ElementalEffect.class, EntityDataSerializers.INT), MODE = SynchedEntityData.defineId(ElementalEffect.class, EntityDataSerializers.INT);
    /**
     * Offset from start to end for the beam modes; conduction instead stores the owner's width in
     * its x component.
     */
    private static final EntityDataAccessor<Vector3f> DELTA = SynchedEntityData.defineId(ElementalEffect.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Float> SIZE = SynchedEntityData.defineId(ElementalEffect.class, EntityDataSerializers.FLOAT);
    /**
     * Defaults to -1, so owner() resolves nothing until stream or conduction stores a real id.
     */
    private static final EntityDataAccessor<Integer> OWNER = SynchedEntityData.defineId(ElementalEffect.class, EntityDataSerializers.INT);
    /**
     * Not saved, which does not matter because loading discards the entity.
     */
    private long until;
    /**
     * Cached reference; on clients it starts null and is filled by owner() from the synched OWNER
     * id.
     */
    private LivingEntity owner;
    public ElementalEffect(EntityType<?> type, Level level) {
        super(type, level);
        noPhysics = true;
    }
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(ELEMENT, 0);
        b.define(MODE, 0);
        b.define(DELTA, new Vector3f());
        b.define(SIZE, 1F);
        b.define(OWNER, -1);
    }

    public void stream(LivingEntity entity, Vec3 start, Vec3 end, int element) {
        owner = entity;
        setPos(start);
        entityData.set(OWNER, entity.getId());
        entityData.set(ELEMENT, element);
        entityData.set(MODE, 0);
        Vec3 d = end.subtract(start);
        entityData.set(DELTA, new Vector3f((float) d.x, (float) d.y, (float) d.z));
        // The tick discards once game time exceeds this, so a call at time 100 ends the effect on
        // the first tick at time 108.
        until = level().getGameTime() + 7;
    }

    public void impact(Vec3 center, int element, double radius) {
        setPos(center);
        entityData.set(ELEMENT, element);
        entityData.set(MODE, 1);
        // Radius is clamped to 1..96, so 0.5 becomes 1 and 200 becomes 96.
        entityData.set(SIZE, (float) Math.min(96, Math.max(1, radius)));
        until = level().getGameTime() + 24;
    }

    public void lightning(Vec3 start, Vec3 end) {
        setPos(start);
        // Element 4 is the code the tick maps to electric sparks.
        entityData.set(ELEMENT, 4);
        entityData.set(MODE, 2);
        Vec3 d = end.subtract(start);
        entityData.set(DELTA, new Vector3f((float) d.x, (float) d.y, (float) d.z));
        until = level().getGameTime() + 6;
    }

    public void conduction(LivingEntity entity) {
        owner = entity;
        setPos(entity.position());
        entityData.set(OWNER, entity.getId());
        entityData.set(ELEMENT, 4);
        entityData.set(MODE, 3);
        // Owner height goes into SIZE and width into DELTA.x, since this mode has no second point.
        entityData.set(SIZE, entity.getBbHeight());
        entityData.set(DELTA, new Vector3f(entity.getBbWidth(), 0, 0));
        until = level().getGameTime() + 8;
    }

    /**
     * ELEMENT is left unchanged, so it keeps its default of 0 unless set earlier.
     */
    public void embers(Vec3 point, float height) {
        setPos(point);
        entityData.set(MODE, 4);
        entityData.set(SIZE, height);
        until = level().getGameTime() + 12;
    }

    public void iceAge(Vec3 point, double radius) {
        setPos(point);
        entityData.set(ELEMENT, 1);
        entityData.set(MODE, 5);
        // Radius is clamped to 1..320.
        entityData.set(SIZE, (float) Math.max(1, Math.min(320, radius)));
        until = level().getGameTime() + 80;
    }

    public int element() { return entityData.get(ELEMENT); }
    public int mode() { return entityData.get(MODE); }
    public float size() { return entityData.get(SIZE); }
    public Vec3 delta() {
        Vector3f p = entityData.get(DELTA);
        return new Vec3(p.x, p.y, p.z);
    }
    public LivingEntity owner() {
        // The cache is reused only while that entity is live, in this level and still matches
        // OWNER; otherwise a lookup by id replaces it, giving null for -1 or a non-living entity.
        if (owner != null && !owner.isRemoved() && owner.level() == level() && owner.getId() == entityData.get(OWNER)) return owner;
        Entity candidate = level().getEntity(entityData.get(OWNER));
        owner = candidate instanceof LivingEntity living ? living : null;
        return owner;
    }

    @Override
    public void tick() {
        super.tick();
        // Only mode 0 spawns particles here, on clients, on every second tick.
        if (level().isClientSide && mode() == 0 && tickCount % 2 == 0) {
            LivingEntity owner = owner();
            // With a resolved owner the beam is re-sampled from the owner each tick; without one
            // it falls back to this entity's position and stored delta.
            var frame = owner == null ? new ElementalStream.Frame(position(), delta()) : ElementalStream.sample(owner, 1f);
            Vec3 delta = frame.delta();
            SimpleParticleType kind = element() == 0 ? ParticleTypes.FLAME : element() == 1 ? ParticleTypes.SPLASH : element() == 4 ? ParticleTypes.ELECTRIC_SPARK : ParticleTypes.CLOUD;
            // Only flame uses animated tongues; other elements get an empty list and use evenly
            // spaced points along the delta.
            var tongues = element() == 0 ? FlameAnimation.sample(delta, tickCount) : List.<FlameAnimation.Tongue>of();
            for (int i = 0; i < 6; i++) {
                // Six fractions along the beam, shifted by (tickCount % 7) / 7; at tickCount 10
                // the shift is 3/7, so i = 0 gives about 0.071 and i = 5 about 0.905.
                double t = (i + (tickCount % 7) / 7.0) / 6.0;
                // The index i*11 + tickCount*3, wrapped by floorMod, spreads picks across the
                // tongues and shifts them each tick.
                Vec3 p = frame.origin().add(tongues.isEmpty() ? delta.scale(t) : tongues.get(Math.floorMod(i * 11 + tickCount * 3, tongues.size())).center());
                // Particles drift along the beam, slower for flame, which also gains a small
                // upward push growing with i.
                Vec3 v = delta.normalize().scale(element() == 0 ? 0.16 : 0.25);
                if (element() == 0) v = v.add(0, 0.02 + i * 0.003, 0);
                level().addParticle(kind, p.x, p.y, p.z, v.x, v.y, v.z);
                // Because the loop runs only on even ticks, this adds one smoke puff at the far
                // point every six ticks.
                if (element() == 0 && i == 5 && tickCount % 6 == 0) level().addParticle(ParticleTypes.SMOKE, p.x, p.y, p.z, 0, 0.035, 0);
            }
        }
        // Server-side expiry; effects without a stored owner, such as impact or iceAge, end only
        // by the deadline.
        if (!level().isClientSide && (level().getGameTime() > until || owner != null && (!owner.isAlive() || owner.level() != level()))) discard();
    }
    /**
     * Effects never survive a reload, so nothing is written on save.
     */
    @Override protected void readAdditionalSaveData(CompoundTag t) { discard(); }
    @Override protected void addAdditionalSaveData(CompoundTag t) { }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Conduction culls around the owner's box plus one block.
        if (mode() == 3 && owner() != null) return owner().getBoundingBox().inflate(1);
        if (mode() == 2) return new AABB(position(), position().add(delta())).inflate(3);
        if (mode() == 0) {
            LivingEntity owner = owner();
            // With an owner the endpoint comes from the owner's aim rather than DELTA, so a
            // 51-block margin around the owner is used.
            return owner == null ? new AABB(position(), position().add(delta())).inflate(3) : owner.getBoundingBox().inflate(51);
        }
        // Other modes scale the margin with size, for example size 10 inflates by 11.
        return getBoundingBox().inflate(size() * 1.1);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Beam modes compare the squared distance with 256 squared, so they render out to 256
        // blocks.
        return mode() == 0 || mode() == 2 ? distance < 256 * 256 : super.shouldRenderAtSqrDistance(distance);
    }
}
