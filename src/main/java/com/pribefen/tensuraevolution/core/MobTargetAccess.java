package com.pribefen.tensuraevolution.core;

import net.minecraft.world.entity.LivingEntity;

/** Mob の raw target を参照する内部ブリッジ。 */
public interface MobTargetAccess {
    /**
     * The $-prefixed name keeps it from clashing with members of implementing classes.
     */
    LivingEntity tensuraevolution$rawTarget();
}
