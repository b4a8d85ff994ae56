/*
 * Chooses combat targets for managed Berk pets through a goal installed at priority -1 in the
 * target selector. Every tick, Controller drops targets that are disallowed or more than 32 blocks
 * away. Every 20 ticks, staggered by entity id, it looks for a defensive threat, or hunts the
 * nearest eligible mob within 16 blocks if the pet has no target. All target changes go through
 * accept, which calls prepareBerkCombat when a new target actually takes hold. BerkCombatRules and
 * PetCombatRules make the eligibility decisions from facts gathered here.
 */
package com.pribefen.tensuraevolution.core;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

public final class BerkPetCombat {
    private BerkPetCombat() {}
    public static boolean managed(Mob m) { return NativePetCommands.managed(m) && NativePetCommands.isBerk(m); }

    /**
     * The owner id resolves only to a player in the pet's own level; otherwise the result is null.
     */
    private static LivingEntity owner(Mob m) {
        UUID id = MobStatusSystem.owner(m);
        return id == null ? null : m.level().getPlayerByUUID(id);
    }

    private static boolean hurtBy(LivingEntity victim, LivingEntity target) {
        return victim != null && victim.getLastHurtByMob() == target
                && BerkCombatRules.recent(victim.tickCount, victim.getLastHurtByMobTimestamp());
    }

    private static boolean attacked(LivingEntity owner, LivingEntity target) {
        return owner != null && owner.getLastHurtMob() == target
                && BerkCombatRules.recent(owner.tickCount, owner.getLastHurtMobTimestamp());
    }

    /**
     * A null target is always allowed, so clearing a target is never blocked. Dead, removed and
     * spectator entities, and creative players, are rejected before the rules are consulted.
     */
    public static boolean allowTarget(Mob m, LivingEntity target) {
        if (target == null) return true;
        LivingEntity owner = owner(m);
        return target.isAlive() && !target.isRemoved() && !target.isSpectator()
                && (!(target instanceof Player p) || !p.isCreative())
                && BerkCombatRules.allowed(UniversalNaming.behavior(m), UniversalNaming.order(m),
                UniversalNaming.ally(m, target), target instanceof Player,
                target instanceof Mob other && MobStatusSystem.owner(other) != null,
                hurtBy(owner, target), attacked(owner, target), hurtBy(m, target));
    }

    public static boolean fighting(Mob m) {
        LivingEntity target = m.getTarget();
        return managed(m) && NativePetCommands.canOrderMovement(m)
                && target != null && allowTarget(m, target);
    }

    private static boolean usable(Mob m, LivingEntity target, double range) {
        return target != null && allowTarget(m, target) && m.distanceToSqr(target) <= range * range
                && m.canAttack(target) && !target.isInvulnerable()
                && m.isWithinRestriction(target.blockPosition())
                && m.getSensing().hasLineOfSight(target);
    }

    /**
     * Candidates are tried in priority order, each within 32 blocks. First comes the owner's
     * recent victim, for the attacker role only. Then the owner's attacker, then the pet's
     * attacker, and finally the owner's last victim.
     */
    private static LivingEntity defense(Mob m) {
        LivingEntity p = owner(m);
        if (p != null && CompanionRole.of(m) == CompanionRole.ATTACKER
                && attacked(p, p.getLastHurtMob()) && usable(m, p.getLastHurtMob(), 32))
            return p.getLastHurtMob();
        if (p != null && usable(m, p.getLastHurtByMob(), 32)) return p.getLastHurtByMob();
        if (usable(m, m.getLastHurtByMob(), 32)) return m.getLastHurtByMob();
        return p != null && usable(m, p.getLastHurtMob(), 32) ? p.getLastHurtMob() : null;
    }

    private static boolean prey(Mob m, Mob other) {
        return PetCombatRules.candidate(other.isAlive() && !other.isRemoved(), other.isSpectator(), false,
                MobStatusSystem.owner(other) != null, UniversalNaming.ally(m, other),
                m.canAttack(other) && !other.isInvulnerable()
                        && m.isWithinRestriction(other.blockPosition()),
                m.getSensing().hasLineOfSight(other), m.distanceToSqr(other));
    }

    private static void accept(Mob m, LivingEntity next) {
        LivingEntity previous = m.getTarget();
        UniversalNaming.target(m, next);
        // UniversalNaming.target may not apply the change. Combat preparation runs only when the
        // target really switched to next.
        if (next != null && m.getTarget() == next && next != previous)
            NativePetCommands.prepareBerkCombat(m);
    }

    public static void install(Mob m) {
        // Priority -1 runs ahead of every goal with a non-negative priority.
        m.targetSelector.addGoal(-1, new Controller(m));
    }

    private static final class Controller extends Goal {
        private final Mob mob;

        Controller(Mob m) {
            mob = m;
            // Claiming TARGET makes this goal mutually exclusive with other target goals.
            setFlags(EnumSet.of(Flag.TARGET));
        }

        @Override public boolean canUse() { return managed(mob) && !mob.isNoAi() && NativePetCommands.canOrderMovement(mob); }
        @Override public boolean canContinueToUse() { return canUse(); }
        /**
         * Without this, the goal selector ticks running goals only every other tick.
         */
        @Override public boolean requiresUpdateEveryTick() { return true; }
        /**
         * Runs tick at once so a target is chosen on the same tick the goal starts.
         */
        @Override public void start() { tick(); }
        @Override public void stop() {
            if (NativePetCommands.canOrderMovement(mob)) accept(mob, null);
        }

        @Override public void tick() {
            int mode = UniversalNaming.behavior(mob);
            int order = UniversalNaming.order(mob);
            // These behaviour and order values clear any current target and skip all selection.
            if (mode == 1 || order == 2) {
                if (mob.getTarget() != null) accept(mob, null);
                return;
            }
            LivingEntity current = mob.getTarget();
            if (current != null && (!allowTarget(mob, current)
                    || mob.distanceToSqr(current) > 32 * 32))
                accept(mob, null);
            // The entity id offsets the 20-tick cycle so pets do not all search on the same tick.
            if (Math.floorMod(mob.tickCount + mob.getId(), 20) != 0) return;
            LivingEntity threat = defense(mob);
            // A threat replaces any current target, including prey.
            if (threat != null) {
                // Defense must be immediate and independent of ordinary prey discovery.
                if (mob.getTarget() != threat) accept(mob, threat);
                return;
            }
            // An existing valid target is kept, and no prey search runs.
            if (mob.getTarget() != null) return;
            if (!PetCombatRules.hunts(mode, order, false, mob.isNoAi())) return;
            Mob best = null; double nearest = Double.POSITIVE_INFINITY;
            // Searches a box inflated 16 blocks around the pet and keeps the candidate with the
            // smallest squared distance.
            for (Mob other : mob.level().getEntitiesOfClass(Mob.class, mob.getBoundingBox().inflate(16),
                    candidate -> candidate != mob && prey(mob, candidate))) {
                double d = mob.distanceToSqr(other);
                if (d < nearest) { nearest = d; best = other; }
            }
            if (best != null) accept(mob, best);
        }
    }
}
