// Stand-in for the host: a flying mob.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class FlyingMob extends Mob {
    public FlyingMob(EntityType<? extends FlyingMob> type, Level level) {
        super(type, level);
    }
}
