/*
 * Keeps the server-side Air skill state in static maps keyed by entity UUID: storm charges, aura
 * and oxygen toggles, live hurricanes, tracked blade debris and short-lived lift marks. The skill
 * entry points (blade, gust, aura, oxygen, charge) each check owned(), pay magicules through
 * FireSystem, and update skill tags and mastery. tickToggles runs per entity to bill the toggles
 * and stop them when ownership lapses. postLevel runs once per server level tick to bill charges,
 * expire lifts and tick storms under shared terrain budgets. clear and stopAll tear this state
 * down for one entity or for everything.
 */
package com.pribefen.tensuraevolution.core;

import com.pribefen.tensuraevolution.entity.AirProjectile;
import com.pribefen.tensuraevolution.network.CastGestureNetwork;
import com.pribefen.tensuraevolution.network.ChargePreviewNetwork;
import com.pribefen.tensuraevolution.skill.AirUniqueSkill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Server-authoritative Air state */
public final class AirSystem {
    public static final ResourceLocation ID = ResourceLocation.parse("tensurarpg:air");
    public static final ResourceLocation PROJECTILE_ID = ResourceLocation.parse("tensurarpg:air_blade");
    /**
     * Null until register handles the entity-type registry event, so blade must not run before
     * registration.
     */
    public static EntityType<AirProjectile> PROJECTILE;
    /**
     * One charge per owner UUID; beginCharge refuses a second one while an entry exists.
     */
    private static final Map<UUID, Charge> charges = new HashMap<>();
    private static final Map<UUID, Toggle> auras = new HashMap<>();
    private static final Map<UUID, Toggle> oxygen = new HashMap<>();
    /**
     * Order matters: postLevel hands the shared terrain budgets out in list order and rotates the
     * list after each tick.
     */
    private static final List<AirHurricane> storms = new ArrayList<>();
    /**
     * Air projectiles tracked so debrisCount can count them per level and clear can discard an
     * owner's ones.
     */
    private static final Set<AirProjectile> debris = new HashSet<>();
    private record Lift(Level level, long tick) {}
    /**
     * Game time of the last markLift per entity; windLifted reads it and postLevel expires it
     * after two ticks.
     */
    private static final Map<UUID, Lift> lifts = new HashMap<>();
    /**
     * Skill-tag flag kept in step with whether the oxygen map holds an entry for the owner.
     */
    public static final String OXYGEN_ACTIVE = "AirOxygenActive";

    /**
     * The cast selects the Entity overload; without it the call would resolve to this method again
     * and recurse.
     */
    public static void markLift(LivingEntity target) { markLift((Entity) target); }

    public static void markLift(Entity target) {
        lifts.put(target.getUUID(), new Lift(target.level(), target.level().getGameTime()));
    }

    /**
     * True only in the level where the mark was made and for 0 to 2 ticks after it: marked at tick
     * 100, it holds at 100, 101 and 102, fails at 103, and fails if game time reads below the
     * mark.
     */
    public static boolean windLifted(Entity target) {
        if (target == null)
            return false;
        Lift lift = lifts.get(target.getUUID());
        return lift != null && lift.level == target.level()
                && target.level().getGameTime() - lift.tick >= 0
                && target.level().getGameTime() - lift.tick <= 2;
    }

    /** Storm charge in progress; its cost is paid once per tick while held. */
    private static final class Charge {
        final LivingEntity owner;
        final ManasSkillInstance skill;
        long held; long paid; int ticks;
        /**
         * held and paid start at the creation tick, so postLevel neither expires the charge nor
         * bills it again on that same tick.
         */
        Charge(LivingEntity e, ManasSkillInstance i) { owner = e; skill = i; held = paid = e.level().getGameTime(); }
    }

    private static final class Toggle {
        final LivingEntity owner;
        final ManasSkillInstance skill;
        /**
         * Long.MIN_VALUE never equals a game time, so the first tick check always treats the
         * toggle as unpaid.
         */
        long paid = Long.MIN_VALUE;
        long mastery;
        /**
         * Victim UUID to the game time it was first seen in the oxygen field; drives the
         * exposure-scaled damage.
         */
        final Map<UUID, Long> exposed = new HashMap<>();
        Toggle(LivingEntity e, ManasSkillInstance i) { owner=e; skill=i; mastery = e.level().getGameTime(); }
    }

