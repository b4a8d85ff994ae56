// Stand-in for the host: a mob's movement controller; it moves nothing.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class MoveControl {
    protected final Mob mob;

    public MoveControl(Mob mob) { this.mob = mob; }

    public void tick() { }
}
