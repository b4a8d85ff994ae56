// Stand-in for the host: the vanilla items the mod names.
package net.minecraft.world.item;

public final class Items {
    public static final Item AIR = new Item(new Item.Properties());
    public static final Item BEEF = new Item(new Item.Properties());
    public static final Item CHICKEN = new Item(new Item.Properties());
    public static final Item COD = new Item(new Item.Properties());
    public static final Item MUTTON = new Item(new Item.Properties());
    public static final Item PORKCHOP = new Item(new Item.Properties());
    public static final Item RABBIT = new Item(new Item.Properties());
    public static final Item SALMON = new Item(new Item.Properties());

    private Items() {
    }
}
