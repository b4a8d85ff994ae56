/*
 * Builds the aiming line for a living entity. sample reads the eye position and view vector at a
 * partial tick, and trace moves the start to a hand point and casts a straight ray of STREAM_RANGE
 * against block colliders, ignoring fluids. Frame holds that start point plus the offset to where
 * the ray stopped.
 */
package com.pribefen.tensuraevolution.core;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/** Linha de mira reutilizada por todos os modos. */
public final class ElementalStream {
    private ElementalStream() {}

    public record Frame(Vec3 origin, Vec3 delta) {
        public Vec3 tip() { return origin.add(delta); }
    }

    public static Vec3 hand(Vec3 eye, Vec3 look) {
        // Rotates the look direction a quarter turn about the vertical axis to get a sideways
        // vector, so a straight-up or straight-down look has no horizontal part to offset along.
        Vec3 right = new Vec3(-look.z, 0, look.x).normalize();
        return eye.add(look.scale(0.65)).add(right.scale(0.30)).add(0, -0.35, 0);
    }

    public static Frame sample(LivingEntity owner, float partial) {
        return trace(owner.level(), owner, owner.getEyePosition(partial), owner.getViewVector(partial));
    }

    public static Frame trace(BlockGetter collision, LivingEntity owner, Vec3 eye, Vec3 look) {
        Vec3 direction = look.normalize();
        Vec3 origin = hand(eye, direction);
        Vec3 finalPoint = origin.add(direction.scale(ElementalEffects.STREAM_RANGE));
        CollisionContext context = owner == null ? CollisionContext.empty() : CollisionContext.of(owner);
        BlockHitResult hit = collision.clip(new ClipContext(origin, finalPoint,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, context));
        // The clip location is the first block collider hit, or finalPoint if nothing blocks the
        // ray, so tip() returns that point.
        return new Frame(origin, hit.getLocation().subtract(origin));
    }
}
