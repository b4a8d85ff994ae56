// Stand-in for the host: ready-made particle options.
package io.github.manasmods.tensura.particle;

import io.github.manasmods.tensura.particle.option.SimpleEffectParticleOptions;
import net.minecraft.core.particles.ParticleOptions;

public final class TensuraParticleUtils {
    private TensuraParticleUtils() {
    }

    public static ParticleOptions getWaterEffect(int lifetime) {
        return new SimpleEffectParticleOptions(0.2F, 0.45F, 1.0F, 1.0F, 0.0F, lifetime);
    }
}
