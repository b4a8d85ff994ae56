/*
 * Runs the air element's passives on the server and classifies wind damage. On every pre-tick,
 * preTick advances the air skill's toggles and then calls update. update adds or removes a
 * creative-flight attribute modifier depending on whether the entity holds the air skill. It also
 * sets or clears a movement-speed multiplier depending on whether the aura is active. Between
 * granting and withdrawing flight, a flag in the entity's persistent data records whether the
 * player could already fly. The event handlers cancel projectile hits and projectile damage
 * against entities whose air skill is toggled on.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public final class AirPassive {
    public static final ResourceLocation MOVE_ID = ResourceLocation.parse("tensurarpg:wind_aura_speed");
    public static final ResourceLocation FLIGHT_ID = ResourceLocation.parse("tensurarpg:air_creative_flight");
    public static final AttributeModifier FLIGHT = new AttributeModifier(FLIGHT_ID, 1.0, AttributeModifier.Operation.ADD_VALUE);
    private AirPassive() {}

    public static boolean holder(LivingEntity e) { return ElementalLoadout.skill(e, AirSystem.ID) != null; }

    /**
     * Counts as wind when the source has either wind damage type, is a Tensura source with the
     * wind element, or has a message id containing one of three words. The message id is
     * lower-cased with Locale.ROOT, so a capitalised id still matches. A null source is never
     * wind.
     */
    public static boolean elemental(DamageSource s) {
        if (s == null) return false;
        String name = s.getMsgId().toLowerCase(Locale.ROOT);
        return s.is(TensuraDamageTypes.WIND_ELEMENTAL) || s.is(TensuraDamageTypes.WIND_BREATH) ||
                (s instanceof TensuraDamageSource t && t.tensura$getElement() == Element.WIND) ||
                name.contains("wind") || name.contains("tornado") || name.contains("hurricane");
    }

    /**
     * Wind damage penetrates only when ElementalDamage reports it unique, or when the attacker
     * resolved by FirePassive.attacker holds the air skill.
     */
    public static boolean penetrates(DamageSource s) {
        return elemental(s) && (ElementalDamage.isUnique(s) || holder(FirePassive.attacker(s)));
    }

    /**
     * Looks only for this class's own modifier id, so creative flight from any other modifier does
     * not count as granted here.
     */
    public static boolean flightGranted(LivingEntity e) {
        AttributeInstance fly = e.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
        return fly != null && fly.hasModifier(FLIGHT_ID);
    }

    public static boolean aura(LivingEntity e) {
        return holder(e)
                && SkillAPI.getSkillsFrom(e).getSkill(AirSystem.ID).filter(ManasSkillInstance::isToggled).isPresent();
    }

    public static double speed(LivingEntity e) {
        return DexterityMovement.modifierMultiplier(e.getAttribute(Attributes.MOVEMENT_SPEED), MOVE_ID);
    }

    /**
     * owns drives the flight modifier and active drives the speed modifier. Every branch first
     * checks the current modifier, so repeated calls with the same arguments change nothing once
     * the state is applied.
     */
    public static void update(LivingEntity e, boolean owns, boolean active) {
        AttributeInstance fly = e.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
        if (fly != null) {
            if (owns && !fly.hasModifier(FLIGHT_ID)) {
                // The flag is recorded before the modifier is added. It is true when the player
                // already has mayfly but canFlyLegit reports no legitimate source. Withdrawal
                // later reads it to leave that flight alone.
                if (e instanceof ServerPlayer p) {
                    e.getPersistentData().putBoolean("TEA_AirPreserveExternalFlight",
                            p.getAbilities().mayfly && !SkillUtils.canFlyLegit(p));
                }
                fly.addTransientModifier(FLIGHT);
            } else if (!owns && fly.hasModifier(FLIGHT_ID)) {
                fly.removeModifier(FLIGHT_ID);
                // Flight abilities are cleared only when three things hold: no preserve flag is
                // set, the attribute's value is zero or less after removal, and no legitimate
                // source remains. onUpdateAbilities then sends the change to the client.
                if (e instanceof ServerPlayer p
                        && !e.getPersistentData().getBoolean("TEA_AirPreserveExternalFlight")
                        && fly.getValue() <= 0.0 && !SkillUtils.canFlyLegit(p)) {
                    p.getAbilities().mayfly = p.getAbilities().flying = false;
                    p.onUpdateAbilities();
                }
                // The flag is dropped after every withdrawal, so the next grant records a fresh
                // value.
                e.getPersistentData().remove("TEA_AirPreserveExternalFlight");
            }
        }
        AttributeInstance move = e.getAttribute(Attributes.MOVEMENT_SPEED);
        if (move == null) return;
        // AURA_SPEED is a total factor and ADD_MULTIPLIED_TOTAL adds the amount to one. For
        // example, a config value of 1.5 is stored as 0.5 and multiplies final speed by 1.5.
        double bonus = active ? AirConfig.AURA_SPEED.get() - 1.0 : 0.0;
        AttributeModifier previous = move.getModifier(MOVE_ID);
        // If the configured factor changes while the aura is active, the stale amount differs
        // beyond the tolerance. It is removed here so the next step re-adds it with the new amount
        // under the same id.
        if (previous != null && (!active || Math.abs(previous.amount() - bonus) > 0.00000001)) move.removeModifier(MOVE_ID);
        if (active && !move.hasModifier(MOVE_ID)) {
            move.addTransientModifier(new AttributeModifier(MOVE_ID, bonus,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    public static void preTick(EntityTickEvent.Pre event) {
        if (event.getEntity() instanceof LivingEntity e && !e.level().isClientSide) {
            // Toggles are ticked first so update sees this tick's aura state.
            AirSystem.tickToggles(e);
            update(e, holder(e), AirSystem.activeAura(e));
        }
    }

    public static void onDamage(LivingIncomingDamageEvent event) {
        DamageSource s = event.getSource();
        // Only damage whose direct entity is a projectile is cancelled. Damage types tagged as
        // bypassing invulnerability still go through.
        if (!s.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && s.getDirectEntity() instanceof Projectile && aura(event.getEntity())) event.setCanceled(true);
    }

    public static void onProjectile(ProjectileImpactEvent event) {
        if (event.getRayTraceResult() instanceof EntityHitResult hit && hit.getEntity() instanceof LivingEntity target && aura(target)) {
            event.setCanceled(true);
            // The cancelled projectile is discarded, so it is not left in the world after the
            // blocked hit.
            event.getProjectile().discard();
        }
    }
}
