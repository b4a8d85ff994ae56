// Stand-in for the host: a thrown potion carrying its item.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ThrownPotion extends Projectile {
    private ItemStack item = ItemStack.EMPTY;

    public ThrownPotion(EntityType<? extends ThrownPotion> type, Level level) {
        super(type, level);
    }

    /**
     * Starts empty; the game's starts as a splash potion.
     */
    public ItemStack getItem() { return item; }

    public void setItem(ItemStack item) { this.item = item; }
}
