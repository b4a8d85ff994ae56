// Stand-in for the host: one client particle.
package net.minecraft.client.particle;

public abstract class Particle {
}
