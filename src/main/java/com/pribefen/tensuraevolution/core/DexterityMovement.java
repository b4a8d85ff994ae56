/*
 * Scales air movement from dexterity. `flightBonus` turns points and a rate into a bonus through
 * `StatScaling.travel`. `flightMultiplier` reads back the dexterity modifier already on the
 * movement-speed or flying-speed attribute and multiplies it by three passive speed factors.
 * `playerAirInput` applies that multiplier to an airborne player's input speed.
 */
package com.pribefen.tensuraevolution.core;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/** Dexterity-based air movement scaling. */
public final class DexterityMovement {
    public static final ResourceLocation PLAYER_FLIGHT =
            ResourceLocation.parse("tensurarpg:status/dexterity_glide");
    public static final ResourceLocation MOB_FLIGHT =
            ResourceLocation.parse("tensurarpg:mob_status/dexterity_glide");

    private DexterityMovement() {}

    public static double flightBonus(double points, double rate) {
        // Non-finite or non-positive points or rate give 0, and a non-finite result becomes
        // `Double.MAX_VALUE`.
        if (!Double.isFinite(points) || points <= 0
                || !Double.isFinite(rate) || rate <= 0) return 0;
        double raw = StatScaling.travel(points, rate);
        return Double.isFinite(raw) ? raw : Double.MAX_VALUE;
    }

    public static final ResourceLocation PLAYER_MOVE =
            ResourceLocation.parse("tensurarpg:status/dexterity_move");
    public static final ResourceLocation MOB_MOVE =
            ResourceLocation.parse("tensurarpg:mob_status/dexterity_move");
    /** Flying-speed modifier id for non-player mobs. */
    public static final ResourceLocation MOB_NATIVE_FLIGHT =
            ResourceLocation.parse("tensurarpg:mob_status/dexterity_fly");

    /**
     * Only an ADD_MULTIPLIED_TOTAL modifier with a finite amount counts, and a negative amount is
     * clamped to 0. An amount of 0.25 gives 1.25, -0.3 gives 1.0, and a missing attribute or
     * modifier gives 1.0.
     */
    public static double modifierMultiplier(AttributeInstance attribute, ResourceLocation id) {
        var modifier = attribute == null ? null : attribute.getModifier(id);
        return modifier != null && modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
                && Double.isFinite(modifier.amount())
                ? 1.0 + Math.max(0.0, modifier.amount()) : 1.0;
    }

    /** Combined air-movement multiplier from dexterity modifiers and passives. */
    public static double flightMultiplier(LivingEntity entity) {
        // Riding entities are never scaled.
        if (entity.isPassenger()) return 1.0;
        var movement = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        var id = entity instanceof Player ? PLAYER_MOVE : MOB_MOVE;
        // The movement-speed modifier is checked first. An entity that has it uses only it, even
        // if a flying-speed modifier is also present.
        if (movement != null && movement.getModifier(id) != null) {
            return modifierMultiplier(movement, id)
                    * AirPassive.speed(entity)
                    * LightningPassive.speed(entity)
                    * ElementalPhysique.speed(entity);
        }
        // Non-player mobs fall back to the flying-speed modifier.
        if (!(entity instanceof Player)) {
            var flight = entity.getAttribute(Attributes.FLYING_SPEED);
            if (flight != null && flight.getModifier(MOB_NATIVE_FLIGHT) != null) {
                return modifierMultiplier(flight, MOB_NATIVE_FLIGHT)
                        * AirPassive.speed(entity) * LightningPassive.speed(entity)
                        * ElementalPhysique.speed(entity);
            }
        }
        // With no dexterity modifier, only the passive factors apply.
        return AirPassive.speed(entity) * LightningPassive.speed(entity)
                * ElementalPhysique.speed(entity);
    }

    public static float playerAirInput(LivingEntity entity, float speed) {
        // Applies only to players who are off the ground and not riding. They must either be in
        // ability flight, or be out of water and lava and not gliding; `&&` binds tighter than
        // `||`, so ability flight qualifies even in water.
        return entity instanceof Player player && !entity.onGround()
                && !entity.isPassenger()
                && (player.getAbilities().flying || !entity.isInWater()
                && !entity.isInLava() && !entity.isFallFlying())
                ? (float) (speed * flightMultiplier(entity)) : speed;
    }
}
