// Stand-in for the host: a horse-like animal.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/**
 * Here this extends PathfinderMob directly. In Minecraft it extends Animal.
 */
public class AbstractHorse extends PathfinderMob {
    public AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }
}
