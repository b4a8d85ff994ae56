// Stand-in for the host: Tensura's attributes, registered as holders with plain defaults.
package io.github.manasmods.tensura.registry.attribute;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

public final class TensuraAttributes {
    public static final Holder<Attribute> MAX_MAGICULE = register("max_magicule", 1000.0D, 0.0D, 1.0e12D);
    public static final Holder<Attribute> MAX_AURA = register("max_aura", 1000.0D, 0.0D, 1.0e12D);
    public static final Holder<Attribute> MAX_SPIRITUAL_HEALTH = register("max_spiritual_health", 20.0D, 0.0D, 1.0e12D);
    public static final Holder<Attribute> LIMITED_SPIRITUAL_MAX_MAGICULE = register("limited_spiritual_max_magicule", 0.0D, 0.0D, 1.0e12D);
    public static final Holder<Attribute> LIMITED_SPIRITUAL_MAX_AURA = register("limited_spiritual_max_aura", 0.0D, 0.0D, 1.0e12D);
    public static final Holder<Attribute> MAGICULE_REGENERATION_MULTIPLIER = register("magicule_regeneration_multiplier", 1.0D, 0.0D, 1024.0D);
    public static final Holder<Attribute> AURA_REGENERATION_MULTIPLIER = register("aura_regeneration_multiplier", 1.0D, 0.0D, 1024.0D);
    public static final Holder<Attribute> SPIRITUAL_HEALTH_REGENERATION = register("spiritual_health_regeneration", 0.0D, 0.0D, 1024.0D);
    public static final Holder<Attribute> ABILITY_MASTERY_GAIN = register("ability_mastery_gain", 1.0D, 0.0D, 1024.0D);
    public static final Holder<Attribute> ANALYSIS_LEVEL = register("analysis_level", 0.0D, 0.0D, 1024.0D);
    public static final Holder<Attribute> ANALYSIS_DISTANCE = register("analysis_distance", 0.0D, 0.0D, 1024.0D);
    public static final Holder<Attribute> AUTO_MELEE_DODGE_CHANCE = register("auto_melee_dodge_chance", 0.0D, 0.0D, 1.0D);
    public static final Holder<Attribute> AUTO_PROJECTILE_DODGE_CHANCE = register("auto_projectile_dodge_chance", 0.0D, 0.0D, 1.0D);
    public static final Holder<Attribute> DODGE_STRENGTH = register("dodge_strength", 0.0D, 0.0D, 1024.0D);
    public static final Holder<Attribute> CHANT_SPEED = register("chant_speed", 1.0D, 0.0D, 1024.0D);
    public static final Holder<Attribute> MULTILAYER_BARRIER = register("multilayer_barrier", 0.0D, 0.0D, 1024.0D);
    public static final Holder<Attribute> FLAME_BOOST = register("flame_boost", 0.0D, 0.0D, 1024.0D);
    public static final Holder<Attribute> RESISTANCE_DEGRADATION = register("resistance_degradation", 0.0D, 0.0D, 1024.0D);
    public static final Holder<Attribute> EARTH_RESISTANCE = register("earth_resistance", 0.0D, -1024.0D, 1024.0D);
    public static final Holder<Attribute> FLAME_RESISTANCE = register("flame_resistance", 0.0D, -1024.0D, 1024.0D);
    public static final Holder<Attribute> WATER_RESISTANCE = register("water_resistance", 0.0D, -1024.0D, 1024.0D);
    public static final Holder<Attribute> WIND_RESISTANCE = register("wind_resistance", 0.0D, -1024.0D, 1024.0D);

    private TensuraAttributes() {
    }

    private static Holder<Attribute> register(String name, double defaultValue, double min, double max) {
        Attribute attribute = new RangedAttribute("attribute.name.tensura." + name, defaultValue, min, max);
        return Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE, ResourceLocation.fromNamespaceAndPath("tensura", name), attribute);
    }
}
