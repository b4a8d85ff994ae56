// Stand-in for the host: a mob's look controller; it turns the mob toward what it is told to look at.
package net.minecraft.world.entity.ai.control;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl {
    protected final Mob mob;

    public LookControl(Mob mob) { this.mob = mob; }

    public void setLookAt(Vec3 target) { mob.lookAt(EntityAnchorArgument.Anchor.EYES, target); }

    public void setLookAt(Entity target) { setLookAt(target.getEyePosition()); }

    public void setLookAt(Entity target, float yMaxRot, float xMaxRot) { setLookAt(target); }
}
