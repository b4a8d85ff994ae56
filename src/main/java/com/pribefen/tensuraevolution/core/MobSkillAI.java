/*
 * Runs purchased Tensura skills for mobs on the server. It picks one skill per pass, casts it, and
 * keeps channelled skills held tick by tick until they must stop. update first toggles passive
 * skills and strips guardian modifiers. It then scores every ready, affordable skill that has a
 * profile and casts the highest scorer through cast. cast registers a CHANNEL skill in CHANNELS.
 * After that, tickChannel must be called every tick so it can keep holding the skill or end it
 * through finish, which releases the skill and sets the next ready time. Timing state lives in
 * NBT: READY is kept both in the mob's shop data and in each skill's tag, and LAST and BARRIER are
 * kept in the skill tag.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.extra.BlackLightningSkill;
import io.github.manasmods.tensura.ability.skill.extra.FlameManipulationSkill;
import io.github.manasmods.tensura.ability.skill.extra.LightningManipulationSkill;
import io.github.manasmods.tensura.ability.skill.extra.WaterManipulationSkill;
import io.github.manasmods.tensura.config.ability.skill.CommonSkillConfig;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.entity.magic.barrier.RangedBarrierEntity;
import io.github.manasmods.tensura.entity.magic.breath.BreathEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.effect.EffectStorage;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

public final class MobSkillAI {
    /**
     * READY holds the game time before which no new cast may start. LAST holds the time of the
     * skill's last cast and feeds the score. BARRIER holds the UUID of the ranged barrier spawned
     * by this skill, which needsBarrier checks.
     */
    private static final String READY = "TEA_AiReady", LAST = "TEA_AiLast", BARRIER = "TEA_AiBarrier";
    /**
     * The skill is held through a WeakReference, so skill() returns null once the instance has
     * been collected, and tickChannel then drops the entry. target is the UUID of the enemy at
     * cast time, maximum is the held-tick limit, and started is the game time of the cast.
     */
    private record Channel(WeakReference<ManasSkillInstance> reference, UUID target, int mode, int maximum, long started) { ManasSkillInstance skill() { return reference.get(); } }
    /**
     * A scored candidate from one update pass. Only the best Choice survives the loop.
     */
    private record Choice(ManasSkillInstance skill, MobAbilityRules.Profile profile, LivingEntity target, int mode, int score) {}
    // Skill currently being held by each mob.
    private static final WeakHashMap<Mob, Channel> CHANNELS = new WeakHashMap<>();
    /**
     * Modifier id whose presence on the multilayer barrier attribute means that barrier is already
     * up.
     */
    private static final ResourceLocation MULTILAYER = ResourceLocation.parse("tensura:multilayer_barrier");

    private MobSkillAI() {}
    /**
     * Compares by identity, so it is true only while this exact skill instance is the one being
     * channelled.
     */
    public static boolean running(Mob mob, ManasSkillInstance skill) {
        Channel channel = CHANNELS.get(mob);
        return channel != null && channel.skill() == skill;
    }
    /**
     * A projectile counts as managed when a mob owns it, its skill was bought from the shop, and
     * the skill class passes the audit for its id.
     */
    public static boolean managed(TensuraProjectile projectile) {
        ManasSkillInstance skill = projectile.getSkill();
        return projectile.getOwner() instanceof Mob && MobShopAcquisition.purchased(skill)
                && skill != null && MobAbilityRules.audited(skill.getSkillId().toString(),
                skill.getSkill().getClass().getName());
    }

    /**
     * && binds tighter than ||. The projectile therefore protects the target either when it is not
     * beneficial and the owner socially protects the target, or when it is managed and the naming
     * rules say its mob owner must not damage that entity.
     */
    public static boolean protects(TensuraProjectile projectile, Entity target) {
        return !SocialCombat.beneficialProjectile(projectile)
                && SocialCombat.protects(projectile.getOwner(), target)
                || managed(projectile) && UniversalNaming.damageAlly(
                        (Mob) projectile.getOwner(), target);
    }

    /**
     * Reacts only while a MobAbilityContext is open, which cast and tickChannel open around press
     * and hold. Entities spawned then by the caster are linked to the skill being used.
     */
    public static void observeSpawn(Entity entity) {
        MobAbilityContext context = MobAbilityContext.current();
        if (context != null && entity instanceof AbstractArrow arrow
                && arrow.getOwner() == context.caster
                && MobShopAcquisition.purchased(context.skill)
                && MobAbilityRules.profile(context.skill.getSkillId().toString()) != null) {
            // The skill id is stored on the arrow itself because the context is gone once the cast
            // returns. managedArrow reads this tag later.
            entity.getPersistentData().putString("TEA_AiProjectile",
                    context.skill.getSkillId().toString());
            // Disallowing pickup stops skill-made arrows from becoming collectible items.
            arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
        }
        if (context != null && entity instanceof RangedBarrierEntity barrier
                && barrier.getOwner() == context.caster
                && context.skill.getSkillId().toString().equals("tensura:ranged_barrier")) {
            // Recording the barrier's UUID lets needsBarrier find this exact barrier on later
            // passes instead of recasting it.
            context.skill.getOrCreateTag().putUUID(BARRIER, entity.getUUID());
            context.skill.markDirty();
        }
    }

    /**
     * Recognises arrows tagged by observeSpawn, and only while their recorded skill id still has a
     * profile.
     */
    public static boolean managedArrow(Projectile entity) {
        return entity.getOwner() instanceof Mob && MobAbilityRules.profile(
                entity.getPersistentData().getString("TEA_AiProjectile")) != null;
    }



    /**
     * Master gate for choosing new casts and keeping channels. It requires both config switches, a
     * living, AI-driven mob that is not riding or ridden, and a permanent shop status.
     */
    private static boolean active(Mob mob) {
        return MobShopConfig.ENABLED.get() && MobStatusConfig.ENABLED.get() && mob.isAlive()
                && !mob.isRemoved() && !mob.isNoAi() && !mob.isPassenger() && !mob.isVehicle()
                && MobSkillShop.permanent(mob);
    }
    /**
     * No enemy is reported when UniversalNaming.order is 2. Otherwise the current target must be
     * alive, attackable, in the same level, not an ally, allowed, visible, and within 24 blocks
     * (576 is 24 squared).
     */
    private static LivingEntity enemy(Mob mob) {
        if (UniversalNaming.order(mob) == 2) return null;
        LivingEntity target = mob.getTarget();
        return target != null && target.isAlive() && !target.isRemoved() && !target.isSpectator()
                && !target.isInvulnerable() && target.level() == mob.level()
                && !UniversalNaming.ally(mob, target)
                && UniversalNaming.allowTarget(mob, target)
                && mob.getSensing().hasLineOfSight(target)
                && mob.distanceToSqr(target) <= 576.0 ? target : null;
    }
    /**
     * combatOrder is true only for profiles that are neither HEAL nor PASSIVE, so order 2 blocks
     * combat skills while heals stay usable. Every other check is handed to MobAbilityRules.usable
     * as plain facts.
     */
    private static boolean available(Mob mob, ManasSkillInstance skill, int mode) {
        MobAbilityRules.Profile profile = MobAbilityRules.profile(skill.getSkillId().toString());
        boolean combatOrder = profile != null && profile.kind() != MobAbilityRules.Kind.HEAL
                && profile.kind() != MobAbilityRules.Kind.PASSIVE;
        return MobAbilityRules.usable(MobShopAcquisition.purchased(skill),
                MobShopAcquisition.automatic(skill), mob.isAlive() && !mob.isRemoved(),
                MobSkillShop.permanent(mob), mob.isNoAi(), mob.isPassenger() || mob.isVehicle(),
                combatOrder && UniversalNaming.order(mob) == 2, skill.canInteractSkill(mob),
                skill.canActivateSkill(mob, mode), skill.onCoolDown(mode));
    }
    /**
     * Health relative to severance max health, with a floor of 1 to avoid dividing by zero. For
     * example, 10 health of 40 gives 0.25. The result is clamped to 0..1.
     */
    private static double fraction(LivingEntity target) {
        return Math.clamp(target.getHealth() / Math.max(1F, EffectStorage.getSeveranceMaxHealth(
                target)), 0F, 1F);
    }

    /**
     * With spiritual set and a positive max spiritual health, the lower of the physical and
     * spiritual ratios is used. For example, physical 0.9 with 30 of 100 spiritual gives 0.3. A
     * missing attribute or a zero maximum falls back to physical health only.
     */
    private static double healingFraction(LivingEntity target, boolean spiritual) {
        double hp = fraction(target);
        double max = target.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH) == null
                ? 0.0 : target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        return spiritual && max > 0.0 ? Math.min(hp, Math.clamp(TensuraStorages
                .getExistenceFrom(target).getSpiritualHealth() / max, 0.0, 1.0)) : hp;
    }

    /**
     * Healing is considered only at 80 percent or below, and never when the Tensura healing-cancel
     * rule applies.
     */
    private static boolean wounded(LivingEntity target, boolean spiritual) {
        return target.isAlive() && !target.isRemoved() && !SkillUtils
                .shouldCancelHealing(target) && healingFraction(target, spiritual) <= 0.80;
    }

    /**
     * The mob itself is the first candidate if wounded. The box query is inflated by 5, and the
     * squared-distance check of 25 trims it to a 5-block sphere. The lowest fraction wins, and the
     * strict < keeps the earlier candidate on ties, so the mob is kept over an equally hurt ally.
     */
    private static LivingEntity healingTarget(Mob mob, boolean spiritual) {
        LivingEntity best = wounded(mob, spiritual) ? mob : null;
        for (LivingEntity other : mob.level().getEntitiesOfClass(LivingEntity.class, mob
                .getBoundingBox().inflate(5.0), t -> t != mob && (t instanceof Mob
                || t instanceof Player))) {
            if (mob.distanceToSqr(other) <= 25.0 && wounded(other, spiritual)
                    && UniversalNaming.ally(mob, other) && mob.getSensing()
                    .hasLineOfSight(other) && (best == null || healingFraction(other, spiritual)
                    < healingFraction(best, spiritual))) best = other;
        }
        return best;
    }
    /**
     * Skills that are not TensuraSkill are never affordable. Both magicule and aura must cover the
     * cost. An attack with a positive magicule cost must also leave the offensive reserve: with
     * 100 magicule, a cost of 30 and a reserve of 80, the remaining 70 fails.
     */
    private static boolean afford(
            Mob mob, ManasSkillInstance skill, int mode, boolean attack) {
        if (!(skill.getSkill() instanceof TensuraSkill nativeSkill)) return false;
        IExistence energy = TensuraStorages.getExistenceFrom(mob);
        double mp = nativeSkill.getMagiculeCost(mob, skill, mode);
        double aura = nativeSkill.getAuraCost(mob, skill, mode);
        if (!ChannelRules.affordable(energy.getMagicule(), mp)
                || !ChannelRules.affordable(energy.getAura(), aura)) return false;
        return !attack || mp <= 0.0 || energy.getMagicule() - mp >= MobRegenerationRules
                .offensiveReserve(mob.getAttributeValue(TensuraAttributes.MAX_MAGICULE),
                MobRegeneration.reserve(mob));
    }
    /**
     * Water skills need nearby water or at least 1 stored water point. Flame needs canUseFire, and
     * lightning manipulation works only during a thunderstorm. Every other id passes.
     */
    private static boolean environment(Mob mob, MobAbilityRules.Profile profile) {
        return switch (profile.id()) {
            case "tensura:water_manipulation", "tensura:water_blade" ->
                    WaterManipulationSkill.hasWater(mob) || TensuraStorages.getAbilityFrom(mob)
                    .getWaterPoint() >= 1.0;
            case "tensura:flame_manipulation" -> FlameManipulationSkill.canUseFire(mob);
            case "tensura:lightning_manipulation" -> mob.level().isThundering();
            default -> true;
        };
    }
    /**
     * The Tensura config range is capped by the profile range. A negative value becomes 0, and a
     * non-finite value yields 0. For example, with profile range 16, a voice cannon config of 10
     * gives 10, and a config of 30 gives 16.
     */
    private static double range(Mob mob, ManasSkillInstance skill,
            MobAbilityRules.Profile profile) {
        CommonSkillConfig config = ConfigRegistry.getConfig(CommonSkillConfig.class);
        double nativeRange = switch (profile.id()) {
            case "tensura:coercion" -> config.Coercion.roarRange;
            case "tensura:voice_cannon" -> skill.isMastered(mob)
                    ? config.VoiceCannon.cannonRangeMastered : config.VoiceCannon.cannonRange;
            default -> profile.range();
        };
        return Double.isFinite(nativeRange) ? Math.min(profile.range(),
                Math.max(0.0, nativeRange)) : 0.0;
    }
    /**
     * The lightning skills widen the ally-safety radius to at least their configured bolt range.
     */
    private static double radius(MobAbilityRules.Profile profile) {
        return switch (profile.id()) {
            case "tensura:lightning_manipulation" -> Math.max(profile.radius(),
                    LightningManipulationSkill.CONFIG.boltRange);
            case "tensura:black_lightning" -> Math.max(profile.radius(),
                    BlackLightningSkill.CONFIG.defaultRange);
            default -> profile.radius();
        };
    }
    /**
     * The ally check covers a tube of width radius around the eye-to-eye line. Any ally whose
     * inflated box is crossed by that segment, or which contains the target's eyes, blocks the
     * shot. A radius that is NaN, negative or over 64 always blocks.
     */
    private static boolean clearShot(Mob mob, LivingEntity target, MobAbilityRules.Profile profile) {
        double radius = radius(profile);
        if (!Double.isFinite(radius) || radius < 0 || radius > 64) return false;
        Vec3 start = mob.getEyePosition(), end = target.getEyePosition();
        AABB box = new AABB(start, end).inflate(radius);
        for (LivingEntity ally : mob.level().getEntitiesOfClass(LivingEntity.class, box,
                t -> t != mob && t.isAlive() && UniversalNaming.ally(mob, t))) {
            if (ally.getBoundingBox().inflate(radius).clip(start, end).isPresent()
                    || ally.getBoundingBox().inflate(radius).contains(end)) return false;
        }
        return true;
    }
    /**
     * Multilayer barrier is needed only when the attribute exists, its value is at most 0, and the
     * barrier modifier is absent. Any other barrier skill is needed unless the recorded UUID
     * resolves to a living, unremoved RangedBarrierEntity owned by this mob.
     */
    private static boolean needsBarrier(Mob mob, ManasSkillInstance skill) {
        if (skill.getSkillId().toString().equals("tensura:multilayer_barrier")) {
            AttributeInstance attr = mob.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
            return attr != null && attr.getValue() <= 0 && !attr.hasModifier(MULTILAYER);
        }
        CompoundTag tag = skill.getOrCreateTag();
        // The cast to ServerLevel means this must run on the server side.
        return !tag.hasUUID(BARRIER) || !(((ServerLevel) mob.level()).getEntity(tag
                .getUUID(BARRIER)) instanceof RangedBarrierEntity entity) || !entity.isAlive()
                || entity.isRemoved() || entity.getOwner() != mob;
    }
    private static boolean hasAura(Mob mob) {
        return mob.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_AURA));
    }
    private static final ResourceLocation GUARDIAN = ResourceLocation.parse("tensura:guardian");
    /**
     * The guardian wall counts as up while its modifier sits on the armor attribute.
     */
    private static boolean wall(Mob mob) {
        AttributeInstance instance = mob.getAttribute(Attributes.ARMOR);
        return instance != null && instance.hasModifier(GUARDIAN);
    }

    /**
     * Acts only for a purchased guardian skill, removing its modifier from both armor and
     * knockback resistance. Calling it when nothing is applied is harmless, because removeModifier
     * on an absent id does nothing.
     */
    private static void clearWall(Mob mob, ManasSkillInstance skill) {
        if (!MobShopAcquisition.purchased(skill) || !skill.getSkillId().toString()
                .equals("tensura:guardian")) return;
        for (Holder<Attribute> attribute : List.of(Attributes.ARMOR,
                Attributes.KNOCKBACK_RESISTANCE)) {
            AttributeInstance instance = mob.getAttribute(attribute);
            if (instance != null) instance.removeModifier(GUARDIAN);
        }
    }
    /**
     * Severer checks its blade effect and guardian checks its armor modifier. Every other buff is
     * treated as present while the magic aura effect is active.
     */
    private static boolean buffPresent(Mob mob, MobAbilityRules.Profile profile) {
        return switch (profile.id()) {
            case "tensura:severer" ->
                    mob.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.SEVERANCE_BLADE));
            case "tensura:guardian" -> wall(mob);
            default -> hasAura(mob);
        };
    }
    /**
     * Entry point for stopping one skill. The wall is always cleared, but a channel ends only if
     * this same instance is the one held.
     */
    public static void stop(Mob mob, ManasSkillInstance skill) {
        clearWall(mob, skill);
        Channel channel = CHANNELS.get(mob);
        if (channel != null && channel.skill() == skill) finish(mob, channel);
    }
    /**
     * The entry is removed first, so anything running during release no longer sees a channel.
     * Held time is the elapsed game time, floored at 0.
     */
    private static void finish(Mob mob, Channel channel) {
        CHANNELS.remove(mob);
        ManasSkillInstance skill = channel.skill();
        if (skill == null) return;
        try {
            MobNativeActions.release(skill, mob, (int) Math.max(0, mob.level().getGameTime()
                    - channel.started()), channel.mode());
        } finally {
            skill.removeAttributeModifiers(mob, channel.mode());
            CompoundTag tag = skill.getOrCreateTag();
            Entity entity = mob.level().getEntity(tag.getInt("BreathEntity"));
            // Only a breath entity owned by this mob and tied to the same skill id is discarded,
            // so another skill's breath stays.
            if (entity instanceof BreathEntity breath && breath.getOwner() == mob
                    && breath.getSkill() != null
                    && breath.getSkill().getSkillId().equals(skill.getSkillId())) breath.discard();
            tag.remove("BreathEntity");
            skill.markDirty();
            // Ending a channel starts the shared cooldown, measured from now rather than from the
            // cast.
            MobSkillShop.data(mob).putLong(READY, mob.level().getGameTime()
                    + MobShopConfig.AI_INTERVAL.get());
        }
    }
    /**
     * Must run every tick while a channel exists. An entry whose skill was collected is dropped
     * without release.
     */
    public static void tickChannel(Mob mob) {
        Channel channel = CHANNELS.get(mob);
        if (channel == null) return;
        if (channel.skill() == null) {
            CHANNELS.remove(mob);
            return;
        }
        try {
            MobAbilityRules.Profile profile = MobAbilityRules
                    .profile(channel.skill().getSkillId().toString());
            LivingEntity target = enemy(mob);
            int held = (int) Math.max(0, mob.level().getGameTime() - channel.started());
            // valid also requires that the mob's skill storage still returns this exact instance
            // for the id, so a replaced or removed skill ends the channel.
            boolean valid = profile != null && active(mob) && SkillAPI.getSkillsFrom(mob)
                    .getSkill(channel.skill().getSkillId()).orElse(null) == channel.skill()
                    && available(mob, channel.skill(), channel.mode())
                    && environment(mob, profile)
                    && target != null && MobAbilityRules.inRange(mob.distanceToSqr(target),
                    profile.range());
            // holding receives whether the enemy is still the one channelled at, plus the
            // validity, clear-shot, reserve-aware affordability, held-tick and maximum checks. It
            // decides whether to keep holding.
            if (!MobAbilityRules.holding(target != null && target.getUUID().equals(channel.target()),
                    valid, target != null, valid && clearShot(mob, target, profile),
                    valid && afford(mob, channel.skill(), channel.mode(), true), held,
                    channel.maximum())) {
                finish(mob, channel);
                return;
            }
            // The mob faces the target each tick before hold, so whatever the held skill emits
            // follows the enemy.
            mob.lookAt(EntityAnchorArgument.Anchor.EYES,
                    target.getEyePosition());
            mob.getLookControl().setLookAt(target);
            // The context is reopened so that observeSpawn also links entities spawned while
            // holding.
            try (MobAbilityContext ignored = MobAbilityContext.cast(mob, channel.skill(),
                    target)) {
                if (!MobNativeActions.hold(channel.skill(), mob, held, channel.mode())) finish(mob,
                        channel);
            }
        } catch (RuntimeException | LinkageError error) {
            // Only RuntimeException and LinkageError are caught. Any of them ends the channel
            // through fail.
            fail(mob, channel.skill(), error);
        }
    }
    /**
     * finish is wrapped in its own try, so an error there still clears the map entry. The 200-tick
     * penalty (10 seconds at 20 ticks a second) replaces the normal interval. The throwable is the
     * last argument, so SLF4J logs its stack trace.
     */
    private static void fail(Mob mob, ManasSkillInstance skill, Throwable error) {
        Channel channel = CHANNELS.get(mob);
        if (channel != null) try {
            finish(mob, channel);
        } catch (RuntimeException | LinkageError ignored) {
            CHANNELS.remove(mob);
        }
        MobSkillShop.data(mob).putLong(READY, mob.level().getGameTime() + 200L);
        LoggerFactory.getLogger(MobSkillAI.class).warn("Could not execute purchased mob "
                + "ability {} for {}", skill.getSkillId(), mob.getUUID(), error);
    }

    /**
     * Handles skills that have no profile, plus profiled skills that are elemental or PASSIVE.
     * Regeneration and attack-buff ranks, unpurchased skills and unaudited classes are skipped.
     */
    public static void updatePassives(Mob mob, List<ManasSkillInstance> skills) {
        if (!MobShopConfig.ENABLED.get() || !MobStatusConfig.ENABLED.get() || !mob.isAlive()
                || mob.isRemoved() || !MobSkillShop.permanent(mob)) return;
        for (ManasSkillInstance skill : skills) {
            MobAbilityRules.Profile profile = MobAbilityRules.profile(
                    skill.getSkillId().toString());
            if (!MobShopAcquisition.purchased(skill)
                    || MobSkillRules.regenerationRank(skill.getSkillId().toString()) > 0
                    || MobSkillRules.attackBuffRank(skill.getSkillId().toString()) > 0
                    || !MobSkillRules.audited(skill.getSkillId().toString(),
                    skill.getSkill().getClass().getName()) || profile != null
                    && !profile.elemental()
                    && profile.kind() != MobAbilityRules.Kind.PASSIVE) continue;
            try {
                // Skills not set to automatic are switched off, calling onToggleOff. Automatic
                // ones are switched on only if interaction and toggling are allowed.
                if (!MobShopAcquisition.automatic(skill)) {
                    if (skill.isToggled()) {
                        skill.setToggled(false);
                        skill.onToggleOff(mob);
                        skill.markDirty();
                    }
                } else if (!skill.isToggled() && skill.canInteractSkill(mob)
                        && skill.canBeToggled(mob)) {
                    skill.setToggled(true);
                    skill.onToggleOn(mob);
                    skill.markDirty();
                }
            } catch (RuntimeException | LinkageError error) {
                // After an error the flag is forced off without onToggleOff, so a half-applied
                // toggle is not left reported as on.
                skill.setToggled(false);
                skill.markDirty();
                LoggerFactory.getLogger(MobSkillAI.class).warn("Could not activate purchased "
                        + "mob passive {}", skill.getSkillId(), error);
            }
        }
    }
    /**
     * Called once per AI pass with the mob's skills. Passives update even when no cast follows.
     */
    public static void update(Mob mob, List<ManasSkillInstance> skills) {
        updatePassives(mob, skills);
        LivingEntity enemy = active(mob) ? enemy(mob) : null;
        // When there is no enemy, including when the mob is inactive, or when the skill is not
        // automatic, the guardian wall is removed.
        for (ManasSkillInstance skill : skills) if (enemy == null || !MobShopAcquisition
                .automatic(skill)) clearWall(mob, skill);
        // No new choice is made while a channel is held, because tickChannel owns the mob until
        // finish.
        if (!active(mob) || CHANNELS.containsKey(mob)) return;
        long now = mob.level().getGameTime();
        Choice best = null;
        LivingEntity heal = null;
        // The healing target is searched once per pass, lazily, using the mastery flag of the
        // first ready HEAL skill reached. Later heal skills reuse that target.
        boolean searchedHeal = false;
        for (ManasSkillInstance skill : skills) {
            MobAbilityRules.Profile profile = MobAbilityRules.profile(skill.getSkillId()
                    .toString());
            if (profile == null || !MobShopAcquisition.automatic(skill)
                    || !MobAbilityRules.audited(profile.id(), skill.getSkill().getClass().getName()))
                continue;
            try {
                // Both the mob-wide and the per-skill READY times must have passed.
                if (!MobAbilityRules.ready(now, MobSkillShop.data(mob).getLong(READY))
                        || !MobAbilityRules.ready(now, skill.getOrCreateTag().getLong(READY))) continue;
                LivingEntity target = enemy;
                int mode = MobAbilityRules.mode(profile);
                if (profile.kind() == MobAbilityRules.Kind.HEAL) {
                    if (!searchedHeal) {
                        heal = healingTarget(mob, skill.isMastered(mob));
                        searchedHeal = true;
                    }
                    target = heal;
                } else if (profile.kind() == MobAbilityRules.Kind.BARRIER
                        || profile.kind() == MobAbilityRules.Kind.BUFF) target = enemy == null ? null : mob;
                // The skill is skipped for passives, for barriers already standing, for buffs
                // already active, and for ranged buffs whose enemy is missing or out of range.
                if (target == null || profile.kind() == MobAbilityRules.Kind.PASSIVE
                        || profile.kind() == MobAbilityRules.Kind.BARRIER
                        && !needsBarrier(mob, skill) || profile.kind() == MobAbilityRules.Kind.BUFF
                        && buffPresent(mob, profile) || profile.kind() == MobAbilityRules.Kind.BUFF
                        && profile.range() > 0 && (enemy == null || !MobAbilityRules
                        .inRange(mob.distanceToSqr(enemy), profile.range()))) continue;
                // Only these kinds face the range, clear-shot and magicule-reserve checks.
                boolean attack = profile.kind() == MobAbilityRules.Kind.ATTACK
                        || profile.kind() == MobAbilityRules.Kind.CHANNEL
                        || profile.kind() == MobAbilityRules.Kind.APPROACH;
                // An APPROACH skill is skipped when MobAbilityRules.aquaticApproach rejects the
                // water, spin-attack and distance state.
                if (profile.kind() == MobAbilityRules.Kind.APPROACH
                        && !MobAbilityRules.aquaticApproach(mob.isInWaterOrBubble(),
                        target.isInWaterOrBubble(), mob.isAutoSpinAttack(),
                        mob.distanceToSqr(target)) || attack && (!MobAbilityRules.inRange(mob
                        .distanceToSqr(target), range(mob, skill, profile)) || !clearShot(mob,
                        target, profile))) continue;
                // Sticky steel thread switches to mode 1 against a target that is already webbed.
                if (profile.id().equals("tensura:sticky_steel_thread")
                        && target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.WEBBED)))
                    mode = 1;
                // Healing also needs at least 1 magicule on hand, on top of the cost checks.
                if (!available(mob, skill, mode) || !environment(mob, profile) || !afford(mob,
                        skill, mode, attack) || (profile.kind() == MobAbilityRules.Kind.HEAL
                        && TensuraStorages.getExistenceFrom(mob).getMagicule() < 1.0)) continue;
                // Urgency is the target's health fraction: physical-and-spiritual for heals,
                // physical otherwise, which for buffs means the mob's own.
                double urgency = profile.kind() == MobAbilityRules.Kind.HEAL
                        ? healingFraction(target, skill.isMastered(mob)) : fraction(target);
                // Time since LAST is passed so MobAbilityRules.score can weigh how recently the
                // skill was used.
                int score = MobAbilityRules.score(profile.kind(), urgency, mob.distanceTo(target),
                        enemy != null, now - skill.getOrCreateTag().getLong(LAST));
                // Negative scores are never chosen. Equal scores go to the lexicographically
                // smaller id, for example "tensura:a" over "tensura:b", so the choice does not
                // depend on list order.
                if (score >= 0 && (best == null || score > best.score()
                        || score == best.score() && profile.id()
                        .compareTo(best.profile().id()) < 0)) best = new Choice(skill, profile,
                        target, mode, score);
            } catch (RuntimeException | LinkageError error) {
                // A failing skill leaves the loop running, but fail pushes the mob's READY 200
                // ticks ahead.
                fail(mob, skill, error);
            }
        }
        // The mob's READY is checked again because a fail earlier in this pass may have moved it,
        // which prevents a cast in the same pass.
        if (best == null || !MobAbilityRules.ready(now, MobSkillShop.data(mob).getLong(READY)))
            return;
        cast(mob, best, now);
    }
    /**
     * The mob's crouch state is saved and restored in finally, so a profile that crouches during
     * the press leaves the mob's own state as it was.
     */
    private static void cast(Mob mob, Choice choice, long now) {
        ManasSkillInstance skill = choice.skill();
        MobAbilityRules.Profile profile = choice.profile();
        boolean crouch = mob.isShiftKeyDown();
        try (MobAbilityContext ignored = MobAbilityContext.cast(mob, skill, choice.target())) {
            // A heal aimed at another entity also crouches.
            mob.setShiftKeyDown(profile.crouch() || profile.kind() == MobAbilityRules
                    .Kind.HEAL && choice.target() != mob);

            if (choice.target() != mob) {
                mob.lookAt(EntityAnchorArgument.Anchor.EYES,
                        choice.target().getEyePosition());
                mob.getLookControl().setLookAt(choice.target());
            }
            // press runs inside the context, so observeSpawn tags what the skill spawns.
            MobNativeActions.press(skill, mob, choice.mode());

            // LAST and both READY times are written only after press returns. An exception skips
            // them, and fail applies its own delay instead.
            skill.getOrCreateTag().putLong(LAST, now);
            skill.getOrCreateTag().putLong(READY, now + MobShopConfig.AI_INTERVAL.get());
            skill.markDirty();
            MobSkillShop.data(mob).putLong(READY, now + MobShopConfig.AI_INTERVAL.get());
            if (profile.kind() == MobAbilityRules.Kind.CHANNEL) {
                // The hold limit is the smaller of the config and the skill's own maximum. A
                // result of 0 or less means no channel is started.
                int maximum = Math.min(MobShopConfig.AI_CHANNEL.get(), skill.getMaxHeldTime(mob));
                if (maximum > 0) {
                    // The target's UUID is kept so tickChannel can tell when the mob has switched
                    // enemies.
                    Channel channel = new Channel(new WeakReference<>(skill), choice.target()
                            .getUUID(), choice.mode(), maximum, now);
                    CHANNELS.put(mob, channel);
                    skill.addHeldAttributeModifiers(mob, choice.mode());
                    // The first hold runs at tick 0 right away. If it refuses, the channel ends
                    // immediately.
                    if (!MobNativeActions.hold(skill, mob, 0, choice.mode())) finish(mob,
                            channel);
                }
            }
        } catch (RuntimeException | LinkageError error) {
            fail(mob, skill, error);
        } finally {
            // Restores the crouch state read before the press, even after an error.
            mob.setShiftKeyDown(crouch);
        }
    }
}
