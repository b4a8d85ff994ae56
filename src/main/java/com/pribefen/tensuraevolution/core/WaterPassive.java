/*
 * Gives living entities that hold the water skill their passive traits through NeoForge event
 * handlers. Incoming damage is cancelled when BloodControl.blocked reports the attacker, or when
 * the source is water or cold, the target holds the skill and the source does not penetrate. After
 * a hit that actually landed, an attacker holding the skill slows the target. Holders refuse the
 * tensura frost and chill effects. On each server tick a holder's freeze counter is cleared and
 * its air is refilled underwater, and BloodControl.pin runs both before and after that tick.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageEffects;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public final class WaterPassive {
    public static final ResourceLocation SWIM_ID = ResourceLocation.parse("tensurarpg:water_swim");
    private WaterPassive() {}
    public static boolean holder(LivingEntity e) { return ElementalLoadout.skill(e, WaterSystem.ID) != null; }
    /**
     * Counts a source as cold by the freezing tag, the freeze or ice-elemental type, freezing
     * damage effects, or a lower-cased message id containing ice, cold, frost, freez or snow. This
     * is a substring test, so any id holding those letters matches. A null source is never cold.
     */
    public static boolean cold(DamageSource s) {
        if (s == null) return false;
        String id = s.getMsgId().toLowerCase(Locale.ROOT);
        return s.is(DamageTypeTags.IS_FREEZING) || s.is(DamageTypes.FREEZE) || s.is(TensuraDamageTypes.ICE_ELEMENTAL)
                || id.contains("ice") || id.contains("cold") || id.contains("frost") || id.contains("freez")
                || id.contains("snow") || s.type().effects() == DamageEffects.FREEZING;
    }
    public static boolean elemental(DamageSource s) { return s != null && (SolarSurfaceRules.water(s) || cold(s)); }
    /**
     * Water or cold damage gets through a holder's immunity when ElementalDamage.isUnique accepts
     * it, or when the attacker also holds the water skill.
     */
    public static boolean penetrates(DamageSource s) { return elemental(s) && (ElementalDamage.isUnique(s)
            || holder(FirePassive.attacker(s))); }
    /**
     * True only for a non-null elemental source without the bypass-invulnerability tag, aimed at a
     * holder, that does not penetrate. So a holder hit by another holder's water attack still
     * takes the damage.
     */
    public static boolean immune(LivingEntity target, DamageSource s) {
        return s != null && !s.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && elemental(s)
                && holder(target) && !penetrates(s);
    }
    public static void afterDamage(LivingDamageEvent.Post e) {
        // Skips the slow only when nothing got through and absorption took nothing, so a hit
        // soaked entirely by absorption still slows.
        if (e.getNewDamage() <= 0.0F && e.getReduction(DamageContainer.Reduction.ABSORPTION) <= 0.0F) return;
        hit(e.getEntity(), e.getSource());
    }
    public static void hit(LivingEntity target, DamageSource s) {
        // The passive slow lasts 80 ticks at amplifier 0 (Slowness I) and applies only when the
        // attacker holds the skill.
        slow(FirePassive.attacker(s), target, 80, 0);
    }
    public static void slow(LivingEntity owner, LivingEntity target, int duration, int amplifier) {
        if (holder(owner)) applySlow(owner, target, duration, amplifier);
    }
    /**
     * Variant for active skills that is gated on WaterSystem.owned for the given instance, not on
     * merely holding the skill.
     */
    public static void activeSlow(LivingEntity owner, ManasSkillInstance skill,
                                  LivingEntity target, int duration, int amplifier) {
        if (WaterSystem.owned(owner, skill)) applySlow(owner, target, duration, amplifier);
    }
    private static void applySlow(LivingEntity owner, LivingEntity target,
                                  int duration, int amplifier) {
        // Shared guard: a null owner, self-targeting, a dead or spectating target, a client-side
        // call, or a target that SocialCombat.protects from the owner gets no effect.
        if (owner == null || owner == target || !target.isAlive() || target.isSpectator()
                || target.level().isClientSide || SocialCombat.protects(owner, target)) return;
        // Passing owner records it as the effect's source. The flags make the effect non-ambient
        // and show its particles and icon.
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                duration, amplifier, false, true, true), owner);
    }
    public static void beforeDamage(LivingIncomingDamageEvent e) {
        // Cancelling at this incoming stage stops the damage before any reduction is worked out.
        if (BloodControl.blocked(FirePassive.attacker(e.getSource()))
                || immune(e.getEntity(), e.getSource())) e.setCanceled(true);
    }
    public static void onColdEffect(MobEffectEvent.Applicable e) {
        if (e.getEffectInstance() == null || e.getEntity().level().isClientSide
                || !holder(e.getEntity())) return;
        Holder<MobEffect> effect = e.getEffectInstance().getEffect();
        var id = BuiltInRegistries.MOB_EFFECT.getKey(effect.value());
        // Only the tensura frost and chill effects are refused for holders; effects with the same
        // path in other namespaces still apply.
        if (id != null && id.getNamespace().equals("tensura") && (id.getPath().equals("frost")
                || id.getPath().equals("chill"))) e.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
    }
    public static void preTick(EntityTickEvent.Pre e) {
        if (!(e.getEntity() instanceof LivingEntity owner) || owner.level().isClientSide) return;
        // updateSwim runs for every living server entity, whether or not it holds the skill.
        boolean owns = holder(owner); updateSwim(owner, owns); if (owns) {
            owner.setTicksFrozen(0);
            // Air is set to the maximum on each tick while the eyes are in water, so the air bar
            // does not fall.
            if (owner.isEyeInFluid(FluidTags.WATER)) owner.setAirSupply(owner.getMaxAirSupply());
        }
        BloodControl.pin(owner);
    }
    public static void updateSwim(LivingEntity owner, boolean active) {
        AttributeInstance attribute = owner.getAttribute(NeoForgeMod.SWIM_SPEED);
        if (attribute == null) return;
        // Removes the SWIM_ID modifier whenever it is present; nothing here adds it back.
        if (attribute.hasModifier(SWIM_ID)) attribute.removeModifier(SWIM_ID);
    }
    public static void postTick(EntityTickEvent.Post e) {
        // Repeats the pin after the tick, on the server only, matching the call at the end of
        // preTick.
        if (e.getEntity() instanceof LivingEntity owner && !owner.level().isClientSide) BloodControl.pin(owner);
    }
}
