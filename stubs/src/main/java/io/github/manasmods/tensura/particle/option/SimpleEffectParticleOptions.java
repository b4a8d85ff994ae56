// Stand-in for the host: options of a tinted effect particle.
package io.github.manasmods.tensura.particle.option;

import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

public record SimpleEffectParticleOptions(float red, float green, float blue, float scale, float motion,
        int lifetime) implements ParticleOptions {
    @Override
    public ParticleType<?> getType() {
        return TensuraParticleTypes.SIMPLE_EFFECT.get();
    }
}
