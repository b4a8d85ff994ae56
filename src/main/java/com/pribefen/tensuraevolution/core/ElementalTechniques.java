/*
 * Tracks conductive marks that Lightning skill damage leaves on targets and spends them in the
 * circuit discharge, and holds cooldown normalisation and targeting helpers shared by the five
 * elemental skills. The damage hook hit stores one mark per attacker in the weakly keyed
 * conductive map. circuit aims, gathers nearby visible targets through explosion events, keeps up
 * to three that carry the caster's mark, and charges cost and cooldown through pay. It then
 * consumes each mark as it deals its share of the damage. Marks expire after MARK_TICKS, are
 * pruned on the next write, and are dropped by forget, unload and clear.
 */
package com.pribefen.tensuraevolution.core;

import com.pribefen.tensuraevolution.network.CastGestureNetwork;
import com.pribefen.tensuraevolution.skill.AirUniqueSkill;
import com.pribefen.tensuraevolution.skill.EarthUniqueSkill;
import com.pribefen.tensuraevolution.skill.FireUniqueSkill;
import com.pribefen.tensuraevolution.skill.LightningUniqueSkill;
import com.pribefen.tensuraevolution.skill.WaterUniqueSkill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageSource;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Techniques shared by the five elemental unique skills.
 */
public final class ElementalTechniques {
    /**
     * Lifetime of a conductive mark in game ticks. remember prunes, and mark rejects, any mark
     * older than this.
     */
    public static final int MARK_TICKS = 200;

    /**
     * One attacker's mark on one target: the level it was placed in (held weakly so a stored mark
     * does not keep a level alive), the game tick it was placed, and its stack count, which
     * remember always sets to 1.
     */
    private record Mark(WeakReference<ServerLevel> world, long tick, int stacks) {}

    /**
     * Maps each target entity to its marks, keyed by attacker UUID. The WeakHashMap drops a target
     * once nothing else references it, and the per-target LinkedHashMaps let the oldest attacker
     * be evicted first.
     */
    private static final Map<LivingEntity, Map<UUID, Mark>> conductive = new WeakHashMap<>();

    private ElementalTechniques() {}

    /** Normalizes the cooldown list to five slots; Lightning's sixth slot moves into the fifth. */
    public static void upgrade(ManasSkillInstance instance) {
        // Non-elemental skills keep their own cooldown layout untouched.
        if (!elemental(instance)) return;
        List<Integer> original = instance.getCooldownList();
        // A null list is treated as empty and so becomes five zeros; the instance's list is left
        // alone until the final set.
        ArrayList<Integer> values = new ArrayList<>(original == null ? List.of() : original);
        // Example: Lightning [1,2,3,4,5,9] becomes [1,2,3,4,9] after this copy and the trim below,
        // so a cooldown on the sixth slot carries over to the fifth.
        if (values.size() > 5 && instance.getSkill() instanceof LightningUniqueSkill) values.set(4, values.get(5));
        while (values.size() > 5) values.removeLast();
        while (values.size() < 5) values.add(0);
        // Writes back only when something changed, so the call from usable on every cast costs
        // nothing for lists that are already normalised.
        if (original == null || !original.equals(values)) instance.setCoolDownList(values);
    }

    /**
     * Maps a stored mode onto the five-slot layout. Non-elemental skills pass through unchanged,
     * Lightning's mode 5 folds into 4 to match upgrade, and any other index outside 0 to 4 falls
     * back to 0; for example, Fire mode 7 becomes 0.
     */
    public static int normalize(ManasSkill skill, int mode) {
        boolean elemental = skill instanceof FireUniqueSkill || skill instanceof WaterUniqueSkill
                || skill instanceof AirUniqueSkill || skill instanceof EarthUniqueSkill
                || skill instanceof LightningUniqueSkill;
        if (!elemental) return mode;
        if (skill instanceof LightningUniqueSkill && mode == 5) return 4;
        return mode >= 0 && mode < 5 ? mode : 0;
    }

