/*
 * Runs the server side of a lightning technique. It registers the skill and a bolt entity type,
 * then tracks four kinds of per-entity state in static collections: a held channel (mode 0 fires
 * hand beams, mode 1 fires sky strikes), a charge that is released as an area storm, the storms
 * themselves, and a toggled conduction buff. Input handlers such as startChannel/hold,
 * beginCharge/holdCharge/releaseCharge and toggle create or refresh entries. preTick and postLevel
 * pay the costs, drop entries whose holder stopped refreshing them for over 4 ticks, and drive the
 * storms. clear and stopAll remove the state and reset toggles and the passive.
 */
package com.pribefen.tensuraevolution.core;

import com.pribefen.tensuraevolution.entity.ElementalLightningBolt;
import com.pribefen.tensuraevolution.network.CastGestureNetwork;
import com.pribefen.tensuraevolution.network.ChargePreviewNetwork;
import com.pribefen.tensuraevolution.network.ElementalStreamNetwork;
import com.pribefen.tensuraevolution.network.RagnarokStrikeNetwork;
import com.pribefen.tensuraevolution.skill.LightningUniqueSkill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class LightningSystem {
    public static final ResourceLocation ID = ResourceLocation.parse("tensurarpg:lightning");
    public static final ResourceLocation REQUIREMENT = ResourceLocation.parse("tensura:electricity_nullification");
    public static final ResourceKey<DamageType> DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE, ID);
    /**
     * Assigned only in register during entity type registration and read by handBolts and visual,
     * so it is null before that event runs.
     */
    public static EntityType<ElementalLightningBolt> BOLT;

    /**
     * Keyed by owner UUID, so a second startChannel for the same entity replaces its earlier
     * channel.
     */
    private static final Map<UUID, Channel> channels = new HashMap<>();
    private static final Map<UUID, Charge> charges = new HashMap<>();
    private static final Map<UUID, Buff> buffs = new HashMap<>();
    /**
     * Holds storms from every level in one list; postLevel removes dead ones and rotates the order
     * to share the hit budget.
     */
    private static final List<Storm> storms = new ArrayList<>();

    private LightningSystem() {}

    /**
     * held is refreshed by each accepted hold, and postLevel drops the channel once the gap
     * exceeds 4 ticks. lastMastery starts at creation, so the first mastery point needs 100 ticks
     * of channeling.
     */
    private static final class Channel {
        final LivingEntity owner;
        final ManasSkillInstance skill;
        final int mode;
        long held;
        long lastPulse = Long.MIN_VALUE / 2;
        long lastMastery;

        Channel(LivingEntity owner, ManasSkillInstance skill, int mode) {
            this.owner = owner;
            this.skill = skill;
            this.mode = mode;
            held = lastMastery = owner.level().getGameTime();
        }
    }

    /**
     * ticks counts only the ticks whose cost was actually paid. paid starts at the creation tick,
     * so postLevel skips payment on that same tick.
     */
    private static final class Charge {
        final LivingEntity owner;
        final ManasSkillInstance skill;
        long held;
        long paid;
        int ticks;

        Charge(LivingEntity owner, ManasSkillInstance skill) {
            this.owner = owner;
            this.skill = skill;
            held = paid = owner.level().getGameTime();
        }
    }

    /**
     * paid starts at the creation tick because enable has already charged that tick, which stops
     * preTick from charging twice.
     */
    private static final class Buff {
        final LivingEntity owner;
        final ManasSkillInstance skill;
        long paid;

        Buff(LivingEntity owner, ManasSkillInstance skill) {
            this.owner = owner;
            this.skill = skill;
            paid = owner.level().getGameTime();
        }
    }

    // Radius, damage and end time are fixed at creation; targets are rescanned.
    private static final class Storm {
        final ServerLevel level;
        final LivingEntity owner;
        final ManasSkillInstance skill;
        final Vec3 center;
        final double radius;
        final double damage;
        final long until;
        /**
         * nextScan and nextAmbient start at zero, so the first postLevel tick scans targets at
         * once and may place an ambient bolt.
         */
        final RagnarokTargets targets = new RagnarokTargets();
        long nextScan;
        long nextAmbient;

        Storm(ServerLevel level, LivingEntity owner, ManasSkillInstance skill, Vec3 center,
                int ticks) {
            this.level = level;
            this.owner = owner;
            this.skill = skill;
            this.center = center;
            radius = LightningRules.radius(ticks, LightningConfig.RADIUS.get());
            // Mastery is read once, at release, so mastering the skill mid-storm does not change
            // this storm's damage.
            damage = LightningRules.pulseDamage(ticks, skill.isMastered(owner))
                    * LightningConfig.DAMAGE_SCALE.get();
            until = level.getGameTime() + LightningRules.duration(ticks);
        }

        /**
         * A storm dies when its end time is reached, when the owner moves to another level, or
         * when the owner loses the technique. postLevel then removes it from the list.
         */
        boolean live() {
            return level.getGameTime() < until && owner.level() == level
                    && owned(owner, skill);
        }
    }

    /**
     * Called for every registry event, so each branch first checks which registry is being filled.
     * The skill is skipped when its id is already registered. The bolt type has a zero-size
     * hitbox, is never saved to disk, is tracked for 16 chunks and updates every tick.
     */
    public static void register(RegisterEvent event) {
        ResourceKey<Registry<ManasSkill>> skills = SkillAPI.getSkillRegistryKey();
        if (event.getRegistryKey().equals(skills)
                && !event.getRegistry(skills).containsKey(ID)) {
            event.register(skills, ID, LightningUniqueSkill::new);
        }
        if (event.getRegistryKey().equals(Registries.ENTITY_TYPE)) {
            ResourceLocation id = ResourceLocation.parse("tensurarpg:lightning_bolt");
            BOLT = EntityType.Builder
                    .<ElementalLightningBolt>of(ElementalLightningBolt::new,
                            MobCategory.MISC)
                    .sized(0, 0).clientTrackingRange(16).updateInterval(1)
                    .noSave().build(id.toString());
            event.register(Registries.ENTITY_TYPE, id, () -> BOLT);
        }
    }

    // Server-side check that the holder, or an authorized copy, may use the technique.
    public static boolean owned(LivingEntity owner, ManasSkillInstance instance) {
        // Requires reference equality with the instance stored under ID, unless CopySystem
        // authorizes the given instance. A dead, removed or spectating owner is always refused,
        // and so is any call from the client side.
        return owner != null && !owner.level().isClientSide && owner.isAlive()
                && !owner.isRemoved() && !owner.isSpectator() && instance != null
                && (SkillAPI.getSkillsFrom(owner).getSkill(ID).orElse(null) == instance
                        || CopySystem.authorized(owner, instance))
                && instance.canInteractSkill(owner)
                && ElementalLoadout.technique(owner, instance, ID);
    }

    /**
     * Counts channels, charges and live storms only. A running conduction buff alone does not make
     * the owner active.
     */
    public static boolean active(LivingEntity owner) {
        return channels.containsKey(owner.getUUID()) || charges.containsKey(owner.getUUID())
                || storms.stream().anyMatch(storm -> storm.owner == owner && storm.live());
    }

    /**
     * Non-player owners get no message. Players see the text on the action bar, because the
     * overlay flag is true.
     */
    public static void message(LivingEntity owner, String key, Object... args) {
        if (owner instanceof ServerPlayer player)
            player.displayClientMessage(Component.translatable(
                    "skill.tensuraevolution.lightning." + key, args), true);
    }

    /**
     * The instance's skill must be a LightningUniqueSkill or the cast fails. The paid magicule
     * amount is attached only when the source is a TensuraDamageSource; storms pass 0.
     */
    public static DamageSource source(LivingEntity owner, ManasSkillInstance skill, int mode,
            double paid) {
        DamageSource source = ((LightningUniqueSkill) skill.getSkill())
                .createSource(skill, owner, DAMAGE, mode);
        if (source instanceof TensuraDamageSource data)
            data.tensura$setMagiculeCost(paid);
        return source;
    }

    /**
     * Calls hold right away so a pulse can fire on the press tick itself if the stored cadence
     * allows it.
     */
    public static void startChannel(ManasSkillInstance skill, LivingEntity owner, int mode) {
        if (!owned(owner, skill)) return;
        channels.put(owner.getUUID(), new Channel(owner, skill, mode));
        hold(skill, owner, mode);
    }

    public static void stopChannel(LivingEntity owner) {
        channels.remove(owner.getUUID());
        ElementalStreamNetwork.stop(owner, 4);
    }

    // Paid per pulse interval; the stored cadence tag rate-limits pulses.
    public static boolean hold(ManasSkillInstance skill, LivingEntity owner, int mode) {
        Channel channel = channels.get(owner.getUUID());
        if (channel == null || channel.owner != owner || channel.skill != skill
                || channel.mode != mode || !owned(owner, skill)) return false;
        long time = owner.level().getGameTime();
        channel.held = time;
        // The cadence key lives in the skill tag rather than the channel, so stopping and
        // restarting a channel cannot bypass the pulse interval.
        int interval = mode == 0 ? LightningRules.BOLT_INTERVAL : LightningRules.STRIKE_INTERVAL;
        String key = mode == 0 ? "LightningHandPulse"
                : "LightningStrikePulse";
        if (!ElementalCadence.ready(skill, key, time, interval)) return true;
        // The config cost is per second, scaled to one interval. For example, a cost of 10 with a
        // 5-tick interval charges 10*5/20 = 2.5 per pulse.
        double cost = (mode == 0 ? LightningConfig.BOLT_COST.get()
                : LightningConfig.STRIKE_COST.get()) * interval / 20.0;
        if (!FireSystem.pay(owner, cost)) {
            stopChannel(owner);
            message(owner, "lack_mp");
            return false;
        }
        channel.lastPulse = time;
        skill.getOrCreateTag().putLong(key, time);
        skill.markDirty();
        if (mode == 0) handBolts(owner, skill, cost);
        else skyStrike(owner, skill, cost);
        // Mastery is checked only on paid pulses, so at most one point is granted per 100 ticks of
        // channeling.
        if (time - channel.lastMastery >= 100L) {
            skill.addMasteryPoint(owner);
            channel.lastMastery = time;
            skill.markDirty();
        }
        return true;
    }

    // Hits living targets along the hand beam up to the first block; each
    // damaged target gets a contact bolt.
    private static void handBolts(LivingEntity owner, ManasSkillInstance skill, double cost) {
        ServerLevel level = (ServerLevel) owner.level();
        Vec3 start = FireSystem.hand(owner);
        Vec3 direction = owner.getLookAngle().normalize();
        // The beam reaches at most 48 blocks and ends at the first colliding block, ignoring
        // fluids.
        BlockHitResult blocker = level.clip(new ClipContext(start,
                start.add(direction.scale(48.0)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        Vec3 end = blocker.getLocation();
        double length = start.distanceTo(end);
        // The cap applies to targets that pass every geometric and sight test, whether or not the
        // hurt call succeeds.
        int hits = 32;
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(start, end).inflate(1.5),
                candidate -> eligible(owner, candidate))) {
            if (hits <= 0) break;
            Vec3 relative = target.getBoundingBox().getCenter().subtract(start);
            double along = relative.dot(direction);
            // Projects the target's center onto the beam. Targets behind the hand or past the
            // blocker are skipped.
            if (along < 0 || along > length) continue;
            // The perpendicular tolerance is 0.65 plus half the target's width. A 0.6-wide mob is
            // hit within 0.95 blocks of the beam line, compared squared.
            double range = 0.65 + target.getBbWidth() / 2.0;
            if (relative.subtract(direction.scale(along)).lengthSqr() > range * range)
                continue;
            // A separate sight check per target keeps walls between the hand and a target from
            // being hit through, even inside the search box.
            if (level.clip(new ClipContext(start, target.getBoundingBox().getCenter(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner)).getType()
                    != HitResult.Type.MISS)
                continue;
            if (target.hurt(source(owner, skill, 0, cost),
                    (float) (LightningRules.boltDamage(skill.isMastered(owner))
                            * LightningConfig.DAMAGE_SCALE.get()))) {
                // The bolt is never added to the level; it is only positioned and its react runs
                // on the damaged target.
                ElementalLightningBolt bolt = new ElementalLightningBolt(BOLT, level);
                bolt.setup(owner, skill, 0);
                bolt.setPos(target.position());
                bolt.react(target);
            }
            hits--;
        }
        ElementalEffects.stream(owner, start, end, 4);
    }

    /**
     * Traces up to 96 blocks and returns the center of the nearest eligible living entity on the
     * ray, or the block hit location if no entity is found.
     */
    public static Vec3 aim(LivingEntity owner) {
        BlockHitResult blocker = AirSystem.aimLoaded(owner, 96);
        Vec3 start = owner.getEyePosition(), end = blocker.getLocation();
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(owner, start, end,
                new AABB(start, end).inflate(1.0),
                candidate -> candidate instanceof LivingEntity living
                        && eligible(owner, living), start.distanceToSqr(end));
        return entity == null ? end : entity.getEntity().getBoundingBox().getCenter();
    }

    /**
     * Excludes the owner itself, dead, removed and spectating entities, and anyone SocialCombat
     * protects from this owner.
     */
    private static boolean eligible(LivingEntity owner, LivingEntity candidate) {
        return candidate != owner && candidate.isAlive() && !candidate.isRemoved()
                && !candidate.isSpectator() && !SocialCombat.protects(owner, candidate);
    }

    // Strikes the aimed point, damaging targets within 2.5 blocks of it.
    private static void skyStrike(LivingEntity owner, ManasSkillInstance skill, double cost) {
        ServerLevel level = (ServerLevel) owner.level();
        CastGestureNetwork.send(owner, 4, 2, true);
        Vec3 point = aim(owner);
        visual(level, owner, skill, point, 1);
        int hits = 16;
        // The box is a cube of half-size 2.5. The filter then keeps only centers within a sphere,
        // since 6.25 is 2.5 squared.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(point, point).inflate(2.5),
                candidate -> eligible(owner, candidate)
                        && candidate.getBoundingBox().getCenter().distanceToSqr(point)
                                <= 6.25)) {
            // The post-decrement lets exactly 16 targets be damaged before the loop stops.
            if (hits-- <= 0) break;
            target.hurt(source(owner, skill, 1, cost),
                    (float) (LightningRules.strikeDamage(skill.isMastered(owner))
                            * LightningConfig.DAMAGE_SCALE.get()));
        }
        level.playSound(null, BlockPos.containing(point),
                SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 0.8F, 1.2F);
    }

    // Spawns a bolt only in loaded chunks inside the world border.
    private static void visual(ServerLevel level, LivingEntity owner,
            ManasSkillInstance skill, Vec3 point, int mode) {
        BlockPos pos = BlockPos.containing(point);
        if (!level.hasChunkAt(pos) || !level.getWorldBorder().isWithinBounds(pos)) return;
        ElementalLightningBolt bolt = new ElementalLightningBolt(BOLT, level);
        bolt.setup(owner, skill, mode);
        // The bolt stands on the ground-snapped point, while the sparks appear at the original
        // point. Only sky strikes (mode 1) add the impact effect.
        bolt.setPos(strikePoint(level, owner, point));
        level.addFreshEntity(bolt);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, point.x, point.y, point.z,
                6, 0.35, 0.6, 0.35, 0.12);
        if (mode == 1)
            ElementalEffects.impact(level, point, 4, 2.5);
    }

    // Snaps the point to the ground up to four blocks below it, if any is found.
    public static Vec3 strikePoint(ServerLevel level, LivingEntity owner, Vec3 point) {
        // The trace starts 0.05 above the point so that a point lying exactly on a block's top
        // face still reaches that block.
        BlockHitResult ground = level.clip(new ClipContext(point.add(0, 0.05, 0),
                point.add(0, -4.0, 0), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner));
        return ground.getType() == HitResult.Type.BLOCK ? ground.getLocation() : point;
    }

    public static void toggle(ManasSkillInstance instance, LivingEntity owner) {
        // Decides from the instance's own toggled flag, not from whether a buff entry exists.
        if (instance.isToggled()) disable(instance, owner); else enable(instance, owner);
    }

    public static void enable(ManasSkillInstance instance, LivingEntity owner) {
        // Does nothing if a buff already runs for this UUID, so repeated enables never stack.
        if (!owned(owner, instance) || buffs.containsKey(owner.getUUID())) return;
        // The first tick of upkeep is paid up front. If that payment fails, the toggle is cleared
        // and no buff is created.
        if (!FireSystem.pay(owner, LightningRules.perTick(LightningConfig.CONDUCTION_COST.get()))) {
            instance.setToggled(false); instance.markDirty(); message(owner, "lack_mp"); return;
        }
        CastGestureNetwork.send(owner, 4, 4, true);
        buffs.put(owner.getUUID(), new Buff(owner, instance));
        instance.setToggled(true);
        instance.markDirty();
        LightningPassive.update(owner, true, true);
        message(owner, "conduction_on");
    }

    public static void disable(ManasSkillInstance instance, LivingEntity owner) {
        buffs.remove(owner.getUUID());
        instance.setToggled(false); instance.markDirty();
        // Keeps the passive's holder state but turns off its conduction half.
        LightningPassive.update(owner, LightningPassive.holder(owner), false);
    }

    public static void beginCharge(ManasSkillInstance instance, LivingEntity owner) {
        // Cooldown slot 3 is the same slot releaseCharge sets. Charging is refused while any storm
        // of this owner is still in the list, even one that has expired but has not yet been
        // removed by postLevel.
        if (!owned(owner, instance) || instance.onCoolDown(3)
                || charges.containsKey(owner.getUUID())) return;
        if (storms.stream().anyMatch(storm -> storm.owner == owner)) {
            message(owner, "storm_active");
            return;
        }
        charges.put(owner.getUUID(), new Charge(owner, instance));
    }

    public static boolean holdCharge(ManasSkillInstance instance, LivingEntity owner) {
        Charge charge = charges.get(owner.getUUID());
        if (charge == null || charge.skill != instance || !owned(owner, instance))
            return false;
        // Only refreshes the hold time; payment and tick counting happen in postLevel.
        charge.held = owner.level().getGameTime(); return true;
    }

    public static void releaseCharge(LivingEntity owner, boolean cancel) {
        // The client preview is stopped before anything else, so it ends even when no charge
        // exists.
        ChargePreviewNetwork.stop(owner, 4);
        Charge charge = charges.remove(owner.getUUID());
        if (charge == null) return;
        // Cancelling, zero paid ticks or lost ownership ends the charge with no storm and no
        // cooldown.
        if (cancel || charge.ticks < 1 || !owned(owner, charge.skill)) {
            message(owner, "cancelled"); return;
        }
        if (charge.ticks < LightningRules.MIN_CHARGE_TICKS) {
            message(owner, "charge_short", 5); return;
        }
        CastGestureNetwork.send(owner, 4, 6, true);
        // The storm is centered on the owner's position at release and stays there even if the
        // owner moves.
        Storm storm = new Storm((ServerLevel) owner.level(), owner, charge.skill,
                owner.position(), charge.ticks);
        storms.add(storm);
        charge.skill.setCoolDown(LightningRules.cooldown(charge.ticks), 3);
        // Grants one tenth of the charge seconds as mastery, clamped to between 1 and 5. Thirty
        // seconds gives 3.0, and eighty seconds is capped at 5.
        charge.skill.addMasteryPoint(owner, Math.min(5.0,
                Math.max(1.0, FireRules.seconds(charge.ticks) / 10.0)));
        charge.skill.markDirty();
        // Locale.ROOT keeps a dot as the decimal separator. Integer division turns duration ticks
        // into whole seconds, so 110 ticks is reported as 5.
        message(owner, "released", String.format(Locale.ROOT, "%.1f", storm.radius),
                LightningRules.duration(charge.ticks) / 20);
    }

    // Pays conduction upkeep each tick, refreshes its field and keeps the toggle and passive state
    // in sync.
    public static void preTick(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof LivingEntity owner)
                || owner.level().isClientSide) return;
        Buff buff = buffs.get(owner.getUUID());
        long time = owner.level().getGameTime();
        if (buff != null) {
            // A different entity object under the same UUID, lost ownership, or a toggle turned
            // off elsewhere all end the buff here.
            if (buff.owner != owner || !owned(owner, buff.skill) || !buff.skill.isToggled()) {
                disable(buff.skill, owner); buff = null;
            } else if (buff.paid != time) {
                double cost = LightningRules.perTick(LightningConfig.CONDUCTION_COST.get())
                        * CopySystem.cost(buff.skill);
                if (!FireSystem.pay(owner, cost)) {
                    disable(buff.skill, owner); message(owner, "lack_mp"); buff = null;
                } else {
                    buff.paid = time;
                }
            }
        }
        // The conduction field lasts 8 ticks, so it is refreshed on every tick the buff runs.
        if (buff != null) ElementalEffects.conduction(owner);
        ManasSkillInstance unique = SkillAPI.getSkillsFrom(owner)
                .getSkill(ID).orElse(null);
        // Clears a toggle left on without a running buff, keeping the flag consistent with the
        // buffs map.
        if (buff == null && unique != null && unique.isToggled()) {
            unique.setToggled(false); unique.markDirty();
        }
        LightningPassive.update(owner, LightningPassive.holder(owner), buff != null);
    }

    public static void postLevel(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        long time = level.getGameTime();
        // Only this level's channels are checked. A channel last held at tick 100 is dropped at
        // tick 105.
        channels.values().removeIf(channel -> channel.owner.level() == level
                && (!owned(channel.owner, channel.skill) || time - channel.held > 4));
        // Iterates over a copy because releaseCharge and the removals below change the charges
        // map.
        for (Charge charge : new ArrayList<>(charges.values())) {
            if (charge.owner.level() != level) continue;
            if (!owned(charge.owner, charge.skill) || time - charge.held > 4) {
                ChargePreviewNetwork.stop(charge.owner, 4);
                charges.remove(charge.owner.getUUID());
                continue;
            }
            if (charge.paid == time) continue;
            double cost = FireRules.nextChargeCost(charge.ticks)
                    * LightningConfig.CHARGE_SCALE.get() * CopySystem.cost(charge.skill);
            // Charge ticks use invest rather than pay. On failure the charge is released with the
            // ticks gathered so far, which may still form a storm.
            if (!FireSystem.invest(charge.owner, cost)) {
                message(charge.owner, "lack_mp"); releaseCharge(charge.owner, false); continue;
            }
            charge.paid = time; charge.ticks++;
            // Both cadences follow global game time, not the charge's start, so the first preview
            // or status may come sooner than 5 or 20 ticks.
            if (time % 5 == 0) ChargePreviewNetwork.sync(charge.owner, 4, charge.ticks);
            if (time % 20 == 0)
                message(charge.owner, "charging", Math.round(FireRules.seconds(charge.ticks)),
                        Math.round(FireRules.energy(charge.ticks) * LightningConfig.CHARGE_SCALE.get()));
            // Reaching MAX_TICKS releases the charge automatically, as if the holder let go.
            if (charge.ticks >= LightningRules.MAX_TICKS) releaseCharge(charge.owner, false);
        }

        int budget = LightningConfig.HIT_BUDGET.get();
        int visuals = LightningConfig.VISUAL_BUDGET.get();
        ArrayList<Vec3> contacts = new ArrayList<>();
        int serviced = 0;
        // Each live storm in this level gets at most an even share of the hit budget.
        int fair = Math.max(1, budget / Math.max(1,
                (int) storms.stream().filter(storm -> storm.level == level && storm.live()).count()));
        for (Storm storm : new ArrayList<>(storms)) {
            if (storm.level != level) continue;
            if (!storm.live()) {
                storms.remove(storm);
                continue;
            }
            if (time >= storm.nextScan) {
                storm.targets.refresh(RagnarokTargets.scan(level, storm.center,
                        storm.radius, target -> eligible(storm.owner, target)), time);
                storm.nextScan = time + LightningRules.SCAN_INTERVAL;
            }
            // A one-element array lets the strike callback decrement the visual budget shared
            // across this tick's storms.
            int[] nativeLightning = {visuals};
            int available = budget;
            budget -= storm.targets.strike(time, Math.min(budget, fair),
                    target -> target.level() == level
                            && level.getEntity(target.getUUID()) == target
                            && eligible(storm.owner, target) && level.hasChunkAt(
                                    target.blockPosition())
                            && RagnarokTargets.inside(target.getBoundingBox(),
                                    storm.center, storm.radius),
                    target -> {
                contacts.add(target.getBoundingBox().getCenter());
                target.hurt(RagnarokTargets.guaranteed(
                        source(storm.owner, storm.skill, 3, 0)), (float) storm.damage);
                // Native bolts are limited by the shared visual budget.
                if (nativeLightning[0] > 0) {
                    visual(level, storm.owner, storm.skill,
                            target.getBoundingBox().getCenter(), 3);
                    nativeLightning[0]--;
                }
            });
            // serviced counts storms that used part of the budget this tick and sets how far the
            // list is rotated.
            if (budget < available) serviced++;
            visuals = nativeLightning[0];
            if (visuals > 0 && time >= storm.nextAmbient) {
                // nextAmbient advances even when the chosen column is unloaded or outside the
                // border, so a skipped bolt is not retried sooner.
                storm.nextAmbient = time + LightningRules.STORM_INTERVAL;
                double angle = level.random.nextDouble() * Math.PI * 2.0;
                // Taking the square root of a uniform value spreads points evenly over the disk's
                // area. With a radius of 10, a draw of 0.25 gives a distance of 5.
                double distance = Math.sqrt(level.random.nextDouble()) * storm.radius;
                int x = (int) Math.floor(storm.center.x + Math.cos(angle) * distance);
                int z = (int) Math.floor(storm.center.z + Math.sin(angle) * distance);
                BlockPos column = new BlockPos(x, 0, z);
                if (level.hasChunkAt(column)
                        && level.getWorldBorder().isWithinBounds(column)) {
                    int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                    visual(level, storm.owner, storm.skill,
                            new Vec3(x + 0.5, y, z + 0.5), 3);
                    visuals--;
                }
            }
        }
        // Contact points from all of this level's storms are sent together once per tick, even
        // when the list is empty.
        RagnarokStrikeNetwork.send(level, contacts);
        // Rotate the storm order so serviced storms go last on the next tick.
        if (storms.size() > 1) Collections.rotate(storms, -Math.max(1, serviced));
    }

    // Admits newly joined entities inside a live storm's area as its targets.
    public static void joined(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide
                || !(event.getEntity() instanceof LivingEntity target)) return;
        for (Storm storm : storms)
            if (storm.level == event.getLevel() && storm.live()
                    && eligible(storm.owner, target) && RagnarokTargets.inside(
                            target.getBoundingBox(), storm.center, storm.radius))
                storm.targets.admit(target);
    }

    public static void clear(LivingEntity owner) {
        ChargePreviewNetwork.stop(owner, 4);
        channels.remove(owner.getUUID()); charges.remove(owner.getUUID());
        // Removes every storm of this owner, live or not, so a new charge can begin at once.
        storms.removeIf(storm -> storm.owner == owner);
        Buff buff = buffs.remove(owner.getUUID());
        if (buff != null) { buff.skill.setToggled(false); buff.skill.markDirty(); }
        // The passive is switched fully off only on the server, since client-side owners carry no
        // passive updates here.
        if (!owner.level().isClientSide) LightningPassive.update(owner, false, false);
    }

    public static void stopAll() {
        // clear runs only for buff owners, so their toggles and passive get reset. Channels,
        // charges and storms of other owners are just dropped from the collections on the next
        // line.
        for (Buff buff : new ArrayList<>(buffs.values())) clear(buff.owner);
        channels.clear(); charges.clear(); storms.clear(); buffs.clear();
    }
}
