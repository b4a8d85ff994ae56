// Stand-in for the host: a clone mob.
package io.github.manasmods.tensura.entity.human;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class CloneEntity extends Mob {
    public CloneEntity(EntityType<? extends CloneEntity> type, Level level) {
        super(type, level);
    }
}
