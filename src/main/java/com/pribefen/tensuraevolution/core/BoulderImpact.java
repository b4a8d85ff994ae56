/*
 * Applies a boulder impact on the server: it knocks back nearby living entities and breaks up to
 * eight soft blocks near the impact point. apply builds an explosion object only to post the Start
 * and Detonate events, so listeners can cancel the impact or trim its entity and block lists.
 * candidates and breakable choose the blocks. allowed and eligible are checked again just before
 * each effect, because listeners may change the world or the lists in between.
 */
package com.pribefen.tensuraevolution.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public final class BoulderImpact {
    public static final int BLOCK_LIMIT = 8;

    private BoulderImpact() {
    }

    /**
     * Accepts soft blocks only: not air, with no block entity or fluid, with finite hardness from
     * 0 to 3.5, and with explosion resistance of at most 12.
     */
    public static boolean breakable(BlockState state, ServerLevel level, BlockPos pos) {
        float hardness = state.getDestroySpeed(level, pos);
        return !state.isAir()
                && !state.hasBlockEntity()
                && state.getFluidState().isEmpty()
                && Float.isFinite(hardness)
                && hardness >= 0.0F
                && hardness <= 3.5F
                && state.getBlock().getExplosionResistance() <= 12.0F;
    }

    /**
     * Returns the block positions whose centers lie within 1.8 blocks of origin (3.24 is 1.8
     * squared), nearest first. With origin at a block center this is the 3x3x3 cube: corners are
     * about 1.73 away, while blocks two steps out are 2 away.
     */
    public static List<BlockPos> candidates(Vec3 origin) {
        List<BlockPos> result = new ArrayList<>();
        BlockPos center = BlockPos.containing(origin);
        for (BlockPos pos : BlockPos.betweenClosed(
                center.offset(-2, -2, -2), center.offset(2, 2, 2))) {
            if (Vec3.atCenterOf(pos).distanceToSqr(origin) <= 3.24D) {
                result.add(pos.immutable());
            }
        }
        result.sort(Comparator.comparingDouble(pos -> Vec3.atCenterOf(pos).distanceToSqr(origin)));
        return result;
    }

    public static void apply(ServerLevel level, LivingEntity owner, Vec3 impact, Vec3 direction) {
        // Radius 1.8, no fire and KEEP; the explosion is never run here and only carries state for
        // the events.
        Explosion explosion = new Explosion(
                level, owner, impact.x, impact.y, impact.z, 1.8F,
                false, Explosion.BlockInteraction.KEEP);
        ExplosionEvent.Start start = new ExplosionEvent.Start(level, explosion);
        if (NeoForge.EVENT_BUS.post(start).isCanceled()) {
            return;
        }

        // Keeps entities whose bounding-box center is within 2.75 blocks; the search box is
        // inflated by the same amount first.
        List<Entity> damaged = new ArrayList<>(level.getEntitiesOfClass(
                LivingEntity.class,
                new AABB(impact, impact).inflate(2.75D),
                target -> eligible(owner, target) && target.getBoundingBox()
                        .getCenter().distanceToSqr(impact) <= 2.75D * 2.75D));

        // Terrain breaking needs the config switch, and a mob owner also needs mobGriefing.
        boolean allowed = EarthConfig.BOULDER_TERRAIN.get()
                && (!(owner instanceof Mob) || level.getGameRules()
                .getBoolean(GameRules.RULE_MOBGRIEFING));
        if (allowed) {
            for (BlockPos pos : candidates(impact)) {
                if (allowed(level, owner, pos)
                        && breakable(level.getBlockState(pos), level, pos)) {
                    explosion.getToBlow().add(pos);
                }
            }
        }
        // Snapshot taken before Detonate: listeners may remove blocks from the list, but blocks
        // they add are skipped below.
        Set<BlockPos> allowedBlocks = new HashSet<>(explosion.getToBlow());

        ExplosionEvent.Detonate detonate =
                new ExplosionEvent.Detonate(level, explosion, damaged);
        NeoForge.EVENT_BUS.post(detonate);
        // Entities that remain after Detonate get knockback only; this method deals no damage.
        for (Entity entity : damaged) {
            if (entity instanceof LivingEntity living && eligible(owner, living)) {
                Vec3 away = living.position().subtract(impact);
                // An entity directly above the impact is pushed along the boulder's horizontal
                // direction, and along +x if that direction is vertical too.
                if (away.horizontalDistanceSqr() < 1.0E-4D) {
                    away = new Vec3(direction.x, 0.0D, direction.z);
                }
                if (away.horizontalDistanceSqr() < 1.0E-4D) {
                    away = new Vec3(1.0D, 0.0D, 0.0D);
                }
                // knockback pushes against the given vector, so the components are negated to push
                // away from the impact; hurtMarked sends the new velocity to clients.
                living.knockback(0.65D, -away.x, -away.z);
                living.hurtMarked = true;
            }
        }

        // Stops after eight successful breaks, taken in list order, which runs nearest first as
        // added from candidates.
        int broken = 0;
        for (BlockPos pos : explosion.getToBlow()) {
            if (broken >= BLOCK_LIMIT) {
                break;
            }
            if (!allowedBlocks.contains(pos) || !allowed(level, owner, pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (!breakable(state, level, pos)) {
                continue;
            }
            // A player owner's break can be cancelled through the usual block break event.
            if (owner instanceof Player player && NeoForge.EVENT_BUS.post(
                    new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) {
                continue;
            }
            // The state is compared again because a listener may have changed the block;
            // destroyBlock drops items, and only a successful break is counted.
            if (level.getBlockState(pos) == state
                    && allowed(level, owner, pos)
                    && level.destroyBlock(pos, true, owner)) {
                broken++;
            }
        }
    }

    /**
     * Accepts anyone but the owner who is alive, not a spectator and not protected from the owner
     * by SocialCombat.
     */
    private static boolean eligible(LivingEntity owner, LivingEntity target) {
        return target != owner
                && target.isAlive()
                && !target.isSpectator()
                && !SocialCombat.protects(owner, target);
    }

    /**
     * The position must be loaded and inside the world border, and a player owner must also be
     * allowed to build and interact there.
     */
    private static boolean allowed(ServerLevel level, LivingEntity owner, BlockPos pos) {
        return level.hasChunkAt(pos)
                && level.getWorldBorder().isWithinBounds(pos)
                && (!(owner instanceof Player player)
                || player.mayBuild() && level.mayInteract(player, pos));
    }
}
