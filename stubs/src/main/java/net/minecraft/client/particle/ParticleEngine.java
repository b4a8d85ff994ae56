// Stand-in for the host: particles; created ones are counted, not simulated.
package net.minecraft.client.particle;

import net.minecraft.core.particles.ParticleOptions;

public class ParticleEngine {
    private int created;

    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xSpeed,
            double ySpeed, double zSpeed) {
        created++;
        return null;
    }

    public int created() {
        return created;
    }
}
