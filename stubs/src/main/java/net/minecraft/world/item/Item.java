// Stand-in for the host: an item kind.
package net.minecraft.world.item;

public class Item {
    public Item(Properties properties) {
    }

    public int getDefaultMaxStackSize() { return 64; }

    public static class Properties {
    }
}