    private static void remember(LivingEntity target, LivingEntity attacker) {
        if (!(attacker.level() instanceof ServerLevel world)) return;
        long now = world.getGameTime();
        // The LinkedHashMap keeps attackers in first-insertion order; putting an existing attacker
        // again refreshes its tick but keeps its position.
        Map<UUID, Mark> marks = conductive.computeIfAbsent(target, ignored -> new LinkedHashMap<>());
        // Prunes marks from another or collected level, marks stamped in the future (game time
        // moved back) and marks older than MARK_TICKS, so only live marks count toward the cap.
        marks.entrySet().removeIf(entry -> entry.getValue().world.get() != world
                || now < entry.getValue().tick || now - entry.getValue().tick > MARK_TICKS);
        // Caps each target at eight attackers. A new ninth attacker evicts the earliest inserted
        // one, while an attacker already present just overwrites its own entry.
        if (marks.size() >= 8 && !marks.containsKey(attacker.getUUID())) {
            marks.remove(marks.keySet().iterator().next());
        }
        marks.put(attacker.getUUID(), new Mark(new WeakReference<>(world), now, 1));
    }

    /**
     * Damage hook that marks the target when a Lightning skill hurts it. It reads the final
     * damage, so hits reduced to zero, and client-side events, leave no mark.
     */
    public static void hit(LivingDamageEvent.Post event) {
        DamageSource source = event.getSource();
        if (event.getNewDamage() <= 0f || event.getEntity().level().isClientSide) return;
        LivingEntity attacker = FirePassive.attacker(source);
        LivingEntity target = event.getEntity();
        // Self-hits and targets that are dead, spectating, invulnerable or socially protected get
        // no mark.
        if (attacker == null || !eligible(attacker, target)) return;
        // Only Lightning ability damage in modes other than 4 and 5 marks. circuit builds its
        // damage source with 4, so its own discharge cannot re-mark the targets it just consumed.
        if (source instanceof TensuraDamageSource damageSource
                && damageSource.tensura$getAbilityInstance() != null
                && damageSource.tensura$getAbilityInstance().getSkill() instanceof LightningUniqueSkill
                && damageSource.tensura$getAbilityMode() != 4
                && damageSource.tensura$getAbilityMode() != 5) {
            remember(target, attacker);
        }
    }

    /**
     * True only for a non-null instance of one of the five elemental skill classes.
     */
    public static boolean elemental(ManasSkillInstance instance) {
        if (instance == null) return false;
        ManasSkill skill = instance.getSkill();
        return skill instanceof FireUniqueSkill || skill instanceof AirUniqueSkill
                || skill instanceof WaterUniqueSkill || skill instanceof EarthUniqueSkill
                || skill instanceof LightningUniqueSkill;
    }

    /**
     * Returns the stack count of attacker's mark on target, or 0 when there is no mark, it belongs
     * to another level, or its age is outside 0 to MARK_TICKS. With consume set, the mark is
     * removed before the checks, so a stale mark is still deleted but yields 0. Example: a mark
     * placed at tick 1000 and read at 1150 has age 150 and returns 1; read at 1201 it returns 0.
     */
    public static int mark(Map<LivingEntity, Map<UUID, Mark>> store, LivingEntity target, LivingEntity attacker, boolean consume) {
        Map<UUID, Mark> marks = store.get(target);
        if (marks == null) return 0;
        Mark mark = marks.get(attacker.getUUID());
        if (mark == null) return 0;
        if (consume) marks.remove(attacker.getUUID());
        long age = attacker.level().getGameTime() - mark.tick;
        return mark.world.get() == attacker.level() && age >= 0L && age <= MARK_TICKS ? mark.stacks : 0;
    }

    /**
     * Target filter for marking, aiming and area hits. It rejects the attacker itself, dead,
     * removed or spectating entities, anyone SocialCombat protects from this attacker, and players
     * whose abilities are invulnerable.
     */
    public static boolean eligible(LivingEntity attacker, LivingEntity target) {
        return target != attacker && target.isAlive() && !target.isRemoved() && !target.isSpectator()
                && !SocialCombat.protects(attacker, target)
                && (!(target instanceof Player player) || !player.getAbilities().invulnerable);
    }

