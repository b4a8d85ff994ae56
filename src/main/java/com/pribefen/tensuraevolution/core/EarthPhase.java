/*
 * Lets a living entity in the earth phase move through pickaxe- or shovel-tagged blocks and pushes
 * it back out to open space afterwards. The server takes the phase state from EarthSystem, while
 * the client reads a zero-effect marker on movement speed. travel replaces normal movement: it
 * records the entity's speed once per phase in a weak map, builds a direction from look and input,
 * and clips the step against solid non-material blocks. remember stores a fitting position in
 * persistent data under one key, which eject falls back to when no nearby free spot is reachable.
 */
package com.pribefen.tensuraevolution.core;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class EarthPhase {
    /**
     * Weak keys let entities that are no longer referenced drop out. The wrapper serializes each
     * call on the map.
     */
    private static final Map<LivingEntity, Basis> speedBases =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final String SAFE = "TEA_EarthSafe";

    /**
     * The speed attribute value and the motion length captured when phasing began.
     */
    private record Basis(double attribute, double motion) {
    }

    public static final ResourceLocation MARKER =
            ResourceLocation.parse("tensurarpg:earth_phase_active");

    /**
     * クライアントが位相状態を判別できるよう、移動速度に効果量0のマーカー修飾子を付け外しする。
     */
    public static void updateMarker(LivingEntity e, boolean active) {
        // Dropping the basis here makes the next phase capture a fresh speed.
        if (!active) speedBases.remove(e);
        AttributeInstance movement = e.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movement == null) return;
        if (active && !movement.hasModifier(MARKER)) {
            movement.addTransientModifier(new AttributeModifier(
                    MARKER, 0.0D, AttributeModifier.Operation.ADD_VALUE));
        } else if (!active && movement.hasModifier(MARKER)) {
            movement.removeModifier(MARKER);
        }
    }
    /**
     * Blocks in this tag are never treated as phase material, whatever their tool tags.
     */
    public static final TagKey<Block> FORBIDDEN = TagKey.create(Registries.BLOCK,
            ResourceLocation.parse("tensurarpg:phase_forbidden"));

    private EarthPhase() {
    }

    public static boolean active(LivingEntity e) {
        // Riders and ridden entities never phase.
        if (e == null || e.isRemoved() || !e.isAlive()
                || e.isPassenger() || e.isVehicle()) return false;
        // The server asks EarthSystem directly; the client can only see the marker modifier.
        if (!e.level().isClientSide()) return EarthSystem.activePhase(e);

        AttributeInstance a = e.getAttribute(Attributes.MOVEMENT_SPEED);
        return a != null && a.hasModifier(MARKER);
    }

    private static boolean lava(BlockState state) {
        FluidState fluid = state.getFluidState();
        // Source lava, flowing lava and anything tagged as lava all count.
        return fluid.is(Fluids.LAVA) || fluid.is(Fluids.FLOWING_LAVA)
                || fluid.is(FluidTags.LAVA);
    }

    public static boolean material(BlockState state, BlockGetter level, BlockPos pos) {
        // Passes the block's tags, hardness, block-entity, fluid and forbidden flags to
        // EarthRules.phaseMaterial.
        return EarthRules.phaseMaterial(state.is(BlockTags.MINEABLE_WITH_PICKAXE),
                state.is(BlockTags.MINEABLE_WITH_SHOVEL),
                state.getDestroySpeed(level, pos), state.hasBlockEntity(),
                !state.getFluidState().isEmpty(), state.is(FORBIDDEN));
    }

    /**
     * 位相中の生物がこのブロックを通り抜けられるかを返す。
     */
    public static boolean ignores(Entity entity, BlockState state,
                                  BlockGetter level, BlockPos pos) {
        // Non-living entities never pass through.
        return entity instanceof LivingEntity living
                && active(living) && material(state, level, pos);
    }

    public static boolean near(LivingEntity e) {
        // The 0.16 margin counts blocks that merely touch the entity, so movement is taken over
        // just before contact. Unloaded chunks are skipped rather than treated as material.
        AABB box = e.getBoundingBox().inflate(0.16D);
        for (BlockPos p : BlockPos.betweenClosed(
                BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (e.level().hasChunkAt(p) && material(e.level().getBlockState(p), e.level(), p))
                return true;
        }
        return false;
    }

    /**
     * The captured motion is scaled by how much the speed attribute has since changed. For a basis
     * of attribute 0.1 and motion 0.5, a later attribute of 0.05 keeps 0.25. The larger of that
     * value and land speed is then multiplied by the config factor. A basis attribute of zero or
     * less keeps the raw motion.
     */
    public static double speed(LivingEntity e) {
        double attribute = e.getAttributeValue(Attributes.MOVEMENT_SPEED);
        double land = ElementalMovement.landSpeed(attribute);
        Basis basis = speedBases.get(e);
        double retained = basis == null ? 0.0D
                : basis.motion() * (basis.attribute() > 0.0D
                ? attribute / basis.attribute() : 1.0D);
        return Math.max(land, retained)
                * EarthConfig.PHASE_SPEED_MULTIPLIER.get();
    }

    public static void captureSpeed(LivingEntity e) {
        // Only the first capture of a phase counts; the entry lives until the entity stops being
        // active.
        if (speedBases.containsKey(e)) return;
        Vec3 motion = e.getDeltaMovement();
        // A non-finite length is stored as zero so it cannot spread into speed.
        double speed = motion == null ? 0.0D : motion.length();
        speedBases.put(e, new Basis(e.getAttributeValue(Attributes.MOVEMENT_SPEED),
                Double.isFinite(speed) ? speed : 0.0D));
    }

    /**
     * Returns true when this method has moved the entity itself, and false to leave normal
     * movement in place.
     */
    public static boolean travel(LivingEntity e, Vec3 input, boolean jump) {
        if (!active(e)) {
            speedBases.remove(e);
            return false;
        }
        // Far from material, or when controlled elsewhere, normal movement runs, and the captured
        // basis is kept for later.
        if (!near(e) || !e.isControlledByLocalInstance()) return false;

        captureSpeed(e);
        Vec3 direction = direction(e.getLookAngle(), input, jump, e.isShiftKeyDown());
        double scale = speed(e);
        // A block may be entered only if its chunk is loaded, it lies inside the world border, and
        // its Y is at least one above the minimum build height and below the maximum.
        Vec3 motion = clipMotion(e.getBoundingBox(), direction.scale(scale), e.level(),
                p -> e.level().hasChunkAt(p) && e.level().getWorldBorder().isWithinBounds(p)
                        && p.getY() >= e.level().getMinBuildHeight() + 1
                        && p.getY() < e.level().getMaxBuildHeight(),
                (state, p) -> material(state, e.level(), p));
        e.setPos(e.position().add(motion));
        // Zeroing velocity stops normal physics from adding to the move, and resetting fall
        // distance prevents fall damage after leaving the blocks.
        e.setDeltaMovement(Vec3.ZERO);
        e.setOnGround(false);
        e.fallDistance = 0.0F;
        return true;
    }

    /**
     * 移動量を0.12以下の段階に分け、段階ごとに軸別に検査する。通過可能な材料は無視し、
     * 未読み込み域・溶岩・衝突を含む軸の移動は行わない。通った移動だけを累積する。
     */
    public static Vec3 clipMotion(AABB box, Vec3 motion, BlockGetter level,
                                  Predicate<BlockPos> loaded,
                                  BiPredicate<BlockState, BlockPos> permeable) {
        // A motion of length 0.3 gives ceil(2.5) = 3 steps of 0.1. Zero motion still runs one
        // step, which moves nothing.
        int steps = Math.max(1, (int) Math.ceil(motion.length() / 0.12D));
        Vec3 step = motion.scale(1.0D / steps);
        Vec3 moved = Vec3.ZERO;
        for (int n = 0; n < steps; n++) {
            // X, Y and Z are each tested from the distance already moved, so a blocked axis does
            // not stop the others and the entity slides along walls.
            for (Vec3 axis : new Vec3[]{new Vec3(step.x, 0.0D, 0.0D),
                    new Vec3(0.0D, step.y, 0.0D), new Vec3(0.0D, 0.0D, step.z)}) {
                if (axis.lengthSqr() == 0.0D) continue;
                // Shrinking the box keeps flush faces from counting as overlap.
                AABB candidate = box.move(moved.add(axis)).deflate(1.0E-5D);
                boolean fits = true;
                for (BlockPos p : BlockPos.betweenClosed(
                        BlockPos.containing(candidate.minX, candidate.minY, candidate.minZ),
                        BlockPos.containing(candidate.maxX, candidate.maxY, candidate.maxZ))) {
                    if (!loaded.test(p)) {
                        fits = false;
                        break;
                    }
                    BlockState state = level.getBlockState(p);
                    // Lava is checked before permeability, so it blocks even when the predicate
                    // would accept it.
                    if (lava(state)) {
                        fits = false;
                        break;
                    }
                    if (permeable.test(state, p)) continue;
                    VoxelShape shape = state.getCollisionShape(level, p, CollisionContext.empty())
                            .move(p.getX(), p.getY(), p.getZ());
                    if (!shape.isEmpty() && Shapes.joinIsNotEmpty(
                            shape, Shapes.create(candidate), BooleanOp.AND)) {
                        fits = false;
                        break;
                    }
                }
                if (fits) moved = moved.add(axis);
            }
        }
        return moved;
    }

    public static Vec3 direction(Vec3 look, Vec3 input, boolean jump, boolean dive) {
        // A horizontal vector perpendicular to the look direction. Looking straight up or down
        // makes it zero, so strafing then has no effect.
        Vec3 side = new Vec3(-look.z, 0.0D, look.x).normalize();
        Vec3 result = look.normalize().scale(input.z).add(side.scale(-input.x))
                .add(0.0D, dive ? -1.0D : jump ? 1.0D : 0.0D, 0.0D);
        // Only results longer than one are normalized, so small inputs stay small.
        return result.lengthSqr() > 1.0D ? result.normalize() : result;
    }

    /**
     * Unlike clipMotion, no block is treated as passable; this asks whether the entity can stand
     * there normally.
     */
    public static boolean fits(LivingEntity e, Vec3 position) {
        if (!Double.isFinite(position.x) || !Double.isFinite(position.y)
                || !Double.isFinite(position.z)) return false;
        AABB box = e.getBoundingBox().move(position.subtract(e.position())).deflate(1.0E-5D);
        if (box.minY < e.level().getMinBuildHeight() + 1
                || box.maxY >= e.level().getMaxBuildHeight()) return false;
        for (BlockPos p : BlockPos.betweenClosed(
                BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (!e.level().hasChunkAt(p)
                    || !e.level().getWorldBorder().isWithinBounds(p)) return false;
            BlockState state = e.level().getBlockState(p);
            if (lava(state)) return false;
            VoxelShape shape = state.getCollisionShape(e.level(), p, CollisionContext.empty())
                    .move(p.getX(), p.getY(), p.getZ());
            if (!shape.isEmpty() && Shapes.joinIsNotEmpty(shape, Shapes.create(box),
                    BooleanOp.AND)) return false;
        }
        return true;
    }

    public static boolean hasSafe(LivingEntity e) {
        return e.getPersistentData().contains(SAFE);
    }

    public static void forgetSafe(LivingEntity e) {
        e.getPersistentData().remove(SAFE);
    }

    private static boolean reachable(LivingEntity e, Vec3 destination) {
        Vec3 delta = destination.subtract(e.position());
        // Four samples per block of distance, so 1.5 blocks gives 6 samples.
        int steps = Math.max(1, (int) Math.ceil(delta.length() * 4.0D));
        for (int step = 1; step <= steps; step++) {
            Vec3 at = e.position().add(delta.scale((double) step / steps));
            AABB box = e.getBoundingBox().move(at.subtract(e.position())).deflate(1.0E-5D);
            for (BlockPos p : BlockPos.betweenClosed(
                    BlockPos.containing(box.minX, box.minY, box.minZ),
                    BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
                if (!e.level().hasChunkAt(p)) return false;
                BlockState state = e.level().getBlockState(p);
                // Phase material is passable along the path, but the end point is checked
                // separately with fits.
                if (material(state, e.level(), p)) continue;
                VoxelShape shape = state.getCollisionShape(e.level(), p, CollisionContext.empty())
                        .move(p.getX(), p.getY(), p.getZ());
                if (!shape.isEmpty() && Shapes.joinIsNotEmpty(
                        shape, Shapes.create(box), BooleanOp.AND)) return false;
            }
        }
        return true;
    }

    public static void remember(LivingEntity e) {
        // A spot that does not fit is not recorded, so an earlier safe spot stays.
        if (!fits(e, e.position())) return;
        CompoundTag data = new CompoundTag();
        // The dimension is stored so eject never uses coordinates from another dimension.
        data.putString("dimension", e.level().dimension().location().toString());
        data.putDouble("x", e.getX());
        data.putDouble("y", e.getY());
        data.putDouble("z", e.getZ());
        e.getPersistentData().put(SAFE, data);
    }

    public static void eject(LivingEntity e) {
        // Only the server moves the entity.
        if (e.level().isClientSide()) return;
        if (fits(e, e.position())) {
            // An entity that already fits needs no rescue, and its stale safe spot is cleared.
            e.getPersistentData().remove(SAFE);
            return;
        }
        Vec3 target = null;
        // Searches cube shells with radius 1 to 4 in whole-block offsets. The first spot that fits
        // and can be reached wins, so lower and more negative offsets are tried first.
        for (int radius = 1; radius <= 4 && target == null; radius++) {
            for (int dy = -radius; dy <= radius && target == null; dy++)
                for (int dx = -radius; dx <= radius && target == null; dx++)
                    for (int dz = -radius; dz <= radius && target == null; dz++) {
                        // Keeps only the shell surface; for example, at radius 2 the offset
                        // (1,0,1) is skipped because radius 1 already tried it.
                        if (Math.max(Math.max(Math.abs(dx), Math.abs(dy)),
                                Math.abs(dz)) != radius) continue;
                        Vec3 at = e.position().add(dx, dy, dz);
                        if (fits(e, at) && reachable(e, at)) target = at;
                    }
        }
        // Next comes the remembered spot itself, without a path check.
        if (target == null && hasSafe(e)) {
            CompoundTag safe = e.getPersistentData().getCompound(SAFE);
            if (safe.getString("dimension").equals(e.level().dimension().location().toString())) {
                Vec3 at = new Vec3(safe.getDouble("x"), safe.getDouble("y"), safe.getDouble("z"));
                if (fits(e, at)) target = at;
            }
        }
        // Last, up to 16 blocks straight above the remembered spot are tried.
        if (target == null && hasSafe(e)) {
            CompoundTag safe = e.getPersistentData().getCompound(SAFE);
            if (safe.getString("dimension").equals(e.level().dimension().location().toString())) {
                for (int dy = 1; dy <= 16 && target == null; dy++) {
                    Vec3 at = new Vec3(safe.getDouble("x"),
                            safe.getDouble("y") + dy, safe.getDouble("z"));
                    if (fits(e, at)) target = at;
                }
            }
        }
        if (target != null) {
            e.teleportTo(target.x, target.y, target.z);
            e.setDeltaMovement(Vec3.ZERO);
            e.fallDistance = 0.0F;
            e.getPersistentData().remove(SAFE);
        } else {
            EarthSystem.message(e, "exit_blocked");
        }
    }
}