    private AirSystem() {}

    /**
     * Called for every registry event; it acts only on the skill registry (and only if ID is not
     * already present) and on the entity-type registry.
     */
    public static void register(RegisterEvent e) {
        ResourceKey<Registry<ManasSkill>> registry = SkillAPI.getSkillRegistryKey();
        if (e.getRegistryKey().equals(registry) && !e.getRegistry(registry).containsKey(ID))
            e.register(registry, ID, AirUniqueSkill::new);
        if (e.getRegistryKey().equals(Registries.ENTITY_TYPE)) {
            PROJECTILE = EntityType.Builder.of(AirProjectile::new, MobCategory.MISC)
                    .sized(0.3F, 0.3F).clientTrackingRange(16).updateInterval(1)
                    .build(PROJECTILE_ID.toString());
            e.register(Registries.ENTITY_TYPE, PROJECTILE_ID, () -> PROJECTILE);
        }
    }

    /**
     * Fails on the client side, so every entry point gated by it does nothing there; the instance
     * must be the entity's own Air skill by identity or one CopySystem authorizes.
     */
    public static boolean owned(LivingEntity e, ManasSkillInstance i) {
        return e != null && i != null && !e.level().isClientSide && e.isAlive() && !e.isRemoved()
                && (SkillAPI.getSkillsFrom(e).getSkill(ID).orElse(null) == i
                || CopySystem.authorized(e, i))
                && i.canInteractSkill(e)
                && ElementalLoadout.technique(e, i, ID);
    }

    /**
     * The true flag shows the text on the action bar instead of in chat.
     */
    public static void message(LivingEntity e, String key, Object... args) {
        if (e instanceof ServerPlayer p)
            p.displayClientMessage(Component.translatable("skill.tensuraevolution.air." + key, args), true);
    }

    /**
     * mode picks the recorded cost: 0 is the blade cost, 1 is one gust pulse, any other mode
     * records 0. A pulse fires every 10 ticks, so GUST_COST * 10 / 20 is half the per-second cost,
     * e.g. 40 becomes 20.
     */
    public static DamageSource source(LivingEntity e, ManasSkillInstance i, int mode) {
        DamageSource source = ((AirUniqueSkill) i.getSkill()).createSource(i, e,
                TensuraDamageTypes.WIND_ELEMENTAL, mode);
        if (source instanceof TensuraDamageSource t) {
            t.tensura$setElement(Element.WIND);
            t.tensura$setMagiculeCost(mode == 0 ? AirConfig.BLADE_COST.get() :
                    mode == 1 ? AirConfig.GUST_COST.get() * 10.0
                            / 20.0 : 0.0);
        }
        return source;
    }

    /** Fires an air blade, alternating between horizontal and vertical slashes. */
    public static void blade(ManasSkillInstance i, LivingEntity e) {
        if (!owned(e, i) || i.onCoolDown(0)) return;
        if (!FireSystem.pay(e, AirConfig.BLADE_COST.get())) { message(e, "lack_mp"); return; }
        // A missing tag reads false, so the first cast is kind 0 and stores true, making the next
        // cast kind 1, and so on.
        int kind = i.getOrCreateTag().getBoolean("AirVerticalNext") ? 1 : 0;
        i.getOrCreateTag().putBoolean("AirVerticalNext", kind == 0);
        AirProjectile p = new AirProjectile(PROJECTILE, e.level());
        p.setup(e, i, kind, FireRules.pistolDamage(i.isMastered(e)));
        // Launch speed is 3 blocks per tick along the look vector, starting at the hand position.
        p.setPos(FireSystem.hand(e)); p.setDeltaMovement(e.getLookAngle().scale(3)); p.setYRot(e.getYRot()); p.setXRot(e.getXRot());
        e.level().addFreshEntity(p);
        CastGestureNetwork.send(e, 2, 2, true);
        // Cooldown is 1 in slot 0; beginCharge uses slot 2, so blades do not block storm charges.
        i.setCoolDown(1, 0); i.addMasteryPoint(e); i.markDirty();
        e.level().playSound(null, e.getX(), e.getY(), e.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.8f, 1.3f);
    }

    public static void startGust(ManasSkillInstance i, LivingEntity e) {
        // Resets the AirGustPulse cadence tag that holdGust later tests with
        // ElementalCadence.ready.
        if (owned(e, i)) ElementalCadence.initialize(i, "AirGustPulse");
    }