    /**
     * Gate for every technique: the caster is server side, alive and able to interact with the
     * skill, the loadout allows the technique, and BloodControl is not blocking.
     */
    private static boolean usable(LivingEntity living, ManasSkillInstance instance) {
        if (living.level().isClientSide || living.isSpectator() || !living.isAlive() || living.isRemoved()
                || instance == null || !instance.canInteractSkill(living)) return false;
        // Normalises the cooldown list before any mode lookup, so slot 4 exists when pay checks
        // and sets it.
        upgrade(instance);
        return elemental(instance) && ElementalLoadout.technique(living, instance, instance.getSkillId())
                && !BloodControl.blocked(living);
    }

    /**
     * Spends a cast in a fixed order: usability, then cooldown, then mana. The cooldown, mastery
     * point and dirty flag are applied only after payment succeeds, so a failed payment leaves the
     * skill ready.
     */
    private static boolean pay(LivingEntity living, ManasSkillInstance instance, int mode,
                               double base, int cooldown) {
        if (!usable(living, instance) || instance.onCoolDown(mode)) return false;
        // The base cost is multiplied by CopySystem.cost for this instance; for example, a base of
        // 100 with a multiplier of 1.5 asks FireSystem.pay for 150.
        if (!FireSystem.pay(living, base * CopySystem.cost(instance))) {
            notice(living, "lack_mp");
            return false;
        }
        instance.setCoolDown(cooldown, mode);
        instance.addMasteryPoint(living);
        instance.markDirty();
        return true;
    }

    /**
     * Shows a translated hint on a player's action bar; other entities get nothing.
     */
    private static void notice(LivingEntity living, String reason) {
        if (living instanceof ServerPlayer player) {
            player.displayClientMessage(Component.translatable("skill.tensuraevolution.technique." + reason), true);
        }
    }

