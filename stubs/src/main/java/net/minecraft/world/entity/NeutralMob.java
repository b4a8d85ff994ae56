// Stand-in for the host: a mob that may be angry at a target.
package net.minecraft.world.entity;

public interface NeutralMob {
    void stopBeingAngry();
}
