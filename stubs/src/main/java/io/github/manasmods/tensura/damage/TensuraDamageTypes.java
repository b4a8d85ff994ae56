// Stand-in for the host: keys of the damage types the mod names.
package io.github.manasmods.tensura.damage;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class TensuraDamageTypes {
    public static final ResourceKey<DamageType> BULLET = key("bullet");
    public static final ResourceKey<DamageType> EARTH_ELEMENTAL = key("earth_elemental");
    public static final ResourceKey<DamageType> FATAL_POISON = key("fatal_poison");
    public static final ResourceKey<DamageType> FIRE_ELEMENTAL = key("fire_elemental");
    public static final ResourceKey<DamageType> ICE_ELEMENTAL = key("ice_elemental");
    public static final ResourceKey<DamageType> KUNAI = key("kunai");
    public static final ResourceKey<DamageType> MAGICULE_POISON = key("magicule_poison");
    public static final ResourceKey<DamageType> POISONOUS_BREATH = key("poisonous_breath");
    public static final ResourceKey<DamageType> SPEAR = key("spear");
    public static final ResourceKey<DamageType> WATER_BLADE = key("water_blade");
    public static final ResourceKey<DamageType> WATER_BREATH = key("water_breath");
    public static final ResourceKey<DamageType> WATER_ELEMENTAL = key("water_elemental");
    public static final ResourceKey<DamageType> WIND_BREATH = key("wind_breath");
    public static final ResourceKey<DamageType> WIND_ELEMENTAL = key("wind_elemental");

    private TensuraDamageTypes() {
    }

    private static ResourceKey<DamageType> key(String path) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", path));
    }
}
