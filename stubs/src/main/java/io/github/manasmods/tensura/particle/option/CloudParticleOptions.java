// Stand-in for the host: options of a tinted cloud particle.
package io.github.manasmods.tensura.particle.option;

import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

public record CloudParticleOptions(float red, float green, float blue, float alpha, float motion, float scale,
        float gravity, int lifetime) implements ParticleOptions {
    @Override
    public ParticleType<?> getType() {
        return TensuraParticleTypes.CLOUD.get();
    }
}
