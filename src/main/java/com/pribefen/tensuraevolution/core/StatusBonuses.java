/*
 * Declares which attribute each status stat raises and how allocated points turn into a modifier.
 * definitions builds the table and reads the configured rates on every call. Each Bonus supplies
 * its modifier's id, operation and amount. The amount curve is chosen by the bonus id, not by its
 * stat, so an id and its curve must change together.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class StatusBonuses {
    public record Bonus(StatusRules.Stat stat, Holder<Attribute> attribute, String id, double rate) {
        /**
         * Armor gets a flat addition. Every other bonus multiplies the attribute's final value, so
         * an amount of 0.1 means +10%.
         */
        public AttributeModifier.Operation operation() {
            return attribute.equals(Attributes.ARMOR)
                    ? AttributeModifier.Operation.ADD_VALUE
                    : AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL;
        }

        /**
         * Each definition has its own id, for example tensurarpg:status/strength. Two modifiers on
         * one attribute that share an id would replace each other.
         */
        public ResourceLocation modifierId() {
            return ResourceLocation.fromNamespaceAndPath("tensurarpg", "status/" + id);
        }

        /**
         * Armor ignores rate and gives constitution/5. Move, swim and glide share the 70-point
         * curve, so 70 points at rate 0.01 give 0.35. Other ids scale linearly, so 50 points at
         * 0.002 give 0.1.
         */
        public double amount(long points) {
            return switch (id) {
                case "constitution_armor" -> StatScaling.armorBonus(points);
                case "dexterity_attack" -> StatScaling.attackSpeed(points, rate);
                case "dexterity_move", "dexterity_swim", "dexterity_glide" ->
                        StatScaling.travel(points, rate);
                default -> points * rate;
            };
        }
    }

    private StatusBonuses() {
    }

    /**
     * Builds a new immutable list on each call, so config changes show up on the next call. Glide
     * reuses the movement rate, and the three vitality bonuses share one recovery rate. The armor
     * rate is 0 because amount never reads it for armor.
     */
    public static List<Bonus> definitions() {
        return List.of(
                new Bonus(StatusRules.Stat.STRENGTH, Attributes.ATTACK_DAMAGE, "strength",
                        StatusConfig.STRENGTH.get()),
                new Bonus(StatusRules.Stat.DEXTERITY, Attributes.ATTACK_SPEED,
                        "dexterity_attack", StatusConfig.DEX_ATTACK.get()),
                new Bonus(StatusRules.Stat.DEXTERITY, Attributes.MOVEMENT_SPEED,
                        "dexterity_move", StatusConfig.DEX_MOVE.get()),
                new Bonus(StatusRules.Stat.DEXTERITY, ManasCoreAttributes.SWIM_SPEED_MULTIPLIER,
                        "dexterity_swim", StatusConfig.DEX_SWIM.get()),
                new Bonus(StatusRules.Stat.DEXTERITY, ManasCoreAttributes.GLIDE_SPEED_MULTIPLIER,
                        "dexterity_glide", StatusConfig.DEX_MOVE.get()),
                new Bonus(StatusRules.Stat.CONSTITUTION, Attributes.ARMOR,
                        "constitution_armor", 0D),
                new Bonus(StatusRules.Stat.CONSTITUTION, Attributes.MAX_HEALTH,
                        "constitution_health", StatusConfig.CON_HEALTH.get()),
                new Bonus(StatusRules.Stat.CONSTITUTION, TensuraAttributes.MAX_SPIRITUAL_HEALTH,
                        "constitution_soul", StatusConfig.CON_SOUL.get()),
                new Bonus(StatusRules.Stat.VITALITY, TensuraAttributes.AURA_REGENERATION_MULTIPLIER,
                        "vitality_aura", StatusConfig.VIT_RECOVERY.get()),
                new Bonus(StatusRules.Stat.VITALITY,
                        TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER,
                        "vitality_magicule", StatusConfig.VIT_RECOVERY.get()),
                new Bonus(StatusRules.Stat.VITALITY, TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION,
                        "vitality_soul", StatusConfig.VIT_RECOVERY.get()),
                new Bonus(StatusRules.Stat.INTELLIGENCE, TensuraAttributes.MAX_MAGICULE,
                        "intelligence_magicule", StatusConfig.INT_MAGICULE.get()),
                new Bonus(StatusRules.Stat.WISDOM, TensuraAttributes.MAX_AURA,
                        "wisdom_aura", StatusConfig.WIS_AURA.get()),
                new Bonus(StatusRules.Stat.WISDOM, TensuraAttributes.ABILITY_MASTERY_GAIN,
                        "wisdom_mastery", StatusConfig.WIS_MASTERY.get()));
    }
}
