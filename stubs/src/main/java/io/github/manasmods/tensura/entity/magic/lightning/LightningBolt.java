// Stand-in for the host: the plain skill lightning bolt.
package io.github.manasmods.tensura.entity.magic.lightning;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class LightningBolt extends TensuraLightningBolt {
    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }
}
