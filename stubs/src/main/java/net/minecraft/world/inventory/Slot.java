// Stand-in for the host: a slot's index and position in a menu.
package net.minecraft.world.inventory;

public class Slot {
    public final int index;
    public final int x;
    public final int y;

    public Slot(int index, int x, int y) {
        this.index = index;
        this.x = x;
        this.y = y;
    }
}
