/*
 * Handles custom movement in water for WaterPassive holders, both gliding on the surface and
 * jetting while submerged. travel returns false when it does not apply, leaving normal movement in
 * place. Otherwise it builds a target velocity from the rotations, input and doubled land speed,
 * blends it with the current motion, moves the entity, stores a damped velocity for the next tick,
 * and spawns trail particles on the client.
 */
package com.pribefen.tensuraevolution.core;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/** Surface glide and submerged jet navigation. */
public final class WaterMovement {
    public static final double HORIZONTAL_DRAG = 0.72D;
    public static final double BLEND = 0.35D;

    private WaterMovement() {}

    public static double speed(double landSpeed) {
        return ElementalMovement.landSpeed(landSpeed) * 2.0D;
    }

    /**
     * Keeps 35% of the current horizontal motion and adds 74.8% of the target. For example,
     * current x 0.1 and target x 0.2 give 0.035 + 0.1496 = 0.1846. The vertical value is used as
     * passed.
     */
    public static Vec3 horizontalMotion(Vec3 current, Vec3 target, double vertical) {
        double input = 0.748D;
        return new Vec3(
                current.x * BLEND + target.x * input,
                vertical,
                current.z * BLEND + target.z * input);
    }

    public static boolean travel(LivingEntity entity, Vec3 input, boolean jump) {
        // Only locally controlled, unmounted, non-gliding holders qualify, and not while the earth
        // phase is active near ground.
        if (!entity.isControlledByLocalInstance() || entity.isPassenger() || entity.isFallFlying()
                || !WaterPassive.holder(entity)
                || (EarthPhase.active(entity) && EarthPhase.near(entity))) return false;

        BlockPos under = BlockPos.containing(entity.getX(), entity.getY() - 0.2D, entity.getZ());
        FluidState fluid = entity.level().getFluidState(under);
        double surface = under.getY() + fluid.getHeight(entity.level(), under);
        // Surface riding needs water just below the feet, eyes out of the water and no sneaking.
        // If the block at y 62 reports a fluid height of 1.0, the surface is 63 and riding holds
        // for y from 62.55 to 63.30.
        boolean surfaceRide = fluid.is(FluidTags.WATER) && entity.getY() >= surface - 0.45D
                && entity.getY() <= surface + 0.30D && !entity.isEyeInFluid(FluidTags.WATER)
                && !entity.isShiftKeyDown();
        if (!surfaceRide && !entity.isInWater()) return false;

        // On the surface pitch is forced to 0 so looking down never dives. Submerged, pitch steers
        // vertically.
        Vec3 look = Vec3.directionFromRotation(surfaceRide ? 0F : entity.getXRot(), entity.getYRot());
        Vec3 right = Vec3.directionFromRotation(0F, entity.getYRot() + 90F).scale(-1D);
        Vec3 direction = look.scale(input.z).add(right.scale(input.x));
        // Diagonal input can exceed length 1; normalizing keeps diagonal speed equal to straight
        // speed.
        if (direction.lengthSqr() > 1D) direction = direction.normalize();
        double target = speed(entity.getSpeed());
        Vec3 current = entity.getDeltaMovement();
        Vec3 motionTarget = direction.scale(target);
        // On the surface a jump gives 0.42. Otherwise the entity is pulled toward the surface
        // line, capped at ±0.08, so y 62.8 under a surface of 63 gets +0.08. Submerged, sneak or
        // jump adds ∓0.22 to the look-driven rise.
        double vertical = surfaceRide
                ? (jump ? 0.42D : Math.max(-0.08D, Math.min(0.08D, surface - entity.getY())))
                : motionTarget.y + (entity.isShiftKeyDown() ? -0.22D : jump ? 0.22D : 0D);
        Vec3 velocity = horizontalMotion(current, motionTarget, vertical);
        entity.setDeltaMovement(velocity);
        entity.move(MoverType.SELF, velocity);
        // The velocity is damped only after the move, so the next tick's blend starts from 72%
        // horizontally and 80% vertically.
        entity.setDeltaMovement(velocity.multiply(HORIZONTAL_DRAG, 0.80D, HORIZONTAL_DRAG));
        entity.fallDistance = 0F;
        // Trail particles spawn only on the client, every third tick and only while moving. They
        // come out as three puffs 0.20 apart across the body, drifting against the motion.
        if (entity.level().isClientSide && entity.tickCount % 3 == 0 && velocity.horizontalDistanceSqr() > 0.005D) {
            SimpleParticleType kind = surfaceRide ? ParticleTypes.SPLASH : ParticleTypes.BUBBLE;
            for (int wing = -1; wing <= 1; wing++) {
                entity.level().addParticle(kind,
                        entity.getX() + right.x * wing * 0.20D,
                        entity.getY() + 0.08D,
                        entity.getZ() + right.z * wing * 0.20D,
                        -velocity.x * 0.20D, 0.04D, -velocity.z * 0.20D);
            }
        }
        return true;
    }
}
