/*
 * Turns owned, named mobs that are neither tamable animals nor Tensura subordinates into
 * commandable pets, and routes orders, stance and combat for them and for natively supported pets.
 * A mob counts as a generic pet when its persistent data holds the KEY flag and its Tensura
 * existence has a permanent owner; bind and onJoin set that flag. install then attaches the Follow
 * and Hunt goals once per mob. Event handlers run on join, on a staggered per-mob tick, on
 * incoming damage and on griefing checks. The /tensurarpg pet command resolves the mob the player
 * looks at and passes the order to command, which writes TEA_PetOrder and TEA_PetBehavior or
 * delegates to NativePetCommands or SubordinateHelper.
 */
package com.pribefen.tensuraevolution.core;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public final class UniversalNaming {
    /**
     * Persistent-data flag marking a generic pet; generic also needs a permanent owner, so the
     * flag alone is not enough.
     */
    private static final String KEY = "TEA_NamedPet_v1";
    /**
     * Records mobs that already received their goals, because install runs again on join, on each
     * command and on each tick check. Weak keys let unloaded mobs be reclaimed.
     */
    private static final WeakHashMap<Mob, Boolean> installed = new WeakHashMap<>();

    private UniversalNaming() {}

    public static UUID permanentOwner(Mob mob) {
        return TensuraStorages.getExistenceFrom(mob).getPermanentOwner();
    }

    /**
     * A flagged mob whose permanent owner is later cleared stops counting as generic, which also
     * switches off its Follow and order handling.
     */
    public static boolean generic(Mob mob) {
        return mob.getPersistentData().getBoolean(KEY) && permanentOwner(mob) != null;
    }

    /**
     * Does nothing unless the candidate is a live Mob and the player is its permanent owner.
     * Untamed tamable animals are tamed, and only mobs that are neither subordinates nor tamable
     * get the flag and goals. Every bound mob becomes persistent and drops its target and anger
     * before it is claimed.
     */
    public static void bind(LivingEntity candidate, ServerPlayer player) {
        if (!(candidate instanceof Mob mob) || !mob.isAlive() || mob.isRemoved()
                || player == null || !player.getUUID().equals(permanentOwner(mob))) return;
        if (mob instanceof TamableAnimal tamable && !tamable.isTame()) {
            tamable.tame(player);
        }
        if (!(mob instanceof ISubordinate) && !(mob instanceof TamableAnimal)) {
            mob.getPersistentData().putBoolean(KEY, true);
            install(mob);
        }
        mob.setPersistenceRequired();
        mob.setTarget(null);
        if (mob instanceof NeutralMob angry) angry.stopBeingAngry();
        MobStatusSystem.claim(mob);
    }

    /**
     * putIfAbsent runs only after the controllable and owner checks pass, so a mob refused now can
     * still install later; once recorded, later calls return at once.
     */
    private static void install(Mob mob) {
        if (!controllable(mob) || MobStatusSystem.owner(mob) == null
                || installed.putIfAbsent(mob, Boolean.TRUE) != null) return;
        // Berk mobs get BerkPetCombat's setup instead of the Follow and Hunt goals here.
        if (NativePetCommands.isBerk(mob)) {
            BerkPetCombat.install(mob);
            return;
        }
        if (generic(mob)) {
            // A missing TEA_PetOrder reads as 0 (follow), so villagers are seeded with 1 (wander)
            // unless an order was already stored.
            if (mob instanceof Villager && !mob.getPersistentData().contains("TEA_PetOrder")) {
                mob.getPersistentData().putInt("TEA_PetOrder", 1);
            }
            mob.goalSelector.addGoal(0, new Follow(mob));
        }
        mob.targetSelector.addGoal(0, new Hunt(mob));
    }

    public static boolean controllable(Mob mob) {
        return generic(mob) || mob instanceof ISubordinate || NativePetCommands.supports(mob);
    }
    /**
     * Order codes match command: 0 follow, 1 wander, 2 stay, and -1 for mobs with no order. Native
     * support wins for non-subordinates, Berk mobs or managed mobs; otherwise the stored generic
     * value is used, then the subordinate's sit and wander flags.
     */
    public static int order(Mob mob) {
        if (NativePetCommands.supports(mob) && (!(mob instanceof ISubordinate)
                || NativePetCommands.isBerk(mob) || NativePetCommands.managed(mob))) {
            return NativePetCommands.order(mob);
        }
        if (generic(mob)) return mob.getPersistentData().getInt("TEA_PetOrder");
        return mob instanceof ISubordinate subordinate
                ? (subordinate.isOrderedToSit() ? 2
                : subordinate.isWandering() ? 1 : 0) : -1;
    }
    /**
     * Stance codes: 0 neutral, 1 passive, 2 aggressive, 3 protect. && binds tighter than ||, so a
     * managed native subordinate that never got a stance command has no TEA_PetBehavior key and
     * falls back to getBehaviour.
     */
    public static int behavior(Mob mob) {
        return generic(mob) || NativePetCommands.supports(mob)
                && (!(mob instanceof ISubordinate) || NativePetCommands.managed(mob)
                && mob.getPersistentData().contains("TEA_PetBehavior"))
                ? mob.getPersistentData().getInt("TEA_PetBehavior")
                : mob instanceof ISubordinate subordinate ? subordinate.getBehaviour() : -1;
    }
    /**
     * Server side only. The generic test is ORed with "managed and staying", so a managed native
     * pet is held here only while ordered to stay. PetOrders then decides from the order, whether
     * a target exists and whether the mob is riding or ridden.
     */
    public static boolean controlsMovement(Mob mob) {
        return !mob.level().isClientSide && (generic(mob) || NativePetCommands.managed(mob)
                && order(mob) == 2) && PetOrders.controlsMovement(order(mob), mob.getTarget() != null,
                mob.isPassenger() || mob.isVehicle());
    }
    public static void move(Mob mob) {
        if (!controlsMovement(mob)) return;
        Player owner = mob.level().getPlayerByUUID(permanentOwner(mob));
        // Staying, an absent owner or being within 2 blocks (4.0 is squared) stops the mob fully.
        // Vertical velocity is kept so falling continues.
        if (order(mob) == 2 || owner == null || mob.distanceToSqr(owner) <= 4.0) {
            mob.getNavigation().stop();
            mob.setSpeed(0);
            mob.setZza(0);
            mob.setXxa(0);
            mob.setDeltaMovement(0, mob.getDeltaMovement().y, 0);
            return;
        }
        mob.getLookControl().setLookAt(owner, 10, 40);
        // Between 2 and 4 blocks (16.0 squared) the mob only turns to look. Beyond that it repaths
        // at speed 1.1 every tenth tick rather than rebuilding the path each tick.
        if (mob.tickCount % 10 == 0 && mob.distanceToSqr(owner) > 16.0) mob.getNavigation().moveTo(owner, 1.1);
    }

    /**
     * Allied means the mob itself, a team ally of the mob or of its online owner, the owner, or
     * another mob with the same MobStatusSystem owner.
     */
    private static boolean nativeAlly(Mob mob, Entity target) {
        UUID id = MobStatusSystem.owner(mob);
        Player owner = id == null ? null : mob.level().getPlayerByUUID(id);
        return mob == target || mob.isAlliedTo(target)
                || owner != null && owner.isAlliedTo(target)
                || id != null && (id.equals(target.getUUID()) || target instanceof Mob other
                && id.equals(MobStatusSystem.owner(other)));
    }

    public static boolean ally(Mob mob, Entity target) {
        return nativeAlly(mob, target) || SocialCombat.allied(mob, target);
    }

    /**
     * Differs from ally only in the SocialCombat test; onDamage uses it to block hits from Berk
     * pets.
     */
    public static boolean damageAlly(Mob mob, Entity target) {
        return nativeAlly(mob, target) || SocialCombat.protects(mob, target);
    }

    /**
     * The owner's attacker wins if it hurt the owner within 200 ticks. Otherwise, unless the
     * stance is protect, the mob the owner last hit within 200 ticks is used. Example: hurt at
     * tick 1000, checked at 1150, gives 150 < 200 and the attacker is returned; at 1200 it is not.
     */
    private static LivingEntity threat(Mob mob) {
        UUID owner = MobStatusSystem.owner(mob);
        Player player = owner == null ? null : mob.level().getPlayerByUUID(owner);
        if (player == null) return null;
        LivingEntity hit = player.getLastHurtByMob();
        if (hit != null && player.tickCount - player.getLastHurtByMobTimestamp() < 200
                && hit.isAlive() && !ally(mob, hit)) return hit;
        if (behavior(mob) == 3) return null;
        hit = player.getLastHurtMob();
        return hit != null && player.tickCount - player.getLastHurtMobTimestamp() < 200
                && hit.isAlive() && !ally(mob, hit) ? hit : null;
    }

    /**
     * Null is always allowed so targets can be cleared. Allies are always refused, and passive
     * refuses everything. Aggressive allows any non-player, and every other case allows only the
     * current threat, which can be a player.
     */
    public static boolean allowTarget(Mob mob, LivingEntity target) {
        if (target == null) return true;
        if (ally(mob, target)) return false;
        if (BerkPetCombat.managed(mob)) return BerkPetCombat.allowTarget(mob, target);
        int mode = behavior(mob);
        if (mode == 1) return false;
        return mode == 2 && !(target instanceof Player) || target == threat(mob);
    }

    private static boolean hunts(Mob mob) {
        return controllable(mob) && MobStatusSystem.owner(mob) != null
                && PetCombatRules.hunts(behavior(mob), order(mob),
                mob.isPassenger() || mob.isVehicle(), mob.isNoAi());
    }

    /**
     * Only Mobs qualify; liveness, ownership, alliance, attackability within the home restriction,
     * sight and squared distance are all handed to PetCombatRules.
     */
    private static boolean candidate(Mob mob, LivingEntity target) {
        return target instanceof Mob other && PetCombatRules.candidate(
                target.isAlive() && !target.isRemoved(), target.isSpectator(), false,
                MobStatusSystem.owner(other) != null, ally(mob, target),
                mob.canAttack(target) && !target.isInvulnerable()
                        && mob.isWithinRestriction(target.blockPosition()),
                mob.getSensing().hasLineOfSight(target), mob.distanceToSqr(target));
    }

    /**
     * Mobs whose Brain lacks the ATTACK_TARGET memory keep only the setTarget result. Reading the
     * raw target afterwards copies whatever setTarget actually stored, not the requested value.
     */
    static void target(Mob mob, LivingEntity target) {
        mob.setTarget(target);
        if (mob.getBrain().checkMemory(MemoryModuleType.ATTACK_TARGET, MemoryStatus.REGISTERED)) {
            // Mirror the target the mob actually accepted into Brain memory, including null.
            var accepted = ((MobTargetAccess) mob).tensuraevolution$rawTarget();
            if (accepted != null) mob.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, accepted);
            else mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
        }
    }

    /**
     * Supported pets refuse movement orders when they cannot be ordered to move, but still take
     * stances. Subordinates also get the SubordinateHelper call. Any unknown string, including
     * "neutral", becomes behavior 0.
     */
    public static void command(Mob mob, String command) {
        if (NativePetCommands.supports(mob)) {
            // Movement orders need canOrderMovement; stance orders always apply.
            if ((command.equals("stay") || command.equals("follow") || command.equals("wander"))
                    && !NativePetCommands.canOrderMovement(mob)) return;
            if (mob instanceof ISubordinate) nativeCommand(mob, command);
            switch (command) {
                case "stay" -> NativePetCommands.apply(mob, 2);
                case "follow" -> NativePetCommands.apply(mob, 0);
                case "wander" -> NativePetCommands.apply(mob, 1);
                case "passive" -> mob.getPersistentData().putInt("TEA_PetBehavior", 1);
                case "aggressive" -> mob.getPersistentData().putInt("TEA_PetBehavior", 2);
                case "protect" -> mob.getPersistentData().putInt("TEA_PetBehavior", 3);
                default -> mob.getPersistentData().putInt("TEA_PetBehavior", 0);
            }
            mob.getPersistentData().putBoolean("TEA_NativePetCommands", true);
            target(mob, null);
            mob.getNavigation().stop();
            if (NativePetCommands.canOrderMovement(mob)) NativePetCommands.resetBerkCombat(mob);
            install(mob);
            return;
        }
        // Mobs that are neither supported nor generic only get the SubordinateHelper call; their
        // target and navigation are left untouched.
        if (!generic(mob)) { nativeCommand(mob, command); return; }
        switch (command) {
            case "stay" -> mob.getPersistentData().putInt("TEA_PetOrder", 2);
            case "follow" -> mob.getPersistentData().putInt("TEA_PetOrder", 0);
            case "wander" -> mob.getPersistentData().putInt("TEA_PetOrder", 1);
            case "passive" -> mob.getPersistentData().putInt("TEA_PetBehavior", 1);
            case "aggressive" -> mob.getPersistentData().putInt("TEA_PetBehavior", 2);
            case "protect" -> mob.getPersistentData().putInt("TEA_PetBehavior", 3);
            default -> mob.getPersistentData().putInt("TEA_PetBehavior", 0);
        }
        target(mob, null);
        mob.getNavigation().stop();
        // Brain-driven generic pets would otherwise keep running their current behaviours toward
        // an old walk target after the order changes.
        if (mob.level() instanceof ServerLevel server) {
            ((Brain) mob.getBrain()).stopAll(server, mob);
            mob.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            mob.getBrain().eraseMemory(MemoryModuleType.PATH);
        }
    }

    private static void nativeCommand(Mob mob, String command) {
        switch (command) {
            case "stay" -> SubordinateHelper.setStay(mob);
            case "follow" -> SubordinateHelper.setFollow(mob);
            case "wander" -> SubordinateHelper.setWander(mob);
            case "passive" -> SubordinateHelper.setPassive(mob);
            case "aggressive" -> SubordinateHelper.setAggressive(mob);
            case "protect" -> SubordinateHelper.setProtect(mob);
            default -> SubordinateHelper.setNeutral(mob);
        }
    }

    /**
     * Naming an owned mob is enough to make it a generic pet on load. install is called for every
     * mob because it filters itself.
     */
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof Mob mob)) return;
        if (permanentOwner(mob) != null && TensuraStorages.getExistenceFrom(mob).getName() != null
                && !(mob instanceof ISubordinate) && !(mob instanceof TamableAnimal)) {
            mob.getPersistentData().putBoolean(KEY, true);
            mob.setPersistenceRequired();
        }
        install(mob);
    }

    public static void onTick(EntityTickEvent.Post event) {
        // floorMod staggers the work to once every 20 ticks per mob, offset by id. Example: id 7
        // runs at tickCount 13, 33, 53 because 13 + 7 = 20.
        if (!(event.getEntity() instanceof Mob mob) || mob.level().isClientSide
                || !mob.isAlive() || mob.isNoAi()
                || Math.floorMod(mob.tickCount + mob.getId(), 20) != 0
                || !controllable(mob) || MobStatusSystem.owner(mob) == null) return;
        install(mob);
        // Berk pets handle their own targeting.
        if (BerkPetCombat.managed(mob)) return;
        // Drop targets that are dead or no longer allowed.
        if ((generic(mob) || NativePetCommands.managed(mob)) && mob.getTarget() != null
                && (!mob.getTarget().isAlive() || !allowTarget(mob, mob.getTarget()))) target(mob, null);
        // While hunting, the current target is rechecked. With none, the closest candidate by
        // squared distance within a box grown by 16 is chosen. The return skips the owner-threat
        // path below.
        if (hunts(mob)) {
            LivingEntity current = mob.getTarget();
            if (current != null && !candidate(mob, current)) target(mob, null);
            if (mob.getTarget() == null) {
                List<Mob> nearby = mob.level().getEntitiesOfClass(Mob.class,
                        mob.getBoundingBox().inflate(16), nearbyMob -> nearbyMob != mob && candidate(mob, nearbyMob));
                Mob nearest = null; double best = Double.POSITIVE_INFINITY;
                for (Mob other : nearby) {
                    double distance = mob.distanceToSqr(other);
                    if (distance < best) { nearest = other; best = distance; }
                }
                if (nearest != null) target(mob, nearest);
            } else target(mob, mob.getTarget());
            return;
        }
        // Non-hunting pets that are not passive adopt the owner's threat only within 32 blocks
        // (1024 squared).
        if ((generic(mob) || NativePetCommands.managed(mob)) && behavior(mob) != 1) {
            LivingEntity hit = threat(mob);
            if (hit != null && mob.distanceToSqr(hit) <= 1024.0) target(mob, hit);
        }
    }

    /**
     * Three cancel checks run in order. The first covers Berk attackers, including their
     * projectiles. The second covers mob-on-mob hits where either side is generic and both share
     * an owner. The third covers a generic attacker hitting something allowTarget refuses.
     */
    public static void onDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide) return;
        Entity source = event.getSource().getEntity();
        // The projectile's shooter replaces the source only for Berk shooters; the later checks
        // read the source entity directly.
        if (event.getSource().getDirectEntity() instanceof Projectile projectile
                && projectile.getOwner() instanceof Mob shooter
                && BerkPetCombat.managed(shooter)) source = shooter;
        // A Berk pet's hit is cancelled on a damage ally. It is also cancelled when the pet can be
        // ordered to move, Berk rules refuse the victim, and the pet is passive, staying or not
        // socially allied with it.
        if (source instanceof Mob sourceMob && (BerkPetCombat.managed(sourceMob)
                && (damageAlly(sourceMob, event.getEntity())
                || NativePetCommands.canOrderMovement(sourceMob)
                && !BerkPetCombat.allowTarget(sourceMob, event.getEntity())
                && (behavior(sourceMob) == 1
                || order(sourceMob) == 2
                || !SocialCombat.allied(sourceMob, event.getEntity()))))) {
            event.setCanceled(true);
            return;
        }
        if (event.getSource().getEntity() instanceof Mob attacker
                && event.getEntity() instanceof Mob victim
                && (generic(attacker) || generic(victim))) {
            UUID id = MobStatusSystem.owner(attacker);
            if (id != null && id.equals(MobStatusSystem.owner(victim))) {
                event.setCanceled(true);
                return;
            }
        }
        if (event.getSource().getEntity() instanceof Mob mob && !mob.level().isClientSide
                && generic(mob) && !allowTarget(mob, event.getEntity())) event.setCanceled(true);
    }

    public static void onGrief(EntityMobGriefingEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || mob.level().isClientSide
                || !generic(mob) || mob instanceof Villager) return;
        // Named pets other than villagers may not alter terrain.
        event.setCanGrief(false);
    }

    /**
     * Casts a ray from the eyes along the look vector for range blocks. The search box is the
     * player's box stretched along the ray and grown by 1, and the distance limit is passed
     * squared. A hit part resolves to its parent mob, which must also be in line of sight, or null
     * is returned.
     */
    public static Mob targeted(ServerPlayer player, double range) {
        Vec3 start = player.getEyePosition();
        Vec3 end = start.add(player.getLookAngle().scale(range));
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(player, start, end,
                player.getBoundingBox().expandTowards(end.subtract(start)).inflate(1.0),
                // Multipart mobs may be hit through one of their parts.
                entity -> entity instanceof Mob || entity instanceof PartEntity<?>,
                range * range);
        if (hit == null) return null;
        Entity entity = hit.getEntity();
        if (entity instanceof PartEntity<?> part) entity = part.getParent();
        return entity instanceof Mob mob && player.hasLineOfSight(mob) ? mob : null;
    }

    public static void commands(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("tensurarpg");
        LiteralArgumentBuilder<CommandSourceStack> pet = Commands.literal("pet");
        for (String order : List.of("follow", "stay", "wander", "neutral", "passive", "aggressive", "protect")) {
            pet.then(Commands.literal(order).executes(context -> {
                ServerPlayer player = context.getSource().getPlayerOrException();
                Mob mob = targeted(player, 8.0);
                // Ownership here is MobStatusSystem's owner, not the permanent owner; 0 reports
                // failure and 1 success to Brigadier.
                if (mob == null || !player.getUUID().equals(MobStatusSystem.owner(mob))) {
                    player.sendSystemMessage(LocalizedText.component("Olhe para um pet seu, a at\u00e9 8 blocos."));
                    return 0;
                }
                command(mob, order);
                player.sendSystemMessage(LocalizedText.component("[Pet] " + order));
                return 1;
            }));
        }
        dispatcher.register(root.then(pet));
    }

    /**
     * Holding MOVE, LOOK and JUMP at priority 0 blocks other goals that use those flags while
     * movement is controlled. stop halts any path left from the last tick.
     */
    private static final class Follow extends Goal {
        private final Mob mob;
        Follow(Mob mob) {
            this.mob = mob;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }
        public boolean canUse() { return controlsMovement(mob); }
        public boolean canContinueToUse() { return controlsMovement(mob); }
        public boolean requiresUpdateEveryTick() { return true; }
        public void tick() { move(mob); }
        public void stop() { mob.getNavigation().stop(); }
    }

    /**
     * Has no tick. At priority 0 it holds the TARGET flag while hunts is true, blocking other
     * target goals that use it; onTick chooses the actual target.
     */
    private static final class Hunt extends Goal {
        private final Mob mob;
        Hunt(Mob mob) {
            this.mob = mob;
            setFlags(EnumSet.of(Flag.TARGET));
        }
        public boolean canUse() { return hunts(mob); }
        public boolean canContinueToUse() { return hunts(mob); }
    }
}
