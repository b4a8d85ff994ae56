/*
 * Runs one moving storm on the server. The storm drifts along a heading fixed at creation, hugs
 * the ground, pulls and hurts nearby entities, and digs a crater under itself. Removed blocks
 * become swirling debris projectiles that follow its center. start checks the spot, posts a veto
 * event and spawns the visual entity that close later discards. live reports whether the storm may
 * go on. Each tick first moves the center and then acts on entities around the new spot. terrain
 * digs columns in a fixed order, guided by a cursor and by per-column floor and surface records.
 * Both steps reuse one non-destructive explosion so protection handlers can veto the storm or
 * filter what it affects.
 */
package com.pribefen.tensuraevolution.core;

import com.pribefen.tensuraevolution.entity.AirProjectile;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public final class AirHurricane {
    final ServerLevel level;
    final LivingEntity owner;
    final ManasSkillInstance skill;
    /**
     * Moves with the storm; only move changes it, and only after the new spot passes the Start
     * event.
     */
    Vec3 center;
    /**
     * Taken once from the owner's look direction, so turning later does not steer the storm.
     */
    final Vec3 heading;
    /**
     * The charge the storm was cast with; radius, duration, damage and crater depth all derive
     * from it.
     */
    final int ticks;
    final double radius;
    final double pullRadius;
    /**
     * Absolute game time at which live turns false.
     */
    final long end;
    // Non-destructive explosion used only to let protection handlers veto or filter the storm.
    Explosion protection;
    /**
     * Horizontal offsets from the center that terrain walks through in order, wrapping by modulo.
     */
    final List<BlockPos> columns;
    /**
     * Keyed by the block x and z packed with ChunkPos.asLong (not a real chunk position). The
     * value is the lowest y that column is dug to. Insertion order makes the first key the oldest.
     */
    final Map<Long, Integer> floors = new LinkedHashMap<>();
    /**
     * Surface y of each column before digging, so move can keep the storm on the old ground level
     * instead of sinking into the crater.
     */
    final Map<Long, Integer> originalTops = new HashMap<>();
    /**
     * Debris the storm spawned; move re-aims each one at the new center.
     */
    final Set<AirProjectile> carried = new HashSet<>();
    /**
     * Index into columns; it only advances when a column is finished, skipped or has failed.
     */
    int cursor;
    AirProjectile visual;

    /**
     * Radius, pull radius, column list and end time are all fixed here, so later config changes
     * only reach the values read per tick.
     */
    AirHurricane(ServerLevel level, LivingEntity owner, ManasSkillInstance skill, Vec3 center,
                 int ticks) {
        this.level = level;
        this.owner = owner;
        this.skill = skill;
        this.center = center;
        this.heading = AirTravel.heading(owner.getLookAngle());
        this.ticks = ticks;
        this.radius = AirRules.radius(ticks);
        this.pullRadius = AirVortex.pullRadius(radius, AirConfig.PULL_RADIUS_MULTIPLIER.get());
        this.columns = AirTerrain.columns(radius);
        this.end = level.getGameTime() + AirRules.duration(ticks);
        this.protection = new Explosion(level, owner, center.x, center.y, center.z, (float) radius,
                false, Explosion.BlockInteraction.KEEP);
    }

    /**
     * Returns false without spawning anything if the center is unloaded, outside the world border,
     * or vetoed by a handler. It also returns false if the visual entity could not be added.
     */
    boolean start() {
        if (!level.hasChunkAt(BlockPos.containing(center))
                || !level.getWorldBorder().isWithinBounds(BlockPos.containing(center))) {
            return false;
        }
        if (NeoForge.EVENT_BUS.post(new ExplosionEvent.Start(level, protection)).isCanceled()) {
            return false;
        }
        this.visual = new AirProjectile(AirSystem.PROJECTILE, level);
        visual.setup(owner, skill, 5, 0);
        visual.setPos(center);
        visual.setRadius((float) radius);
        visual.stormLife(AirRules.duration(ticks));
        return level.addFreshEntity(visual);
    }

    /**
     * Debris already spawned is only dropped from tracking here, not removed from the world.
     */
    void close() {
        if (visual != null) {
            visual.discard();
        }
        carried.clear();
    }

    /**
     * Compares against the owner's current Air skill instance by reference, so losing or replacing
     * the skill ends the storm unless CopySystem authorizes the given instance.
     */
    boolean live() {
        return level.getGameTime() < end && owner.isAlive() && !owner.isRemoved()
                && owner.level() == level
                && (SkillAPI.getSkillsFrom(owner).getSkill(AirSystem.ID).orElse(null) == skill
                || CopySystem.authorized(owner, skill));
    }

    /**
     * Moves first, so the entity search, pulls and damage all use the updated center.
     */
    void tick() {
        move();
        long now = level.getGameTime();
        // The box is square and spans from the crater bottom (configured depth plus 4 below) up to
        // twice the radius above the center; the distance check below trims it to a circle.
        var entities = new ArrayList<>(level.getEntitiesOfClass(Entity.class,
                new AABB(center.x - pullRadius, center.y - AirConfig.CRATER_DEPTH.get() - 4, center.z - pullRadius,
                        center.x + pullRadius, center.y + radius * 2, center.z + pullRadius),
                this::affected));
        // Handlers may remove entities from this list to shield them.
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, protection, entities));
        for (Entity entity : entities) {
            // Checked again because a handler may have added entities to the list.
            if (!affected(entity)) {
                continue;
            }
            double distance = AirVortex.horizontalDistance(entity.position(), center);
            if (distance > pullRadius) {
                continue;
            }
            // Entities behind blocks are pulled and hurt less.
            double cover = level.clip(new ClipContext(entity.getBoundingBox().getCenter(),
                    new Vec3(center.x, entity.getEyeY(), center.z), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, owner)).getType() == HitResult.Type.MISS ? 1 : 0.2D;
            double resistance = entity instanceof LivingEntity living
                    ? living.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) : 0;
            // Pulling is gated separately from damage, so an entity can be hurt without being
            // moved.
            if (AirSystem.pullsHere(this, entity)) {
                entity.setDeltaMovement(AirVortex.motion(entity.position(), entity.getDeltaMovement(),
                        center, radius, pullRadius, cover, resistance));
                // Both flags make the new velocity reach clients this tick.
                entity.hurtMarked = entity.hasImpulse = true;
                // Entities with full knockback resistance keep their fall distance and are not
                // marked as lifted.
                if (resistance < 1) {
                    entity.fallDistance = 0;
                    AirSystem.markLift(entity);
                }
            }
            if (entity instanceof LivingEntity living && AirVortex.damagePulse(distance, radius, now)) {
                DamageSource source = AirSystem.source(owner, skill, 2);
                if (source instanceof TensuraDamageSource data) {
                    // Spreads the storm's total energy over its pulse count, so each hit carries
                    // one share of the cost, scaled by the charge setting.
                    data.tensura$setMagiculeCost(AirRules.energy(ticks)
                            * AirConfig.CHARGE_SCALE.get() / AirRules.count(ticks));
                }
                // Cover scales damage by 0.25 + 0.75 × cover: in the open (cover 1) the factor is
                // 1.0, and behind blocks (cover 0.2) it is 0.25 + 0.15 = 0.4.
                living.hurt(source, (float) (AirRules.pulseDamage(ticks, skill.isMastered(owner))
                        * AirRules.centerFactor(distance, radius) * (0.25D + 0.75D * cover)
                        * AirConfig.DAMAGE_SCALE.get()));
            }
        }
        // Every 5 ticks, 16 particles are spaced π/8 apart and rotate 0.15 rad per tick. Their
        // spread is 0.2, 0.4, 0.6 or 0.8 of the radius by index % 4, and their height is 0.4, 0.9
        // or 1.4 above the center by index % 3.
        if (now % 5L == 0L) {
            for (int index = 0; index < 16; index++) {
                double angle = index * Math.PI / 8.0D + now * 0.15D;
                double spread = radius * (0.2D + 0.6D * (index % 4) / 3.0D);
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                                Blocks.DIRT.defaultBlockState()), center.x + Math.cos(angle) * spread,
                        center.y + 0.4D + index % 3 * 0.5D, center.z + Math.sin(angle) * spread,
                        1, 0.2D, 0.15D, 0.2D, 0.08D);
            }
        }
    }

    /**
     * On any rejection the storm simply stays where it is for this tick.
     */
    private void move() {
        Vec3 next = AirTravel.step(center, heading, level.getGameTime());
        BlockPos column = BlockPos.containing(next);
        if (!level.hasChunkAt(column) || !level.getWorldBorder().isWithinBounds(column)) {
            return;
        }
        // Casts from 8 above to 24 below the next point; fluids count as hits, so the storm rides
        // on water surfaces.
        var hit = level.clip(new ClipContext(next.add(0, 8, 0), next.add(0, -24, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, owner));
        // Same packing as the floors map, so the lookups line up with the records terrain makes.
        long floorKey = ChunkPos.asLong(column.getX(), column.getZ());
        // Prefer the surface recorded before the crater was dug so the storm doesn't sink into it.
        double ground = originalTops.containsKey(floorKey)
                ? originalTops.get(floorKey) + 1.08D
                : hit.getType() == HitResult.Type.BLOCK
                ? hit.getLocation().y + 0.08D : center.y;
        // Keeps the center one block inside the world's build limits.
        next = AirTravel.followGround(center, next, ground,
                level.getMinBuildHeight() + 1, level.getMaxBuildHeight() - 1);
        var moved = new Explosion(level, owner, next.x, next.y, next.z, (float) radius, false,
                Explosion.BlockInteraction.KEEP);
        // A fresh explosion is tested at the new spot; only when it passes does it replace
        // protection, so later Detonate events always describe the current position.
        if (NeoForge.EVENT_BUS.post(new ExplosionEvent.Start(level, moved)).isCanceled()) {
            return;
        }
        center = next;
        protection = moved;
        if (visual != null) {
            visual.setPos(center);
            visual.hasImpulse = true;
        }
        // Removed debris is dropped first so swirl is only called on entities still in the world.
        carried.removeIf(Entity::isRemoved);
        for (AirProjectile block : carried) {
            // The swirl target is capped at 12 blocks above the center, whatever the radius.
            block.swirl(center.add(0, Math.min(radius, 12), 0));
        }
        // Drop the oldest column records to bound memory.
        while (floors.size() > 8192) {
            // Because the map keeps insertion order, this is the earliest recorded column; its
            // original top is dropped with it, so both maps stay in step.
            Long oldest = floors.keySet().iterator().next();
            floors.remove(oldest);
            originalTops.remove(oldest);
        }
    }

    /**
     * Excludes the owner, dead or spectating entities, non-movable types and anything SocialCombat
     * protects. It also excludes a mount whose indirect passengers include the owner or a
     * protected entity, so their boat or cart is not pulled away.
     */
    private boolean affected(Entity entity) {
        if (entity == owner || !entity.isAlive() || entity.isSpectator() || !movable(entity)) {
            return false;
        }
        if (SocialCombat.protects(owner, entity)) {
            return false;
        }
        for (Entity passenger : entity.getIndirectPassengers()) {
            if (passenger == owner || SocialCombat.protects(owner, passenger)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Storm projectiles are excluded, so the visual and the debris are never pulled or hurt by
     * their own storm.
     */
    private static boolean movable(Entity entity) {
        return !(entity instanceof AirProjectile)
                && (entity instanceof LivingEntity || entity instanceof ItemEntity
                || entity instanceof FallingBlockEntity || entity instanceof Projectile
                || entity instanceof Boat || entity instanceof AbstractMinecart);
    }

    /**
     * Returns {work used, blocks removed, debris spawned}. Work is counted per column visited plus
     * whatever each scan reports, and it stops once the budget or maxRemovals is reached.
     */
    int[] terrain(int budget, int maxRemovals, int maxDebris) {
        int used = 0;
        int removed = 0;
        int spawned = 0;
        // When terrain is off, or a mob owner is blocked by the mobGriefing rule, no work is
        // counted.
        if (!AirConfig.TERRAIN.get()
                || owner instanceof Mob && !level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
            return new int[]{0, 0, 0};
        }
        var selected = new LinkedHashMap<BlockPos, BlockState>();
        Long exhausted = null;
        while (used < budget && selected.size() < maxRemovals) {
            var offset = columns.get(cursor % columns.size());
            // The column is sampled at the center's height, which is then used for the
            // build-height and permission checks.
            var position = BlockPos.containing(center.x + offset.getX(), center.y,
                    center.z + offset.getZ());
            used++;
            if (!allowed(position)) {
                cursor++;
                continue;
            }
            long key = ChunkPos.asLong(position.getX(), position.getZ());
            // WORLD_SURFACE gives the y above the top non-air block, so subtracting 1 gives that
            // block itself.
            int surface = level.getHeight(Heightmap.Types.WORLD_SURFACE, position.getX(),
                    position.getZ()) - 1;
            if (!floors.containsKey(key)) {
                // Columns whose surface lies more than max(48, 0.75 × radius) below or 2 × radius
                // above the center are skipped without a record, so they are checked again when
                // the storm moves.
                if (surface < center.y - Math.max(48, radius * 0.75D) || surface > center.y + radius * 2) {
                    cursor++;
                    continue;
                }
                int depth = AirTerrain.depth(Math.hypot(offset.getX(), offset.getZ()), radius, ticks,
                        AirConfig.CRATER_DEPTH.get());
                originalTops.put(key, surface);
                // The floor never goes below one block above the world minimum.
                floors.put(key, Math.max(level.getMinBuildHeight() + 1, surface - depth));
            }
            // The scan only gets the work and removal allowance still left in this call.
            var scan = AirTerrain.scan(level, position.getX(), position.getZ(), surface,
                    floors.get(key), budget - used, maxRemovals - selected.size(), this::allowed);
            used += scan.work();
            for (var cut : scan.cuts()) {
                selected.put(cut.pos(), cut.state());
            }
            // An unfinished column stops the loop without advancing the cursor, so the next call
            // resumes that same column.
            if (!scan.complete()) {
                exhausted = key;
                break;
            }
            cursor++;
        }
        // Handlers are not consulted when nothing was selected.
        if (selected.isEmpty()) {
            return new int[]{used, 0, 0};
        }
        // Let protection handlers strip blocks from the list before anything is removed.
        protection.getToBlow().clear();
        protection.getToBlow().addAll(selected.keySet());
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, protection, new ArrayList<>()));
        // Only positions handlers left in the list may be removed.
        var approved = new HashSet<BlockPos>(protection.getToBlow());
        var failedColumns = new HashSet<Long>();
        for (var cut : selected.entrySet()) {
            var position = cut.getKey();
            long key = ChunkPos.asLong(position.getX(), position.getZ());
            // Once one cut in a column fails, the remaining cuts in that column are skipped, so
            // digging in it stops at the failed block.
            if (failedColumns.contains(key)) {
                continue;
            }
            // The reference comparison catches blocks that changed since the scan selected them.
            if (!approved.contains(position) || !allowed(position)
                    || level.getBlockState(position) != cut.getValue()) {
                failedColumns.add(key);
                continue;
            }
            if (owner instanceof Player player) {
                if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, position, cut.getValue(), player)).isCanceled()) {
                    failedColumns.add(key);
                    continue;
                }
            }
            // Passing false to removeBlock means the block is not treated as moving.
            if (!level.removeBlock(position, false)) {
                failedColumns.add(key);
                continue;
            }
            removed++;
            // Debris is capped both per call and by a level-wide count. Once either cap is hit,
            // the remaining removals only emit particles.
            if (spawned < maxDebris && AirSystem.debrisCount(level) < AirConfig.DEBRIS_LIMIT.get()) {
                var block = new AirProjectile(AirSystem.PROJECTILE, level);
                block.setup(owner, skill, 4, 8);
                block.setBlock(cut.getValue());
                block.setPos(Vec3.atCenterOf(position).add(0, 0.6D, 0));
                block.swirl(center.add(0, Math.min(radius, 12), 0));
                // Aims horizontally toward the center with a unit upward part. For a block 3 west
                // of the center on the x axis, the vector is (3, 1, 0), which normalizes to
                // (0.949, 0.316, 0) and scales to about (0.57, 0.19, 0).
                block.setDeltaMovement(new Vec3(center.x - block.getX(), 1, center.z - block.getZ())
                        .normalize().scale(0.6D));
                if (level.addFreshEntity(block)) {
                    AirSystem.debris(block);
                    carried.add(block);
                    spawned++;
                }
            } else if (removed <= 4 && level.getGameTime() % 5L == 0L) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, cut.getValue()),
                        position.getX() + 0.5D, position.getY() + 0.5D, position.getZ() + 0.5D, 3,
                        0.3D, 0.3D, 0.3D, 0.12D);
            }
        }
        // A column that was cut off by the budget and then failed is passed over, so the cursor
        // does not retry it forever.
        if (exhausted != null && failedColumns.contains(exhausted)) {
            cursor++;
        }
        // The block list is cleared so the next entity Detonate in tick carries no blocks.
        protection.clearToBlow();
        return new int[]{used, removed, spawned};
    }

    /**
     * Keeps the position inside the build height, world border and loaded chunks. For player
     * owners it also requires build permission and the level's interaction check at that spot.
     */
    private boolean allowed(BlockPos position) {
        return position.getY() >= level.getMinBuildHeight()
                && position.getY() < level.getMaxBuildHeight()
                && level.getWorldBorder().isWithinBounds(position) && level.hasChunkAt(position)
                && (!(owner instanceof Player player)
                || player.mayBuild() && level.mayInteract(player, position));
    }
}
