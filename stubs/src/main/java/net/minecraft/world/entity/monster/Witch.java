// Stand-in for the host: a witch.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Witch extends Monster implements RangedAttackMob {
    public Witch(EntityType<? extends Witch> type, Level level) {
        super(type, level);
    }

    /**
     * Empty; a real witch throws a potion.
     */
    @Override
    public void performRangedAttack(LivingEntity target, float velocity) { }
}
