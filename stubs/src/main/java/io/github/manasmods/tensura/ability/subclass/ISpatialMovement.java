// Stand-in for the host: abilities that move their user through space.
package io.github.manasmods.tensura.ability.subclass;

import net.minecraft.world.entity.LivingEntity;

public interface ISpatialMovement {
    static void warp(LivingEntity entity, double x, double y, double z) {
        entity.setPos(x, y, z);
    }
}
