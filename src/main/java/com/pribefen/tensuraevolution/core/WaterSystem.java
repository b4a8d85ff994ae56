/*
 * Runs a water skill on the server with four attacks: a single bolt (pistol), a held jet beam,
 * held volleys of four ice spears, and a charged blast that freezes an area. Each entry point
 * first checks owned(), then pays mana through FireSystem and applies damage built by source(). A
 * charge is held in the static charges map. The level's postLevel tick pays for it, grows it and
 * expires it, and it ends in detonate(). detonate() queues IceAgeTerrain jobs, which postLevel
 * then advances under a block budget that each level's tick has to itself.
 */
package com.pribefen.tensuraevolution.core;

import com.pribefen.tensuraevolution.entity.WaterProjectile;
import com.pribefen.tensuraevolution.network.CastGestureNetwork;
import com.pribefen.tensuraevolution.network.ChargePreviewNetwork;
import com.pribefen.tensuraevolution.skill.WaterUniqueSkill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class WaterSystem {
    public static final ResourceLocation ID =
            ResourceLocation.parse("tensurarpg:water");
    public static final ResourceLocation PROJECTILE_ID =
            ResourceLocation.parse("tensurarpg:water_ice");
    public static final ResourceKey<DamageType> AGE_DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE,
                    ResourceLocation.parse("tensurarpg:ice_age"));

    /**
     * Filled in by register() when the entity-type registry event fires; it stays null until then,
     * and bolt() and beginCharge() both pass it to the projectile constructor.
     */
    public static EntityType<WaterProjectile> PROJECTILE;

    /**
     * Holds at most one active charge per entity UUID and is shared by all levels, so postLevel
     * skips entries whose owner is in another level.
     */
    private static final Map<UUID, Charge> charges = new HashMap<>();
    /**
     * Pending terrain jobs from detonate() for every level, removed by postLevel once done()
     * reports true.
     */
    private static final List<IceAgeTerrain.Job> terrain = new ArrayList<>();

    /**
     * One charge in progress. held is the last tick holdCharge refreshed it, paid is the last tick
     * a growth step was paid for, and ticks counts the paid steps.
     */
    private static final class Charge {
        final LivingEntity owner;
        final ManasSkillInstance skill;
        final WaterProjectile core;
        long held;
        long paid;
        int ticks;

        Charge(LivingEntity entity, ManasSkillInstance instance, WaterProjectile projectile) {
            owner = entity;
            skill = instance;
            core = projectile;
            // Setting paid to the current tick makes the first postLevel pass in the creation tick
            // skip payment, so growth starts on the next tick.
            held = paid = entity.level().getGameTime();
        }
    }

    private WaterSystem() {}

    /**
     * This is invoked for every registry event. The skill is added only to the skill registry and
     * only if ID is not already present, and the projectile type is built only for the entity-type
     * registry.
     */
    public static void register(RegisterEvent event) {
        ResourceKey<Registry<ManasSkill>> key = SkillAPI.getSkillRegistryKey();
        if (event.getRegistryKey().equals(key) && !event.getRegistry(key).containsKey(ID))
            event.register(key, ID, WaterUniqueSkill::new);
        if (event.getRegistryKey().equals(Registries.ENTITY_TYPE)) {
            PROJECTILE = EntityType.Builder.of(WaterProjectile::new, MobCategory.MISC)
                    .sized(0.3F, 0.3F).clientTrackingRange(16).updateInterval(1)
                    .build(PROJECTILE_ID.toString());
            event.register(Registries.ENTITY_TYPE, PROJECTILE_ID, () -> PROJECTILE);
        }
    }

    /**
     * Gate used before every action and on every charge tick. It requires the server side, a live
     * and unremoved actor, an instance that is either the actor's own skill under ID or allowed by
     * CopySystem, interaction permission, and the technique being loaded.
     */
    public static boolean owned(LivingEntity actor, ManasSkillInstance instance) {
        return actor != null && instance != null && !actor.level().isClientSide
                && actor.isAlive() && !actor.isRemoved()
                && (SkillAPI.getSkillsFrom(actor).getSkill(ID).orElse(null) == instance
                || CopySystem.authorized(actor, instance))
                && instance.canInteractSkill(actor)
                && ElementalLoadout.technique(actor, instance, ID);
    }

    /**
     * Sends the text as an action-bar message, and only to players; other entities get nothing.
     */
    public static void message(LivingEntity actor, String key, Object... args) {
        if (actor instanceof ServerPlayer player)
            player.displayClientMessage(Component.translatable(
                    "skill.tensuraevolution.water." + key, args), true);
    }

    /**
     * The mode selects both the damage type and the magicule cost. 4 is the blast, 3 the ice
     * spears, and anything else the water type. Only modes 0 and 1 are tagged with the WATER
     * element.
     */
    public static DamageSource source(
            LivingEntity actor, ManasSkillInstance instance, int mode) {
        ResourceKey<DamageType> type = mode == 4 ? AGE_DAMAGE
                : mode == 3
                        ? TensuraDamageTypes.ICE_ELEMENTAL
                        : TensuraDamageTypes.WATER_ELEMENTAL;
        DamageSource source = ((WaterUniqueSkill) instance.getSkill())
                .createSource(instance, actor, type, mode);
        if (source instanceof TensuraDamageSource damage) {
            if (mode == 0 || mode == 1) damage.tensura$setElement(Element.WATER);
            damage.tensura$setMagiculeCost(switch (mode) {
                case 0 -> WaterConfig.PISTOL_COST.get();
                // The jet fires every 10 ticks, so it is charged 10/20 of JET_COST; with JET_COST
                // 8 each pulse costs 4.
                case 1 -> WaterConfig.JET_COST.get() * 10.0 / 20.0;
                // Each spear volley fires four bolts, so every bolt carries a quarter of the
                // volley's cost.
                case 3 -> WaterConfig.SPEAR_COST.get() / 4.0;
                // Mode 4 starts at 0 here; detonate() overwrites it with the charge's energy.
                default -> 0.0;
            });
        }
        return source;
    }

    /**
     * Returns silently if ownership fails or cooldown slot 0 is active. A failed payment shows
     * lack_mp and spends nothing else. A success fires one bolt from the hand along the look
     * vector and sets slot 0's cooldown to 1.
     */
    public static void pistol(ManasSkillInstance instance, LivingEntity actor) {
        if (!owned(actor, instance) || instance.onCoolDown(0)) return;
        if (!FireSystem.pay(actor, WaterConfig.PISTOL_COST.get())) {
            message(actor, "lack_mp");
            return;
        }
        CastGestureNetwork.send(actor, 1, 2, true);
        bolt(instance, actor, 0, FireSystem.hand(actor),
                actor.getLookAngle(), FireRules.pistolDamage(instance.isMastered(actor)));
        instance.setCoolDown(1, 0);
        instance.addMasteryPoint(actor);
        instance.markDirty();
        actor.level().playSound(null, actor.getX(), actor.getY(), actor.getZ(),
                SoundEvents.PLAYER_SPLASH, SoundSource.PLAYERS, 0.7F, 1.7F);
    }

    /**
     * Damage is multiplied by DAMAGE_SCALE here, so callers pass unscaled values. Spears (mode 3)
     * fly at 3 blocks per tick and other modes at 4.
     */
    private static void bolt(ManasSkillInstance instance, LivingEntity actor,
            int mode, Vec3 origin, Vec3 direction, float damage) {
        WaterProjectile projectile = new WaterProjectile(PROJECTILE, actor.level());
        projectile.setup(actor, instance, mode, 0,
                (float) (damage * WaterConfig.DAMAGE_SCALE.get()));
        projectile.setPos(origin);
        projectile.setDeltaMovement(direction.normalize().scale(mode == 3 ? 3.0 : 4.0));
        // Yaw is atan2(x, z) in degrees and pitch is the negated elevation angle, so the
        // projectile faces its flight direction. For example, direction (0, 1, 1) gives yaw 0 and
        // pitch -45.
        projectile.setYRot((float) (Math.atan2(
                direction.x, direction.z) * 180.0 / Math.PI));
        projectile.setXRot((float) (-Math.atan2(direction.y, Math.sqrt(
                direction.x * direction.x + direction.z * direction.z)) * 180.0 / Math.PI));
        actor.level().addFreshEntity(projectile);
    }

    /**
     * Sets up the pulse timestamp for the jet (mode 1) or the spears (any other mode) before the
     * hold methods begin reading it.
     */
    public static void startStream(
            ManasSkillInstance instance, LivingEntity actor, int mode) {
        if (owned(actor, instance))
            ElementalCadence.initialize(instance, mode == 1
                    ? "WaterJetPulse"
                    : "WaterSpearPulse");
    }

    /**
     * Shared pulse gate. It fails when ownership fails or the interval since the stored tick has
     * not elapsed. When mana runs out it also shows lack_mp. The timestamp is written only after a
     * successful payment, so a failed payment can retry on the next tick.
     */
    private static boolean pulse(ManasSkillInstance instance, LivingEntity actor,
            String key, int interval, double cost) {
        if (!owned(actor, instance)) return false;
        long now = actor.level().getGameTime();
        instance.getOrCreateTag().getLong(key);
        if (!ElementalCadence.ready(instance, key, now, interval)) return false;
        if (!FireSystem.pay(actor, cost)) {
            message(actor, "lack_mp");
            return false;
        }
        instance.getOrCreateTag().putLong(key, now);
        instance.markDirty();
        return true;
    }

    /**
     * Grants at most one mastery point per 100 ticks of continuous streaming, shared between the
     * jet and the spears through a single tag.
     */
    private static void mastery(ManasSkillInstance instance, LivingEntity actor) {
        long now = actor.level().getGameTime();
        long last = instance.getOrCreateTag().getLong("WaterStreamMastery");
        if (now - last >= 100L) {
            instance.addMasteryPoint(actor);
            instance.getOrCreateTag().putLong("WaterStreamMastery", now);
            instance.markDirty();
        }
    }

    /**
     * Returns true while waiting between pulses so the hold continues, and false only when
     * ownership or payment fails. Each pulse fires a beam up to 48 blocks that stops at the first
     * solid block.
     */
    public static boolean holdJet(ManasSkillInstance instance, LivingEntity actor) {
        if (!owned(actor, instance)) return false;
        instance.getOrCreateTag().getLong("WaterJetPulse");
        if (!ElementalCadence.ready(instance, "WaterJetPulse", actor.level().getGameTime(), 10))
            return true;
        if (!pulse(instance, actor, "WaterJetPulse", 10,
                WaterConfig.JET_COST.get() * 10.0 / 20.0)) return false;

        Vec3 start = FireSystem.hand(actor);
        Vec3 direction = actor.getLookAngle();
        Vec3 requested = start.add(direction.scale(48.0));
        ServerLevel level = (ServerLevel) actor.level();
        BlockHitResult block = level.clip(new ClipContext(start, requested,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, actor));
        double length = start.distanceTo(block.getLocation());
        Vec3 end = start.add(direction.scale(length));
        float damage = (float) (WaterRules.jetDamage(instance.isMastered(actor))
                * WaterConfig.DAMAGE_SCALE.get());
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(start, end).inflate(4.5), target -> target != actor
                        && target.isAlive() && !target.isSpectator()
                        && !SocialCombat.protects(actor, target));
        for (LivingEntity target : targets) {
            Vec3 relative = target.getBoundingBox().getCenter().subtract(start);
            double along = relative.dot(direction);
            // The beam widens with distance. At 10 blocks along it the radius is 0.5 + 10 × 0.07 =
            // 1.2, so a target passes if its squared offset from the axis is at most 1.44 plus its
            // bounding-box width squared.
            double width = 0.5 + Math.max(0.0, along) * 0.07;
            if (along < 0.0 || along > length || relative.subtract(
                    direction.scale(along)).lengthSqr() > width * width
                    + target.getBbWidth() * target.getBbWidth()) continue;
            // A second ray from the hand to the target's center must reach it without hitting a
            // block, so targets behind walls inside the widened beam are spared.
            if (level.clip(new ClipContext(start, target.getBoundingBox().getCenter(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, actor))
                    .getType() != HitResult.Type.MISS) continue;
            target.hurt(source(actor, instance, 1), damage);
        }
        ElementalInteractions.extinguishBodies(actor, start, end);
        ElementalInteractions.blocks(actor, start, end, 1);
        ElementalEffects.stream(actor, start, end, 1);
        mastery(instance, actor);
        return true;
    }

    /**
     * Returns true without firing while fewer than 20 ticks have passed since the stored pulse
     * tick; a stored Long.MIN_VALUE skips that wait.
     */
    public static boolean holdSpears(ManasSkillInstance instance, LivingEntity actor) {
        if (!owned(actor, instance)) return false;
        long last = instance.getOrCreateTag().getLong("WaterSpearPulse");
        if (last != Long.MIN_VALUE
                && actor.level().getGameTime() - last < 20L) return true;
        if (!pulse(instance, actor, "WaterSpearPulse", 20,
                WaterConfig.SPEAR_COST.get())) return false;

        Vec3 direction = actor.getLookAngle();
        Vec3 side = new Vec3(-direction.z, 0.0, direction.x).normalize();
        Vec3 hand = FireSystem.hand(actor);
        Vec3 target = actor.getEyePosition().add(direction.scale(48.0));
        CastGestureNetwork.send(actor, 1, 3, true);
        for (int index = 0; index < 4; index++) {
            // The four spears spawn spread sideways at offsets -0.675, -0.225, 0.225 and 0.675
            // blocks, and all aim at the same point 48 blocks along the eye's look, so they
            // converge.
            Vec3 origin = hand.add(side.scale((index - 1.5) * 0.45)).add(0.0, 0.15, 0.0);
            bolt(instance, actor, 3, origin, target.subtract(origin),
                    instance.isMastered(actor) ? 27.0F : 18.0F);
        }
        actor.level().playSound(null, actor.getX(), actor.getY(), actor.getZ(),
                SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.5F, 1.7F);
        mastery(instance, actor);
        return true;
    }

    /**
     * Ignored while cooldown slot 4 is active or a charge already exists for this entity.
     * Otherwise it spawns a zero-damage mode-1 core at the actor's feet, which postLevel then
     * grows and moves along with the actor.
     */
    public static void beginCharge(ManasSkillInstance instance, LivingEntity actor) {
        if (!owned(actor, instance) || instance.onCoolDown(4)
                || charges.containsKey(actor.getUUID())) return;
        WaterProjectile core = new WaterProjectile(PROJECTILE, actor.level());
        core.setup(actor, instance, 1, 0, 0.0F);
        core.setPos(actor.position().add(0.0, 0.08, 0.0));
        actor.level().addFreshEntity(core);
        charges.put(actor.getUUID(), new Charge(actor, instance, core));
    }

    /**
     * Must be called at least every 4 ticks. Otherwise postLevel drops the charge and discards the
     * core without detonating.
     */
    public static boolean holdCharge(ManasSkillInstance instance, LivingEntity actor) {
        Charge charge = charges.get(actor.getUUID());
        if (charge == null || charge.skill != instance || !owned(actor, instance))
            return false;
        charge.held = actor.level().getGameTime();
        return true;
    }

    /**
     * Compares the core by identity, so it is false for any projectile other than the one stored
     * in this actor's charge.
     */
    public static boolean isCharging(LivingEntity actor, WaterProjectile core) {
        Charge charge = charges.get(actor.getUUID());
        return charge != null && charge.core == core;
    }

    /**
     * The entry is removed before anything else, so a second call finds nothing. A cancel flag,
     * zero paid ticks, lost ownership or a removed core all discard the core with a cancelled
     * message. Otherwise it detonates at the actor's position.
     */
    public static void releaseCharge(LivingEntity actor, boolean cancel) {
        ChargePreviewNetwork.stop(actor, 1);
        Charge charge = charges.remove(actor.getUUID());
        if (charge == null) return;
        if (cancel || charge.ticks < 1 || !owned(actor, charge.skill)
                || charge.core.isRemoved()) {
            charge.core.discard();
            message(actor, "cancelled");
            return;
        }
        CastGestureNetwork.send(actor, 1, 6, true);
        charge.core.discard();
        detonate(actor, charge.skill, actor.position(), charge.ticks);
        charge.skill.setCoolDown(WaterRules.cooldown(charge.ticks), 4);
        // Mastery is seconds/10 clamped to between 1 and 5: 5 seconds gives 1, 30 seconds gives 3,
        // and 80 seconds gives 5.
        charge.skill.addMasteryPoint(actor,
                Math.min(5.0, Math.max(1.0, WaterRules.seconds(charge.ticks) / 10.0)));
        charge.skill.markDirty();
        message(actor, "released", String.format(Locale.ROOT, "%.1f",
                WaterRules.seconds(charge.ticks)));
    }

    /**
     * Ends a charge without a blast and also clears this entity's BloodControl state.
     */
    public static void clear(LivingEntity actor) {
        Charge charge = charges.remove(actor.getUUID());
        if (charge != null) charge.core.discard();
        BloodControl.clear(actor);
    }

    /**
     * Drops every charge, every pending terrain job and all BloodControl state, for all levels.
     */
    public static void stopAll() {
        for (Charge charge : charges.values()) charge.core.discard();
        charges.clear();
        terrain.clear();
        BloodControl.clear();
    }

    public static void postLevel(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        // The loop runs over a copy because clear() and releaseCharge() remove entries from
        // charges during the loop.
        for (Charge charge : new ArrayList<>(charges.values())) {
            if (charge.owner.level() != level) continue;
            if (!owned(charge.owner, charge.skill)) {
                clear(charge.owner);
                continue;
            }
            if (charge.core.isRemoved() || now - charge.held > 4L) {
                charges.remove(charge.owner.getUUID());
                charge.core.discard();
                continue;
            }
            // Pays for at most one growth step per tick, even if another path has already handled
            // this charge in the current tick.
            if (charge.paid == now) continue;
            double cost = WaterRules.nextChargeCost(charge.ticks)
                    * WaterConfig.AGE_COST_SCALE.get()
                    * CopySystem.cost(charge.skill);
            // When mana runs out the charge is released, not cancelled, so the player still gets a
            // blast of the size paid for so far.
            if (!FireSystem.invest(charge.owner, cost)) {
                message(charge.owner, "lack_mp_release");
                releaseCharge(charge.owner, false);
                continue;
            }
            charge.paid = now;
            charge.ticks++;
            // The core's radius grows with the square root of charge time, from 0.6 at zero to
            // 1.25 at 480 seconds.
            charge.core.setRadius((float) (0.6 + 0.65
                    * Math.sqrt(WaterRules.seconds(charge.ticks) / 480.0)));
            charge.core.setPos(charge.owner.position().add(0.0, 0.08, 0.0));
            // The preview is sent every 5 ticks and the chat progress every 20 ticks, to limit
            // network traffic.
            if (now % 5L == 0L) ChargePreviewNetwork.sync(charge.owner, 1, charge.ticks);
            if (now % 20L == 0L)
                message(charge.owner, "charging",
                        String.format(Locale.ROOT, "%.0f",
                                WaterRules.seconds(charge.ticks)),
                        String.format(Locale.ROOT, "%.0f",
                                WaterRules.energy(charge.ticks)
                                        * WaterConfig.AGE_COST_SCALE.get()));
            if (charge.ticks >= WaterRules.MAX_TICKS) releaseCharge(charge.owner, false);
        }
        // The block budget is per level per tick and shared in list order. Once earlier jobs use
        // it up, later jobs wait, but finished jobs are still removed.
        int budget = WaterConfig.BLOCK_BUDGET.get();
        for (IceAgeTerrain.Job job : new ArrayList<>(terrain)) {
            if (job.level() != level) continue;
            if (budget > 0) budget -= job.step(budget);
            if (job.done()) terrain.remove(job);
        }
    }

    public static void detonate(LivingEntity owner, ManasSkillInstance instance,
            Vec3 center, int ticks) {
        if (!(owner.level() instanceof ServerLevel level)) return;
        // Scales the rule radius by AGE_RADIUS/192, capped at AGE_RADIUS. With AGE_RADIUS 64 and a
        // rule radius of 96 the result is 32.
        double radius = Math.min(WaterConfig.AGE_RADIUS.get(),
                WaterRules.radius(ticks) * WaterConfig.AGE_RADIUS.get() / 192.0);
        DamageSource source = source(owner, instance, 4);
        if (source instanceof TensuraDamageSource tensuraSource)
            tensuraSource.tensura$setMagiculeCost(
                    WaterRules.energy(ticks) * WaterConfig.AGE_COST_SCALE.get());
        // The Explosion object breaks no blocks; it is used only to post NeoForge explosion events
        // and compute exposure. Cancelling the Start event aborts the whole blast, including its
        // effects and terrain.
        Explosion explosion = new Explosion(level, owner, center.x, center.y, center.z,
                (float) radius, false, Explosion.BlockInteraction.KEEP);
        if (NeoForge.EVENT_BUS.post(new ExplosionEvent.Start(level, explosion)).isCanceled())
            return;
        ArrayList<Entity> targets = new ArrayList<>(level.getEntitiesOfClass(
                LivingEntity.class, new AABB(center, center).inflate(radius),
                target -> target != owner && target.isAlive()
                        && !target.isSpectator()
                        && !SocialCombat.protects(owner, target)));
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, explosion, targets));
        double peak = WaterRules.damage(ticks, instance.isMastered(owner))
                * WaterConfig.DAMAGE_SCALE.get();
        // The targets are checked again because Detonate listeners may have changed the list.
        for (Entity affected : targets) {
            if (!(affected instanceof LivingEntity target) || target == owner
                    || SocialCombat.protects(owner, target)) continue;
            double distance = target.position().distanceTo(center);
            if (distance > radius) continue;
            // Exposure scales damage from 25% when the target is fully hidden to 100% when it is
            // fully seen by the center, on top of distance falloff.
            float damage = (float) (peak * FireRules.falloff(distance, radius)
                    * (0.25 + 0.75 * Explosion.getSeenPercent(center, target)));
            if (target.hurt(source, damage)) {
                WaterPassive.activeSlow(owner, instance, target,
                        WaterRules.frostDuration(ticks), 2);
                // Freezing is pushed to 40 ticks past the freeze threshold but never lowered, and
                // targets that hold the water passive are not frozen.
                if (!WaterPassive.holder(target) && target.canFreeze())
                    target.setTicksFrozen(Math.max(target.getTicksFrozen(),
                            target.getTicksRequiredToFreeze() + 40));
            }
        }
        ElementalEffects.iceAge(level, center, radius);
        level.sendParticles(ParticleTypes.SNOWFLAKE, center.x, center.y, center.z,
                200, Math.min(radius, 48.0), Math.min(radius * 0.4, 24.0),
                Math.min(radius, 48.0), 0.15);
        level.sendParticles(ParticleTypes.CLOUD, center.x, center.y, center.z,
                80, Math.min(radius / 2.0, 32.0), Math.min(radius / 3.0, 16.0),
                Math.min(radius / 2.0, 32.0), 0.05);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.GLASS_BREAK,
                SoundSource.PLAYERS, 8.0F, 0.5F);
        // Terrain is reshaped only when the config allows it, and for mob owners only if the
        // mobGriefing rule is on.
        if (WaterConfig.TERRAIN.get() && (!(owner instanceof Mob)
                || level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)))
            terrain.add(new IceAgeTerrain.Job(level, owner, center, radius, explosion));
    }
}
