/*
 * Applies the side effects of an elemental stream that runs from a start point to a tip. It clears
 * fire on burning bodies, pushes living entities and dropped items, and melts, ignites or puts out
 * blocks along the path. Each effect only reaches things that intersects places inside a cone
 * around the segment and that a collider ray from the start can reach. Entity pushes and block
 * edits are first offered to protection handlers as a zero-power explosion, and block edits must
 * also pass break and place events. Block work is capped by a per-level, per-tick budget in
 * budgets, so all streams in one level during one tick share one allowance.
 */
package com.pribefen.tensuraevolution.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.AbstractCandleBlock;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public final class ElementalInteractions {
    /**
     * Work already spent in one level during game tick tick; a record from an older tick counts as
     * zero used.
     */
    private record Budget(long tick, int used) {}

    /**
     * A WeakHashMap holds no strong reference to a level; only blocks reads and writes this map.
     */
    private static final Map<ServerLevel, Budget> budgets = new WeakHashMap<>();

    private ElementalInteractions() {}

    /**
     * Projects the box centre onto the segment, clamped to it, and requires the squared distance
     * to that point to be at most (0.5 + 0.07 per block along + radius)^2, with the projection
     * allowed up to radius past either end. Example: a 0.6-wide body centred 10 blocks along has
     * radius 0.3 and passes within 0.5 + 0.7 + 0.3 = 1.5 blocks of the line. A stream shorter than
     * 0.001 matches only a body whose box, grown by 0.5, contains start.
     */
    public static boolean intersects(Vec3 start, Vec3 tip, AABB body) {
        Vec3 delta = tip.subtract(start);
        double length = delta.length();
        if (length < 0.001) return body.inflate(0.5).contains(start);
        Vec3 dir = delta.scale(1D / length);
        Vec3 to = body.getCenter().subtract(start);
        double along = to.dot(dir);
        // Only the horizontal size counts, so a tall body gets no extra tolerance.
        double radius = Math.max(body.getXsize(), body.getZsize()) * 0.5D;
        return along >= -radius && along <= length + radius
                && to.subtract(dir.scale(Math.max(0D, Math.min(length, along)))).lengthSqr()
                <= Math.pow(0.5D + Math.max(0D, along) * 0.07D + radius, 2D);
    }

    /**
     * True only when the ray meets no block collision shape; fluids are ignored, so water never
     * blocks it.
     */
    private static boolean visible(ServerLevel level, LivingEntity owner, Vec3 from, Vec3 to) {
        return level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner)).getType() == HitResult.Type.MISS;
    }

    /**
     * The search box is the start-tip box grown by 4.5, so bodies at the wide end of the cone are
     * fetched before the exact intersects and sight tests.
     */
    public static void extinguishBodies(LivingEntity owner, Vec3 start, Vec3 tip) {
        if (!(owner.level() instanceof ServerLevel level)) return;
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, new AABB(start, tip).inflate(4.5D),
                t -> t != owner && t.isAlive() && !t.isSpectator() && t.isOnFire())) {
            if (intersects(start, tip, target.getBoundingBox())
                    && visible(level, owner, start, target.getBoundingBox().getCenter())) target.clearFire();
        }
    }

    /**
     * The living list is used as passed, with no cone test here, while dropped items are added
     * only if inside the cone and in sight. Explosion handlers can cancel the whole push or drop
     * entries from filtered, and only entries left there move.
     */
    public static void windEntities(LivingEntity owner, Vec3 start, Vec3 tip, List<LivingEntity> living) {
        if (!(owner.level() instanceof ServerLevel level)) return;
        ArrayList<Entity> candidates = new ArrayList<>(living);
        Vec3 direction = tip.subtract(start).normalize();
        // A zero-length stream normalizes to the zero vector, so this returns before any event is
        // posted.
        if (direction.lengthSqr() < 0.001D) return;
        Vec3 force = direction.scale(0.4D).add(0D, 0.06D, 0D);
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, new AABB(start, tip).inflate(4.5D), Entity::isAlive))
            if (intersects(start, tip, item.getBoundingBox())
                    && visible(level, owner, start, item.getBoundingBox().getCenter())) candidates.add(item);
        if (candidates.isEmpty()) return;
        // Zero power and KEEP: the object only carries the owner and position to protection
        // handlers and is not detonated here.
        Explosion protection = new Explosion(level, owner, start.x, start.y, start.z,
                0F, false, Explosion.BlockInteraction.KEEP);
        if (NeoForge.EVENT_BUS.post(new ExplosionEvent.Start(level, protection)).isCanceled()) return;
        ArrayList<Entity> filtered = new ArrayList<>(candidates);
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, protection, filtered));
        for (Entity target : candidates) {
            if (!filtered.contains(target)) continue;
            if (target instanceof LivingEntity body) {
                // Mobs get 1.35 times the direction plus a 0.32 lift when on the ground; other
                // living bodies, players included, get 0.6 and 0.08.
                double strength = body instanceof Mob ? 1.35D : 0.6D;
                double lift = body instanceof Mob && body.onGround() ? 0.32D : 0.08D;
                AirSystem.push(body, direction.scale(strength).add(0D, lift, 0D));
            } else {
                // Non-living entities are pushed directly, with their speed capped.
                Vec3 velocity = target.getDeltaMovement().add(force);
                // Example: an item moving at 1.4 along the stream gains 0.4 for about 1.8, which
                // is scaled back to 1.5 in the same direction.
                if (velocity.length() > 1.5D) velocity = velocity.normalize().scale(1.5D);
                target.setDeltaMovement(velocity);
                target.hasImpulse = true;
                target.hurtMarked = true;
            }
        }
    }

    /**
     * Returns the put-out state, or null for no change: any fire block becomes air, lit candles
     * are unlit for either value of water, and lit campfires are unlit only when water is true;
     * unlit blocks and all others give null.
     */
    public static BlockState extinguished(BlockState state, boolean water) {
        if (state.getBlock() instanceof BaseFireBlock) return Blocks.AIR.defaultBlockState();
        if (!(state.getBlock() instanceof AbstractCandleBlock)
                && (!water || !(state.getBlock() instanceof CampfireBlock))) return null;
        return state.hasProperty(BlockStateProperties.LIT) && state.getValue(BlockStateProperties.LIT)
                ? state.setValue(BlockStateProperties.LIT, false) : null;
    }

    /**
     * One melt step: blue ice to packed ice to ice, ice and frosted ice to water or, in an
     * ultra-warm dimension, to air; a snow layer loses one layer, the last becoming air; snow and
     * powder snow blocks become air; anything else gives null.
     */
    private static BlockState melt(ServerLevel level, BlockState state) {
        if (state.is(Blocks.BLUE_ICE)) return Blocks.PACKED_ICE.defaultBlockState();
        if (state.is(Blocks.PACKED_ICE)) return Blocks.ICE.defaultBlockState();
        if (state.is(Blocks.ICE) || state.is(Blocks.FROSTED_ICE))
            return (level.dimensionType().ultraWarm() ? Blocks.AIR : Blocks.WATER).defaultBlockState();
        if (state.is(Blocks.SNOW)) {
            int layers = state.getValue(SnowLayerBlock.LAYERS);
            return layers > 1 ? state.setValue(SnowLayerBlock.LAYERS, layers - 1) : Blocks.AIR.defaultBlockState();
        }
        if (state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.POWDER_SNOW)) return Blocks.AIR.defaultBlockState();
        return null;
    }

    /**
     * Requires build height, a loaded chunk and the world border for everyone; a player owner must
     * also be able to build and to interact at the position.
     */
    private static boolean allowed(ServerLevel level, LivingEntity owner, BlockPos p) {
        return p.getY() >= level.getMinBuildHeight() && p.getY() < level.getMaxBuildHeight()
                && level.hasChunkAt(p) && level.getWorldBorder().isWithinBounds(p)
                && (!(owner instanceof Player player) || player.mayBuild() && level.mayInteract(player, p));
    }

    /**
     * Element 0 melts non-air blocks and may ignite air, element 1 puts out fire, candles and
     * campfires, and any other value puts out fire and candles only. Every candidate must overlap
     * the cone and be reachable from start, and all changes are collected before any block is
     * touched.
     */
    public static void blocks(LivingEntity owner, Vec3 start, Vec3 tip, int element) {
        if (!(owner.level() instanceof ServerLevel level)
                || !SkillsConfig.STREAM_TERRAIN.get()
                || owner instanceof Mob && !level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) return;
        if (!level.hasChunkAt(BlockPos.containing(start))) return;
        // Melting ignores these settings; only fire placement needs the flame config and the
        // doFireTick rule.
        boolean ignite = element == 0 && SkillsConfig.FLAME_IGNITES.get()
                && level.getGameRules().getBoolean(GameRules.RULE_DOFIRETICK);
        long now = level.getGameTime();
        Budget budget = budgets.get(level);
        // Example: with a configured budget of 2000 and 600 used this tick, remaining is min(1536,
        // 1400) = 1400 positions.
        int used = budget == null || budget.tick != now ? 0 : budget.used;
        int remaining = Math.min(1536, SkillsConfig.STREAM_BLOCK_BUDGET.get() - used);
        if (remaining <= 0) return;

        // Insertion order keeps the tip-first scan order for the edits; before keeps each chosen
        // position's state so blocks changed in the meantime can be skipped.
        LinkedHashMap<BlockPos, BlockState> replacements = new LinkedHashMap<>();
        HashMap<BlockPos, BlockState> before = new HashMap<>();
        HashSet<BlockPos> seen = new HashSet<>();
        Vec3 delta = tip.subtract(start);
        // About one sample per block of length, at least one; n runs down from steps, so the tip
        // is scanned first and the start last.
        int steps = Math.max(1, (int) Math.ceil(delta.length()));
        int work = 0;
        outer:
        for (int n = steps; n >= 0; n--) {
            BlockPos center = BlockPos.containing(start.add(delta.scale(n / (double) steps)));
            // Each sample point along the stream also checks its direct neighbours.
            for (BlockPos candidate : BlockPos.withinManhattan(center, 1, 1, 1)) {
                // withinManhattan reuses one mutable position, so each is copied before being
                // stored.
                BlockPos p = candidate.immutable();
                if (!seen.add(p)) continue;
                // Each new position costs one unit even if rejected later; the post-increment lets
                // work reach remaining + 1 on the break, which is why the budget update caps it.
                if (work++ >= remaining) break outer;
                if (!allowed(level, owner, p)) continue;
                BlockState state = level.getBlockState(p);
                BlockState replacement = null;
                if (element == 0) {
                    if (!state.isAir()) replacement = melt(level, state);
                    else if (ignite) {
                        // Igniting mutates the surface around the fire, so every affected chunk must already exist.
                        boolean loaded = true;
                        for (Direction direction : Direction.values()) if (!allowed(level, owner, p.relative(direction))) {
                            loaded = false;
                            break;
                        }
                        if (!loaded) continue;
                        // getState picks the fire state for this position, which is used only if
                        // it can survive there.
                        BlockState fire = BaseFireBlock.getState(level, p);
                        if (fire.canSurvive(level, p)) replacement = fire;
                    }
                } else replacement = extinguished(state, element == 1);
                if (replacement == null || !intersects(start, tip, new AABB(p))) continue;
                // Only blocks the stream can actually reach from its start are changed.
                BlockHitResult sight = level.clip(new ClipContext(start, Vec3.atCenterOf(p),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
                // A hit on the target block itself still counts as reachable; a hit on any other
                // block blocks the stream.
                if (sight.getType() != HitResult.Type.MISS && !sight.getBlockPos().equals(p)) continue;
                replacements.put(p, replacement);
                before.put(p, state);
                // At most 12 blocks change per call, whatever budget remains.
                if (replacements.size() >= 12) break outer;
            }
        }
        // Recorded even when nothing will change, since the scan itself consumed budget.
        budgets.put(level, new Budget(now, used + Math.min(work, remaining)));
        if (replacements.isEmpty()) return;

        // Terrain protection mods must approve the exact set before the first mutation can run their callbacks.
        Explosion protection = new Explosion(level, owner, start.x, start.y, start.z, 0F,
                false, Explosion.BlockInteraction.KEEP);
        if (NeoForge.EVENT_BUS.post(new ExplosionEvent.Start(level, protection)).isCanceled()) return;
        // Handlers may remove positions from this list; whatever remains after Detonate is the
        // approved set.
        protection.getToBlow().addAll(replacements.keySet());
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, protection, new ArrayList<>()));
        HashSet<BlockPos> approved = new HashSet<>(protection.getToBlow());
        for (var entry : replacements.entrySet()) {
            BlockPos p = entry.getKey();
            // Rechecked because handlers or earlier edits in this loop may have changed
            // permissions or the block since it was chosen.
            if (!approved.contains(p) || !allowed(level, owner, p)
                    || !level.getBlockState(p).equals(before.get(p))) continue;
            if (owner instanceof Player player && NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(
                    level, p, before.get(p), player)).isCanceled()) continue;
            // Taken before setBlock so a cancelled place event can restore the old state.
            BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, p);
            // A cancelled placement event rolls the block back.
            if (level.setBlock(p, entry.getValue(), 3)
                    && NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(
                            snapshot, level.getBlockState(p.below()), owner)).isCanceled()) snapshot.restore();
        }
    }
}
