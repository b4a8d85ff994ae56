// Stand-in for the host: a humanoid's arm side.
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT, RIGHT
}
