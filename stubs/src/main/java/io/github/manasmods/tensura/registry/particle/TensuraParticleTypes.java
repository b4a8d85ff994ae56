// Stand-in for the host: Tensura's particle types, registered in the particle type registry.
package io.github.manasmods.tensura.registry.particle;

import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class TensuraParticleTypes {
    public static final Supplier<SimpleParticleType> CLOUD = register("cloud");
    public static final Supplier<SimpleParticleType> LIGHTNING_SPARK = register("lightning_spark");
    public static final Supplier<SimpleParticleType> RED_FIRE = register("red_fire");
    public static final Supplier<SimpleParticleType> SHOCK_WAVE = register("shock_wave");
    public static final Supplier<SimpleParticleType> SIMPLE_EFFECT = register("simple_effect");
    public static final Supplier<SimpleParticleType> SIMPLE_GUST = register("simple_gust");
    public static final Supplier<SimpleParticleType> SNOWFLAKE_EFFECT = register("snowflake_effect");

    private TensuraParticleTypes() {
    }

    private static Supplier<SimpleParticleType> register(String path) {
        SimpleParticleType type = Registry.register(BuiltInRegistries.PARTICLE_TYPE,
                ResourceLocation.fromNamespaceAndPath("tensura", path), new SimpleParticleType(false));
        return () -> type;
    }
}