    /** Pulses a wind cone that damages and pushes targets in line of sight. */
    public static boolean holdGust(ManasSkillInstance i, LivingEntity e) {
        if (!owned(e, i)) return false;
        long now = e.level().getGameTime();
        // Returning true while between pulses keeps the hold going; only lost ownership or failed
        // payment return false.
        if (!ElementalCadence.ready(i, "AirGustPulse", now, 10))
            return true;
        // Payment is per 10-tick pulse, matching the cost recorded by source mode 1.
        if (!FireSystem.pay(e, AirConfig.GUST_COST.get() * 10.0 / 20.0)) {
            message(e, "lack_mp"); return false;
        }
        i.getOrCreateTag().putLong("AirGustPulse", now);
        i.markDirty();
        ServerLevel level = (ServerLevel) e.level();
        Vec3 start = FireSystem.hand(e), dir = e.getLookAngle();
        // The 48-block beam is cut short at the first colliding block, so tip is where the wind
        // actually stops.
        Vec3 end = start.add(dir.scale(48.0));
        var terrain = level.clip(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e));
        double length = start.distanceTo(terrain.getLocation());
        Vec3 tip = start.add(dir.scale(length));
        List<LivingEntity> pushed = new ArrayList<>();
        // The box spans start to tip plus 4.5 blocks so it contains the widest part of the cone
        // before the exact test below.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(start, tip).inflate(4.5),
                t -> t != e && t.isAlive() && !t.isSpectator()
                        && !SocialCombat.protects(e, t))) {
            Vec3 to = target.getBoundingBox().getCenter().subtract(start);
            double along = to.dot(dir);
            // The cone widens by 0.07 per block: 0.5 at the hand, 1.9 at 20 blocks. There a target
            // 0.6 wide passes when its squared off-axis distance is at most 3.61 + 0.36 = 3.97,
            // about 1.99 blocks.
            double width = 0.5 + Math.max(0, along) * 0.07;
            if (along < 0 || along > length || to.subtract(dir.scale(along)).lengthSqr()
                    > width * width + target.getBbWidth() * target.getBbWidth())
                continue;
            // Each target needs a clear line from the hand to its centre; any block in between
            // skips it.
            if (level.clip(new ClipContext(start, target.getBoundingBox().getCenter(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e))
                    .getType() != HitResult.Type.MISS) continue;
            target.hurt(source(e, i, 1), (float) (AirRules.gustDamage(i.isMastered(e))
                    * AirConfig.DAMAGE_SCALE.get()));
            // Invulnerable players still get the hurt call but are left out of the push list.
            if (!(target instanceof Player p && p.getAbilities().invulnerable))
                pushed.add(target);
        }
        ElementalInteractions.windEntities(e, start, tip, pushed);
        ElementalInteractions.extinguishBodies(e, start, tip);
        ElementalInteractions.blocks(e, start, tip, 2);
        ElementalEffects.stream(e, start, tip, 2);
        // Mastery from gusts is granted at most once every 100 ticks, tracked in its own tag.
        if (now - i.getOrCreateTag().getLong("AirGustMastery") >= 100) {
            i.addMasteryPoint(e); i.getOrCreateTag().putLong("AirGustMastery", now); i.markDirty();
        }
        return true;
    }

    /** Applies knockback through LivingKnockBackEvent, scaled by knockback resistance. */
    public static void push(LivingEntity target, Vec3 force) {
        // Resistance is clamped to 0..1; full resistance or a near-zero force exits before any
        // event is posted.
        double resist = Math.min(1, Math.max(0,
                target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE)));
        if (resist >= 1 || force.lengthSqr() < 0.000001) return;
        // The event's ratio is negated here and negated back below, so listeners see the same
        // direction convention as vanilla knockback while the force keeps its own direction.
        LivingKnockBackEvent event = new LivingKnockBackEvent(target,
                (float) force.length(), -force.x, -force.z);
        if (NeoForge.EVENT_BUS.post(event).isCanceled() || event.getStrength() <= 0) return;
        Vec3 direction = new Vec3(-event.getRatioX(), force.y, -event.getRatioZ()).normalize();
        // Example: force (1, 0.2, 0) with resistance 0.25 adds about 1.02 * 0.75 along the
        // normalized direction; the sum is then capped at 2.5 blocks per tick.
        Vec3 velocity = target.getDeltaMovement().add(
                direction.scale(event.getStrength() * (1 - resist)));
        if (velocity.length() > 2.5) velocity = velocity.normalize().scale(2.5);
        target.setDeltaMovement(velocity);
        // hurtMarked makes the server send the new velocity to the client.
        target.hurtMarked = true;
        target.hasImpulse = true;
    }

    public static void toggleAura(ManasSkillInstance i, LivingEntity e) {
        if (!owned(e, i)) return;
        if (i.isToggled()) stopAura(i, e); else enableAura(i, e);
    }

    public static void enableAura(ManasSkillInstance i, LivingEntity e) {
        // A second enable while an aura entry exists is ignored.
        if (!owned(e, i) || auras.containsKey(e.getUUID())) return;
        Toggle t = new Toggle(e, i);
        // The first tick is paid up front and paid is set to now, so tickToggles does not bill the
        // same tick twice; AURA_COST is per second, hence /20.
        if (!FireSystem.pay(e, AirConfig.AURA_COST.get() / 20.0)) {
            i.setToggled(false); i.markDirty(); message(e, "lack_mp"); return;
        }
        t.paid = e.level().getGameTime();
        CastGestureNetwork.send(e, 2, 4, true);
        auras.put(e.getUUID(), t); i.setToggled(true); i.markDirty();
        AirPassive.update(e, true, true); message(e, "aura_on");
    }

    public static void stopAura(ManasSkillInstance i, LivingEntity e) {
        auras.remove(e.getUUID()); i.setToggled(false); i.markDirty();
        // The passive stays on if the entity still holds the skill; only the aura part is turned
        // off.
        if (!e.level().isClientSide) AirPassive.update(e, AirPassive.holder(e), false);
    }

    public static boolean activeAura(LivingEntity e) {
        Toggle t = auras.get(e.getUUID());
        // All four checks must pass: a stale entry, a replaced skill instance or a cleared toggle
        // flag each make this false.
        return t != null && t.owner == e && t.skill.isToggled() && owned(e, t.skill);
    }

    public static void toggleOxygen(ManasSkillInstance i, LivingEntity e) {
        if (!owned(e, i)) return;
        if (oxygen.containsKey(e.getUUID())) {
            stopOxygen(i, e);
            return;
        }
        Toggle t = new Toggle(e, i);
        oxygen.put(e.getUUID(), t); i.getOrCreateTag().putBoolean(OXYGEN_ACTIVE, true); i.markDirty();
        // The first tick is run at once; if its payment fails it removes the entry, so the check
        // below skips the gesture and the confirmation message.
        tickOxygen(t);
        if (oxygen.containsKey(e.getUUID())) {
            CastGestureNetwork.send(e, 2, 5, true); message(e, "oxygen_on");
        }
    }
    private static void stopOxygen(ManasSkillInstance i, LivingEntity e) {
        oxygen.remove(e.getUUID()); i.getOrCreateTag().putBoolean(OXYGEN_ACTIVE, false); i.markDirty();
    }

    public static void tickToggles(LivingEntity e) {
        ManasSkillInstance current = SkillAPI.getSkillsFrom(e).getSkill(ID).orElse(null);
        // Losing the skill or the holder status tears down every Air state of the entity, charges
        // and storms included.
        if (current == null || !AirPassive.holder(e)) {
            clear(e);
            return;
        }
        Toggle aura = auras.get(e.getUUID());
        if (aura == null) {
            // A toggled flag with no live aura entry is reset so the skill does not show an aura
            // that is not billed.
            if (current.isToggled()) { current.setToggled(false); current.markDirty(); }
        } else if (aura.owner != e || aura.skill != current || !owned(e, current)
                || !current.isToggled()) {
            stopAura(aura.skill, e);
        } else if (aura.paid != e.level().getGameTime()) {
            // Payment happens once per server tick.
            if (!FireSystem.pay(e, AirConfig.AURA_COST.get() / 20.0)) {
                stopAura(current, e); message(e, "lack_mp");
            } else aura.paid = e.level().getGameTime();
        }

        Toggle field = oxygen.get(e.getUUID());
        if (field == null) {
            // Same reset for the oxygen flag when no field entry exists.
            if (current.getOrCreateTag().getBoolean(OXYGEN_ACTIVE)) {
                current.getOrCreateTag().putBoolean(OXYGEN_ACTIVE, false); current.markDirty();
            }
        } else if (field.owner != e || field.skill != current || !owned(e, current)) {
            stopOxygen(field.skill, e);
        } else tickOxygen(field);
        // Aura particles are spawned every 5 ticks while the aura is active.
        if (activeAura(e) && e.level().getGameTime() % 5 == 0)
            ElementalEffects.aura((ServerLevel) e.level(), e, 2, e.getBbWidth() * 0.8);
    }

    private static void tickOxygen(Toggle t) {
        LivingEntity e = t.owner;
        long now = e.level().getGameTime();
        // Guards against a second bill when toggleOxygen and tickToggles run in the same tick.
        if (t.paid == now) return;
        double ep = TensuraStorages.getExistenceFrom(e).getEP();
        double radius = AirConfig.OXYGEN_RADIUS.get();
        // Targets must lie inside the sphere, not just the box, and pass WaterRules.canControl on
        // the owner's and target's EP.
        List<LivingEntity> targets = e.level().getEntitiesOfClass(LivingEntity.class,
                e.getBoundingBox().inflate(radius), candidate -> candidate != e
                && candidate.isAlive() && !candidate.isSpectator()
                && !SocialCombat.protects(e, candidate)
                && e.distanceToSqr(candidate) <= radius * radius
                && WaterRules.canControl(ep,
                TensuraStorages.getExistenceFrom(candidate).getEP()));
        // The cost grows with the number of targets; failing to pay ends the field.
        if (!FireSystem.pay(e, WaterRules.controlCost(targets.size(),
                AirConfig.OXYGEN_COST.get(), AirConfig.OXYGEN_TARGET_COST.get()))) {
            stopOxygen(t.skill, e); message(e, "lack_mp"); return;
        }
        t.paid = now;
        java.util.HashSet<UUID> present = new java.util.HashSet<>();
        for (LivingEntity victim : targets) {
            present.add(victim.getUUID());
            // Only the first sighting is stored, so exposure keeps growing while the victim stays
            // inside.
            long entered = t.exposed.computeIfAbsent(victim.getUUID(), ignored -> now);
            // Damage lands on game ticks that are multiples of 20; exposure is capped at 120
            // ticks, e.g. entered at 1000 and hit at 1060 gives 60.
            if (now % 20 == 0) {
                victim.hurt(source(e, t.skill, 4), (float) (AirRules.oxygenDamage(
                        (int) Math.min(120, now - entered), t.skill.isMastered(e))
                        * AirConfig.DAMAGE_SCALE.get()));
                ((ServerLevel) e.level()).sendParticles(ParticleTypes.CLOUD,
                        victim.getX(), victim.getEyeY(), victim.getZ(),
                        3, 0.2, 0.2, 0.2, 0.01);
            }
        }
        // Victims that left the field are dropped, so re-entering restarts their exposure at zero.
        t.exposed.keySet().retainAll(present);
        // Mastery is granted only while someone is affected, at most once every 100 ticks.
        if (!targets.isEmpty() && now - t.mastery >= 100) {
            t.skill.addMasteryPoint(e); t.skill.markDirty(); t.mastery = now;
        }
    }

    public static void beginCharge(ManasSkillInstance i, LivingEntity e) {
        // Refused while slot 2 is on cooldown or a charge already exists.
        if (!owned(e, i) || i.onCoolDown(2) || charges.containsKey(e.getUUID())) return;
        // A new charge is also refused while any storm of this owner is still in the list.
        if (storms.stream().anyMatch(s -> s.owner == e)) {
            message(e, "storm_active");
            return;
        }
        charges.put(e.getUUID(), new Charge(e, i));
    }

    /** A kind-2 projectile lives only while its owner's storm charge is in progress. */
    public static boolean isCharging(LivingEntity e, AirProjectile p) {
        return charges.containsKey(e.getUUID());
    }

    public static boolean holdCharge(ManasSkillInstance i, LivingEntity e) {
        Charge c = charges.get(e.getUUID());
        if (c == null || c.skill != i || !owned(e, i)) return false;
        // Refreshing held keeps the charge alive; postLevel drops it once more than 4 ticks pass
        // without a hold.
        c.held = e.level().getGameTime();
        return true;
    }

    public static void releaseCharge(LivingEntity e, boolean cancel) {
        // The charge is removed before any check, so a repeated release is a no-op.
        ChargePreviewNetwork.stop(e, 2); Charge c = charges.remove(e.getUUID());
        if (c == null) return;
        // At least one paid tick is needed to create storms.
        if (cancel || c.ticks < 1 || !owned(e, c.skill)) {
            message(e, "cancelled");
            return;
        }
        CastGestureNetwork.send(e, 2, 6, true);
        BlockHitResult hit = aimLoaded(e, 128);
        Vec3 center = hit.getLocation();
        int count = AirRules.count(c.ticks); double radius = AirRules.radius(c.ticks);
        // Horizontal vector at right angles to the look; looking straight up or down gives near
        // zero, so the x axis is used instead.
        Vec3 side = new Vec3(-e.getLookAngle().z, 0, e.getLookAngle().x).normalize();
        if (side.lengthSqr() < 0.1) side = new Vec3(1, 0, 0);
        for (int n = 0; n < count; n++) {
            // Storms are centred on the hit point and spaced 1.25 radii apart, e.g. count 3 and
            // radius 4 give offsets -5, 0 and 5.
            Vec3 at = center.add(side.scale((n - (count - 1) / 2.0) * radius * 1.25));
            AirHurricane storm = new AirHurricane((ServerLevel) e.level(), e, c.skill, at, c.ticks);
            // Only storms whose start succeeds are kept for ticking.
            if (storm.start()) storms.add(storm);
        }
        c.skill.setCoolDown(AirRules.cooldown(c.ticks), 2);
        // Mastery gained is a tenth of the charge seconds, kept between 1 and 5.
        c.skill.addMasteryPoint(e, Math.min(5.0, Math.max(1.0,
                FireRules.seconds(c.ticks) / 10.0)));
        c.skill.markDirty();
        message(e, "released", count, String.format(Locale.ROOT, "%.1f",
                AirRules.duration(c.ticks) / 20.0));
    }

    public static BlockHitResult aimLoaded(LivingEntity e, int range) {
        return aimLoaded(e, range, e.getEyePosition(), e.getLookAngle());
    }
    /** Clamps aim to loaded chunks inside the world border so a release cannot load a distant chunk. */
    public static BlockHitResult aimLoaded(LivingEntity e, int range,
                                           Vec3 start, Vec3 look) {
        Vec3 end = start;
        // Walks one block at a time; the block and its eight horizontal neighbours must be in
        // loaded chunks and the block inside the world border, and the walk stops at the first
        // failure.
        for (int d = 1; d <= range; d++) {
            Vec3 point = start.add(look.scale(d));
            BlockPos pos = BlockPos.containing(point);
            boolean loaded = true;
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
                if (!e.level().hasChunkAt(pos.offset(x, 0, z))) loaded = false;
            if (!loaded || !e.level().getWorldBorder().isWithinBounds(pos)) break;
            end = point;
        }
        // The final clip runs only to the last accepted point, so block hits beyond it are never
        // reached.
        return e.level().clip(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e));
    }
    public static int debrisCount(ServerLevel level) {
        // Removed projectiles are pruned before counting.
        debris.removeIf(Entity::isRemoved);
        return (int) debris.stream().filter(e -> e.level() == level).count();
    }
    public static void debris(AirProjectile p) { debris.add(p); }

    /**
     * A storm pulls a target only if no other live storm of the same owner and skill is nearer by
     * AirVortex.nearer, which also gets both visual entity ids.
     */
    public static boolean pullsHere(AirHurricane storm, Entity target) {
        double distance = AirVortex.horizontalDistance(target.position(), storm.center);
        for (AirHurricane other : storms) {
            if (other == storm || other.owner != storm.owner || other.skill != storm.skill
                    || !other.live()) continue;
            if (AirVortex.nearer(AirVortex.horizontalDistance(target.position(),
                    other.center), other.visual.getId(), distance, storm.visual.getId()))
                return false;
        }
        return true;
    }

    public static void postLevel(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        // Iterates over a copy because clear and releaseCharge remove entries from the map.
        for (Charge c : new ArrayList<>(charges.values())) {
            if (c.owner.level() != level) continue;
            if (!owned(c.owner, c.skill)) {
                clear(c.owner); continue;
            }
            // A charge not held for more than 4 ticks is dropped silently, with no storms and no
            // cooldown.
            if (now - c.held > 4) {
                ChargePreviewNetwork.stop(c.owner, 2); charges.remove(c.owner.getUUID()); continue;
            }
            if (c.paid == now) continue;
            // Each tick's cost comes from the current tick count, scaled by CHARGE_SCALE and the
            // CopySystem multiplier; failing to invest releases what has been built so far.
            if (!FireSystem.invest(c.owner, AirRules.nextChargeCost(c.ticks)
                    * AirConfig.CHARGE_SCALE.get() * CopySystem.cost(c.skill))) {
                message(c.owner, "lack_mp_release"); releaseCharge(c.owner, false); continue;
            }
            c.paid = now; c.ticks++;
            // The preview is synced every 5 ticks and the progress message is sent every 20.
            if (now % 5 == 0)
                ChargePreviewNetwork.sync(c.owner, 2, c.ticks);
            if (now % 20 == 0) message(c.owner, "charging",
                    String.format(Locale.ROOT, "%.0f", AirRules.seconds(c.ticks)),
                    String.format(Locale.ROOT, "%.0f",
                            AirRules.energy(c.ticks) * AirConfig.CHARGE_SCALE.get()));
            // Reaching MAX_TICKS releases the charge automatically.
            if (c.ticks >= AirRules.MAX_TICKS) releaseCharge(c.owner, false);
        }
        // Only this level's lift marks expire here, using the same two-tick window as windLifted.
        lifts.entrySet().removeIf(entry -> entry.getValue().level == level
                && now - entry.getValue().tick > 2);
        // The budgets are shared by all storms in this level for the tick; each terrain call
        // returns the work done, which is subtracted.
        int removalBudget = AirConfig.REMOVE_BUDGET.get();
        int terrainBudget = (int) (AirConfig.BLOCK_BUDGET.get()
                * AirConfig.TERRAIN_INTENSITY.get());
        int liftBudget = (int) (AirConfig.LIFT_BUDGET.get()
                * AirConfig.TERRAIN_INTENSITY.get());
        for (AirHurricane s : new ArrayList<>(storms)) {
            if (s.level != level) continue;
            // Dead storms are closed and removed before ticking.
            if (!s.live()) { s.close(); storms.remove(s); continue; }
            s.tick();
            // Once the terrain or removal budget is spent, later storms still tick but do no
            // terrain work this tick.
            if (terrainBudget > 0 && removalBudget > 0) {
                int[] work = s.terrain(terrainBudget, removalBudget, liftBudget);
                terrainBudget -= work[0]; removalBudget -= work[1]; liftBudget -= work[2];
            }
        }
        // Rotating moves the first storm to the end, so a different storm gets first use of the
        // budgets next tick.
        if (storms.size() > 1) Collections.rotate(storms, -1);
        debris.removeIf(Entity::isRemoved);
    }

    public static void clear(LivingEntity e) {
        ChargePreviewNetwork.stop(e, 2); charges.remove(e.getUUID());
        Toggle aura = auras.get(e.getUUID());
        if (aura != null) stopAura(aura.skill, e);
        Toggle field = oxygen.get(e.getUUID());
        if (field != null) stopOxygen(field.skill, e);
        // Storms owned by the entity are closed before removal.
        storms.removeIf(s -> {
            if (s.owner == e) { s.close(); return true; } return false;
        });
        // Iterates over a copy, then prunes the discarded projectiles from the set.
        for (AirProjectile p : new ArrayList<>(debris)) if (p.getOwner() == e) p.discard();
        debris.removeIf(Entity::isRemoved);
    }

    public static void stopAll() {
        // Copies are needed because stopAura and stopOxygen remove entries from the maps being
        // iterated.
        for (Toggle t : new ArrayList<>(auras.values())) stopAura(t.skill, t.owner);
        for (Toggle t : new ArrayList<>(oxygen.values())) stopOxygen(t.skill, t.owner);
        charges.clear(); for (AirHurricane s : storms) s.close(); storms.clear();
        lifts.clear();
        for (AirProjectile p : debris) p.discard(); debris.clear();
    }
}
