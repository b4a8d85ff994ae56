/*
 * Authorizes a player's menu use on a mob, one session per player. canAccess requires the mob to
 * be in the player's level, to have the expected UUID, to be alive and to be within 80 blocks.
 * Line of sight is also needed unless the last successful check for the same mob and dimension was
 * at most 200 game ticks earlier. Each success refreshes the player's session, and forget clears
 * it.
 */
package com.pribefen.tensuraevolution.core;

import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

/** Session-only menu authorization. */
public final class MobMenuAccess {
    public static final double RANGE = 80.0;
    public static final double RANGE_SQUARED = RANGE * RANGE;
    private static final long GRACE = 200;
    private static final WeakHashMap<ServerPlayer, Session> sessions = new WeakHashMap<>();
    private record Session(UUID mob, ResourceLocation dimension, long tick) {}
    private MobMenuAccess() {}

    public static boolean within(double squared) {
        // NaN, infinite and negative distances are rejected; the limit is 80 * 80 = 6400.
        return Double.isFinite(squared) && squared >= 0.0 && squared <= RANGE_SQUARED;
    }

    public static boolean retained(boolean sameMobAndDimension, long now, long previous) {
        // With previous 1000, a now of 1200 is retained and 1201 is not; a now earlier than
        // previous fails.
        return sameMobAndDimension && now >= previous && now - previous <= GRACE;
    }

    /** Fails closed across death, dimension change, or UUID replacement. */
    public static boolean canAccess(ServerPlayer player, Mob mob, UUID expected) {
        if (mob == null || mob.level() != player.serverLevel() || !mob.getUUID().equals(expected)
                || !mob.isAlive() || mob.isRemoved() || !within(player.distanceToSqr(mob))) {
            return false;
        }
        long now = player.serverLevel().getGameTime();
        ResourceLocation dimension = player.serverLevel().dimension().location();
        Session previous = sessions.get(player);
        boolean same = previous != null && previous.mob.equals(expected)
                && previous.dimension.equals(dimension);
        // Without a previous session, same is false, so a first access always needs line of sight.
        if (!player.hasLineOfSight(mob) && !retained(same, now, previous == null ? 0L : previous.tick)) {
            return false;
        }
        // Storing the current tick means each success restarts the grace window.
        sessions.put(player, new Session(expected, dimension, now));
        return true;
    }

    public static void forget(ServerPlayer player) { sessions.remove(player); }
}
