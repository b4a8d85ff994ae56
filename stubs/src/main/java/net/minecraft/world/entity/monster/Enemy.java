// Stand-in for the host: marks a hostile entity.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