    /**
     * Plays at the owner's position with no excluded player, so the caster hears it too.
     */
    private static void sound(LivingEntity owner, SoundEvent event, float volume, float pitch) {
        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(), event, SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * A point counts only if its chunk is loaded and it lies inside the world border.
     */
    private static boolean loaded(ServerLevel level, Vec3 point) {
        return level.hasChunkAt(BlockPos.containing(point)) && level.getWorldBorder().isWithinBounds(BlockPos.containing(point));
    }

    /** Reject unresolved sight lines instead of treating not-yet-generated chunks as clear air. */
    private static boolean sight(ServerLevel level, Vec3 start, Vec3 end, LivingEntity owner) {
        // Checks the two mixed corner points of the segment first, rejecting early before
        // sampling.
        if (!loaded(level, new Vec3(start.x, start.y, end.z)) || !loaded(level, new Vec3(end.x, end.y, start.z))) {
            return false;
        }
        // Samples about once per block along the line, both ends included: a 4.3-block line gives
        // 5 steps and checks 6 points at t = 0, 0.2 and so on up to 1.
        int samples = Math.max(1, (int) Math.ceil(start.distanceTo(end)));
        for (int sample = 0; sample <= samples; sample++) {
            if (!loaded(level, start.lerp(end, (double) sample / samples))) return false;
        }
        // Only block colliders count and fluids are ignored; a MISS means nothing solid lies
        // between the points.
        return level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner)).getType() == HitResult.Type.MISS;
    }

    /**
     * Returns the centre of the first eligible living entity on the eye line up to the block hit,
     * or otherwise the block hit point itself.
     */
    public static Vec3 aim(LivingEntity caster, int range) {
        Vec3 start = caster.getEyePosition();
        Vec3 block = AirSystem.aimLoaded(caster, range).getLocation();
        // The search box spans the ray and is grown by one block to catch entities grazing the
        // line; the squared-distance bound keeps hits no farther than the block.
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(caster, start, block,
                new AABB(start, block).inflate(1.0),
                target -> target instanceof LivingEntity living && eligible(caster, living),
                start.distanceToSqr(block));
        return entityHit == null ? block : entityHit.getEntity().getBoundingBox().getCenter();
    }

    /**
     * Gathers area targets through explosion events, so handlers can veto or trim the set. The
     * explosion is only passed to those events and is never detonated here, and KEEP leaves blocks
     * intact.
     */
    private static List<LivingEntity> targets(ServerLevel level, LivingEntity caster, Vec3 center, double radius) {
        if (!loaded(level, center)) return List.of();
        Explosion explosion = new Explosion(level, caster, center.x, center.y, center.z,
                (float) radius, false, Explosion.BlockInteraction.KEEP);
        // A cancelled start event means no targets at all.
        if (NeoForge.EVENT_BUS.post(new ExplosionEvent.Start(level, explosion)).isCanceled()) return List.of();
        // Runs a cube query first, then a sphere test on bounding-box centres and a line-of-sight
        // check from the centre.
        ArrayList<Entity> proposed = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius), target -> eligible(caster, target)
                        && target.getBoundingBox().getCenter().distanceToSqr(center) <= radius * radius
                        && sight(level, center, target.getBoundingBox().getCenter(), caster)));
        // Snapshot of the proposed set: entities that Detonate listeners add are discarded, while
        // their removals still take effect.
        HashSet<Entity> accepted = new HashSet<>(proposed);
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, explosion, proposed));
        // The result is capped at 32 in list order after a final eligibility check.
        return proposed.stream().filter(accepted::contains).filter(LivingEntity.class::isInstance)
                .map(LivingEntity.class::cast)
                .filter(target -> eligible(caster, target))
                .limit(32).toList();
    }

    /** Discharges up to three of the caster's conductive marks near the aimed point, arcing from target to target. */
    public static void circuit(ManasSkillInstance instance, LivingEntity caster) {
        // Only Lightning skill instances can cast this.
        if (!usable(caster, instance) || !(instance.getSkill() instanceof LightningUniqueSkill)) return;
        ServerLevel level = (ServerLevel) caster.level();
        // Aims up to 32 blocks and searches a 6-block radius around that point; marks are only
        // read here, not consumed.
        Vec3 point = aim(caster, 32);
        List<LivingEntity> triggered = targets(level, caster, point, 6).stream()
                .filter(target -> mark(conductive, target, caster, false) > 0)
                .limit(3).toList();
        // With no marked target there is no cost and no cooldown, only a hint.
        if (triggered.isEmpty()) {
            notice(caster, "no_marks");
            return;
        }
        // Charges CIRCUIT_COST on mode 4 with an 8-tick cooldown. It stops silently on cooldown or
        // when usable fails, and shows a lack_mp hint when mana falls short.
        if (!pay(caster, instance, 4, SkillsConfig.CIRCUIT_COST.get(), 8)) return;
        CastGestureNetwork.send(caster, 4, 3, true);
        sound(caster, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.5f, 1.4f);
        // Total damage is shared: 120, or 180 when mastered, times DAMAGE_SCALE, divided by the
        // target count. For example, unmastered with scale 1.0 and three targets gives 40 each.
        float damage = (float) ((instance.isMastered(caster) ? 180 : 120)
                * LightningConfig.DAMAGE_SCALE.get() / triggered.size());
        // The arc starts at the caster's hand and then chains from each target's centre to the
        // next.
        Vec3 arcFrom = FireSystem.hand(caster);
        for (LivingEntity target : triggered) {
            // The mark is consumed before hurt, so it is gone even if the hit is cancelled.
            mark(conductive, target, caster, true);
            target.hurt(LightningSystem.source(caster, instance, 4, SkillsConfig.CIRCUIT_COST.get()), damage);
            ElementalEffects.lightning(level, arcFrom, target.getBoundingBox().getCenter());
            arcFrom = target.getBoundingBox().getCenter();
        }
    }

    /**
     * Removes every mark this entity placed as an attacker, across all targets.
     */
    public static void forget(LivingEntity owner) {
        for (Map<UUID, Mark> marks : conductive.values()) marks.remove(owner.getUUID());
    }

    /**
     * On level unload, drops marks placed in that level and marks whose level has already been
     * collected.
     */
    public static void unload(LevelEvent.Unload event) {
        for (Map<UUID, Mark> marks : conductive.values()) {
            marks.entrySet().removeIf(entry -> entry.getValue().world.get() == null
                    || entry.getValue().world.get() == event.getLevel());
        }
    }

    /**
     * Drops every target and mark at once.
     */
    public static void clear() {
        conductive.clear();
    }
}
