/*
 * Gives living entities attribute bonuses from the elemental skills they own. Every 10 ticks on
 * the server, update takes each bonus as the largest over all owned elements and writes it as one
 * transient modifier per attribute under ID, so bonuses from different elements never stack. When
 * the setting is off or the entity is dead, every value is zero and existing modifiers are
 * removed.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public final class ElementalPhysique {
    /**
     * speed and strength are full multipliers, such as 1.20 for +20%; armor, toughness and
     * stability are flat amounts, stability going to knockback resistance.
     */
    public record Profile(double speed, double strength, double armor,
                          double toughness, double stability) {}

    public static final Map<ResourceLocation, Profile> PROFILES = Map.of(
            FireSystem.ID, new Profile(1.20, 1.20, 6, 2, 0.10),
            AirSystem.ID, new Profile(1.35, 1.10, 6, 2, 0.10),
            WaterSystem.ID, new Profile(1.10, 1.10, 6, 2, 0.10),
            EarthSystem.ID, new Profile(1.00, 1.30, 8, 4, 0.20),
            LightningSystem.ID, new Profile(1.00, 1.00, 4, 1, 0.00));

    public static final ResourceLocation ID = ResourceLocation.parse("tensurarpg:elemental_physique");

    private ElementalPhysique() {}

    /**
     * Multipliers lose their base 1 and unmastered skills give 60%. Example: fire speed 1.20
     * unmastered gives 0.20 × 0.60 = 0.12; earth armor 8 unmastered gives 4.8.
     */
    public static double amount(double maximum, boolean mastered, boolean multiplier) {
        return (maximum - (multiplier ? 1 : 0)) * (mastered ? 1 : 0.60D);
    }

    /**
     * The modifier is replaced only when its amount or operation differs, so an unchanged value
     * leaves it in place; a value of 0 leaves none, and entities without the attribute are
     * skipped.
     */
    private static void apply(LivingEntity e, Holder<Attribute> attribute, double value,
                              AttributeModifier.Operation operation) {
        AttributeInstance instance = e.getAttribute(attribute);
        if (instance == null) return;
        AttributeModifier old = instance.getModifier(ID);
        if (old != null && (old.amount() != value || old.operation() != operation)) instance.removeModifier(ID);
        if (value != 0 && !instance.hasModifier(ID))
            instance.addTransientModifier(new AttributeModifier(ID, value, operation));
    }

    public static void update(LivingEntity e) {
        double speed = 0;
        double strength = 0;
        double armor = 0;
        double toughness = 0;
        double stability = 0;
        boolean lightning = false;
        if (SkillsConfig.value(SkillsConfig.ELEMENTAL_PHYSIQUE) && e.isAlive()) {
            for (var entry : PROFILES.entrySet()) {
                ManasSkillInstance skill = ElementalLoadout.skill(e, entry.getKey());
                if (!ShopAcquisition.owned(skill)) continue;
                Profile p = entry.getValue();
                boolean mastered = skill.isMastered(e);
                speed = Math.max(speed, amount(p.speed(), mastered, true));
                strength = Math.max(strength, amount(p.strength(), mastered, true));
                armor = Math.max(armor, amount(p.armor(), mastered, false));
                toughness = Math.max(toughness, amount(p.toughness(), mastered, false));
                stability = Math.max(stability, amount(p.stability(), mastered, false));
                lightning |= entry.getKey().equals(LightningSystem.ID);
                // Active earth armor raises the strength and stability floor.
                if (entry.getKey().equals(EarthSystem.ID) && EarthSystem.activeArmor(e)) {
                    // Gives 0.45 strength mastered or 0.27 unmastered, above the earth profile's
                    // 0.30 and 0.18.
                    strength = Math.max(strength, 0.45D * (mastered ? 1 : 0.60D));
                    stability = Math.max(stability, 0.40D);
                }
            }
        }
        // Lightning users get no movement speed bonus from this physique.
        apply(e, Attributes.MOVEMENT_SPEED, lightning ? 0 : speed, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // Speed and damage scale the final value by 1 plus the amount; the other three add flat
        // points.
        apply(e, Attributes.ATTACK_DAMAGE, strength, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        apply(e, Attributes.ARMOR, armor, AttributeModifier.Operation.ADD_VALUE);
        apply(e, Attributes.ARMOR_TOUGHNESS, toughness, AttributeModifier.Operation.ADD_VALUE);
        apply(e, Attributes.KNOCKBACK_RESISTANCE, stability, AttributeModifier.Operation.ADD_VALUE);
    }

    /**
     * Reads the multiplier DexterityMovement reports for the modifier under ID on movement speed.
     */
    public static double speed(LivingEntity e) {
        return DexterityMovement.modifierMultiplier(e.getAttribute(Attributes.MOVEMENT_SPEED), ID);
    }

    public static void tick(EntityTickEvent.Post event) {
        // Runs only server-side on every 10th tick, so skill changes can take up to 10 ticks to
        // show.
        if (event.getEntity() instanceof LivingEntity e && !e.level().isClientSide && e.tickCount % 10 == 0)
            update(e);
    }
}
