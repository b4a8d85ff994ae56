// Stand-in for the host: options of a tinted shock wave particle.
package io.github.manasmods.tensura.particle.option;

import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

public record ShockWaveParticleOptions(float red, float green, float blue, float alpha, float scale, float growth,
        boolean flat) implements ParticleOptions {
    @Override
    public ParticleType<?> getType() {
        return TensuraParticleTypes.SHOCK_WAVE.get();
    }
}
