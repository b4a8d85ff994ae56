/*
 * Spawns shockwave and blastwave particles from an optional mod, reached only by class name and
 * reflection so nothing links against it. Each effect is spawned only if the mod's config class
 * has its static flag set and its particle type is registered; withScale is then called
 * reflectively. The first error of any kind disables the feature for the rest of the session and
 * logs a warning.
 */
package com.pribefen.tensuraevolution.client;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.slf4j.LoggerFactory;

/**
 * Spawns Explosive Enhancement particles when that optional mod is loaded,
 * accessed reflectively.
 */
public final class OptionalExplosionVisuals {
    /**
     * Static and never reset, so after one failure every later call returns at once.
     */
    private static boolean unavailable;

    public static void spawn(Level level, Vec3 point, float scale) {
        if (unavailable || !ModList.get().isLoaded("explosiveenhancement")) return;
        try {
            Class<?> config = Class.forName("dev.xylonity.explosiveenhancement.config.ExplosiveValues");
            for (String[] effect : new String[][]{
                    {"shockwave", "showShockwave"},
                    {"blastwave", "showBlastWave"}}) {
                // getBoolean(null) reads a static field; an effect the config turns off is
                // skipped.
                if (!config.getField(effect[1]).getBoolean(null)) continue;
                ParticleType<?> type = BuiltInRegistries.PARTICLE_TYPE.get(
                        ResourceLocation.fromNamespaceAndPath("explosiveenhancement", effect[0]));
                if (type == null) continue;
                var method = type.getClass().getMethod("withScale", float.class);
                // Scale is clamped to 0.2 to 2, so 5 becomes 2 and 0.1 becomes 0.2.
                ParticleOptions option = (ParticleOptions) method.invoke(type, Math.clamp(scale, .2f, 2f));
                // Forced particle, raised 0.1 above the point, with zero velocity.
                level.addParticle(option, true, point.x, point.y + .1, point.z, 0, 0, 0);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Any failure, such as a renamed field or method, disables both effects.
            unavailable = true;
            LoggerFactory.getLogger(OptionalExplosionVisuals.class).warn(
                    "Optional Explosive Enhancement particles unavailable; using native impact particles", e);
        }
    }

    private OptionalExplosionVisuals() {}
}
