/*
 * Makes lightning skill holders immune to lightning-like damage unless the hit counts as
 * penetrating: a unique elemental skill, or an attack from another holder. It also keeps two speed
 * modifiers, passive and conduction, on movement, attack, swim, glide and lava speed. update syncs
 * those modifiers from two flags, and speed reads back their combined effect on movement speed.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class LightningPassive {
    public static final ResourceLocation PASSIVE = ResourceLocation.parse("tensurarpg:lightning_speed");
    public static final ResourceLocation CONDUCTION = ResourceLocation.parse("tensurarpg:lightning_conduction");
    public static boolean holder(LivingEntity entity) { return ElementalLoadout.skill(entity, LightningSystem.ID) != null; }
    /**
     * Matches on damage tag, on damage type, or on a substring of the lowercased message id, so
     * any type whose id contains lightning, thunder or electric counts.
     */
    public static boolean elemental(DamageSource source) {
        if (source == null) return false;
        String name = source.getMsgId().toLowerCase(Locale.ROOT);
        return source.is(DamageTypeTags.IS_LIGHTNING) || source.is(DamageTypes.LIGHTNING_BOLT) || name.contains("lightning") || name.contains("thunder") || name.contains("electric");
    }
    /**
     * A hit from an attacker who is also a holder electrifies, unless it bypasses invulnerability.
     */
    public static boolean electrifies(DamageSource source) { return source != null && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && holder(FirePassive.attacker(source)); }
    public static boolean penetrates(DamageSource source) { return ElementalDamage.isUnique(source) || electrifies(source); }
    /**
     * Cancels incoming elemental damage for holders; damage that bypasses invulnerability and
     * penetrating damage still land.
     */
    public static void beforeDamage(LivingIncomingDamageEvent event) { var source = event.getSource(); if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && elemental(source) && holder(event.getEntity()) && !penetrates(source)) event.setCanceled(true); }

    public static List<Holder<Attribute>> attributes() { return List.of(Attributes.MOVEMENT_SPEED, Attributes.ATTACK_SPEED, ManasCoreAttributes.SWIM_SPEED_MULTIPLIER, ManasCoreAttributes.GLIDE_SPEED_MULTIPLIER, ManasCoreAttributes.LAVA_SPEED_MULTIPLIER); }
    public static void update(LivingEntity entity, boolean passive, boolean conduction) {
        for (var attribute : attributes()) {
            var instance = entity.getAttribute(attribute);
            if (instance == null) continue;
            // The multiplier minus one becomes an ADD_MULTIPLIED_TOTAL amount, so 1.10 adds 0.10,
            // which is +10%. Attack speed uses fixed values and the other attributes use config
            // values. A false flag gives amount 0, which removes the modifier.
            modifier(instance, PASSIVE, passive ? (attribute.equals(Attributes.ATTACK_SPEED) ? 1.10D : LightningConfig.PASSIVE_SPEED.get()) - 1.0D : 0.0D);
            // Total modifiers multiply, so with both flags on, attack speed is 1.10 × 1.1363636… =
            // 1.25 times its value.
            modifier(instance, CONDUCTION, conduction ? (attribute.equals(Attributes.ATTACK_SPEED) ? 1.1363636363636362D : LightningConfig.CONDUCTION_SPEED.get()) - 1.0D : 0.0D);
        }
    }
    private static void modifier(AttributeInstance attribute, ResourceLocation id, double amount) {
        // An identical modifier is left in place so repeated calls do nothing. Modifiers are
        // transient, so they are not saved with the entity.
        var old = attribute.getModifier(id); if (old != null && old.amount() == amount && old.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) return; if (old != null) attribute.removeModifier(id); if (amount != 0.0D) attribute.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }
    /**
     * Multiplies the factors DexterityMovement reports for the passive and conduction modifiers on
     * movement speed.
     */
    public static double speed(LivingEntity entity) { var attribute = entity.getAttribute(Attributes.MOVEMENT_SPEED); return DexterityMovement.modifierMultiplier(attribute, PASSIVE) * DexterityMovement.modifierMultiplier(attribute, CONDUCTION); }
    private LightningPassive() {}
}
