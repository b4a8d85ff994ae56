/*
 * Classifies damage sources and mob effects as water or poison. It checks data tags first, then
 * specific Tensura damage types or effect classes, and finally substrings of their ids. It can
 * also strip every poison effect from an entity. The name helpers lowercase with Locale.ROOT and
 * treat null as empty, so a null id never matches.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.effect.FatalPoisonEffect;
import io.github.manasmods.tensura.effect.MagiculePoisonEffect;

import java.util.ArrayList;
import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

public final class SolarSurfaceRules {
    /**
     * Both tags are filled from data packs, so entries can be added without changing these checks.
     */
    public static final TagKey<DamageType> WATER = TagKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.parse("tensurarpg:solar_water_attacks"));
    public static final TagKey<MobEffect> POISONS = TagKey.create(Registries.MOB_EFFECT,
            ResourceLocation.parse("tensurarpg:solar_purged_poisons"));

    private SolarSurfaceRules() {
    }

    /**
     * inflate(double) grows the box on all three axes, not only horizontally, and intersects needs
     * real overlap, so boxes that only touch do not count. A NaN, infinite or negative distance
     * returns false.
     */
    public static boolean near(AABB body, AABB check, double horizontal) {
        return Double.isFinite(horizontal) && horizontal >= 0D && body.inflate(horizontal)
                .intersects(check);
    }

    /**
     * && binds tighter than ||, so the element test applies only to TensuraDamageSource instances.
     * The msgId substring check is the last fallback.
     */
    public static boolean water(DamageSource source) {
        return source.is(WATER) || source.is(TensuraDamageTypes.WATER_ELEMENTAL)
                || source.is(TensuraDamageTypes.WATER_BLADE)
                || source.is(TensuraDamageTypes.WATER_BREATH)
                || source instanceof TensuraDamageSource tensura
                && tensura.tensura$getElement() == Element.WATER || waterName(source.getMsgId());
    }

    /**
     * This is a plain substring match, so "underwater" and "aquatic" both count.
     */
    public static boolean waterName(String name) {
        String value = name == null ? "" : name.toLowerCase(Locale.ROOT);
        return value.contains("water") || value.contains("aqua");
    }

    public static boolean poisonName(String name) {
        String value = name == null ? "" : name.toLowerCase(Locale.ROOT);
        return value.contains("poison") || value.contains("venom") || value.contains("toxin")
                || value.contains("veneno");
    }

    public static boolean poisonDamage(DamageSource source) {
        return source.is(TensuraDamageTypes.FATAL_POISON)
                || source.is(TensuraDamageTypes.MAGICULE_POISON)
                || source.is(TensuraDamageTypes.POISONOUS_BREATH)
                || poisonName(source.getMsgId());
    }

    /**
     * Order matters here. The tag and vanilla poison match even when the effect is beneficial. A
     * beneficial effect whose path contains "poison" is excluded before the class and name checks.
     * An unregistered effect has no key and ends at false.
     */
    public static boolean poisonEffect(Holder<MobEffect> effect) {
        if (effect.is(POISONS) || effect.equals(MobEffects.POISON)) {
            return true;
        }
        if (effect.value().isBeneficial()) {
            return false;
        }
        if (effect.value() instanceof FatalPoisonEffect
                || effect.value() instanceof MagiculePoisonEffect) {
            return true;
        }
        ResourceLocation key = BuiltInRegistries.MOB_EFFECT.getKey(effect.value());
        return poisonName(key == null ? null : key.getPath());
    }

    public static void purgePoison(LivingEntity owner) {
        // Iterates over a copy because removeEffect changes the live effect collection during the
        // loop.
        for (MobEffectInstance effect : new ArrayList<>(owner.getActiveEffects())) {
            if (poisonEffect(effect.getEffect())) {
                owner.removeEffect(effect.getEffect());
            }
        }
    }
}
