// Stand-in for the host: a thrown healing potion.
package io.github.manasmods.tensura.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;

public class ThrownHealingPotion extends ThrownPotion {
    public ThrownHealingPotion(EntityType<? extends ThrownHealingPotion> type, Level level) {
        super(type, level);
    }
}
