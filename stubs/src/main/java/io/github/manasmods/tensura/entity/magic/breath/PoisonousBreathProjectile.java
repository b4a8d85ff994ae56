// Stand-in for the host: a breath projectile with a hit effect.
package io.github.manasmods.tensura.entity.magic.breath;

import io.github.manasmods.tensura.entity.TensuraProjectile;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class PoisonousBreathProjectile extends TensuraProjectile {
    public PoisonousBreathProjectile(EntityType<? extends PoisonousBreathProjectile> type, Level level) {
        super(type, level);
    }
}
