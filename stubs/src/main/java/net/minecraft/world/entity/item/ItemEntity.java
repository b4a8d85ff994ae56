// Stand-in for the host: an item lying in the world.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemStack getItem() { return item; }

    public void setItem(ItemStack item) { this.item = item; }

    /**
     * Copies position, motion and stack only; the game also keeps age and pickup delay.
     */
    public ItemEntity copy() {
        ItemEntity copy = new ItemEntity(EntityType.ITEM, level());
        copy.setPos(position());
        copy.setDeltaMovement(getDeltaMovement());
        copy.setItem(item.copy());
        return copy;
    }
}
