// Stand-in for the host: the effect a damage type shows.
package net.minecraft.world.damagesource;

public enum DamageEffects {
    HURT, THORNS, DROWNING, BURNING, POKING, FREEZING
}
