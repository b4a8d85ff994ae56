// Stand-in for the host: a breath attack cast by a skill.
package io.github.manasmods.tensura.entity.magic.breath;

import io.github.manasmods.tensura.entity.TensuraProjectile;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class BreathEntity extends TensuraProjectile {
    public BreathEntity(EntityType<? extends BreathEntity> type, Level level) {
        super(type, level);
    }
}
