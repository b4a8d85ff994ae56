// Stand-in for the host: a clone mob.
package io.github.manasmods.tensura.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class IfritCloneEntity extends Mob {
    public IfritCloneEntity(EntityType<? extends IfritCloneEntity> type, Level level) {
        super(type, level);
    }
}
