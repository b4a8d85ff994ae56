// Stand-in for the host: the vanilla items the mod names and the few the launcher's blocks and mobs drop or smelt into.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item AIR = new Item(new Item.Properties());
    public static final Item BEEF = new Item(new Item.Properties());
    public static final Item CHICKEN = new Item(new Item.Properties());
    public static final Item COD = new Item(new Item.Properties());
    public static final Item MUTTON = new Item(new Item.Properties());
    public static final Item PORKCHOP = new Item(new Item.Properties());
    public static final Item RABBIT = new Item(new Item.Properties());
    public static final Item SALMON = new Item(new Item.Properties());
    public static final Item COOKED_BEEF = new Item(new Item.Properties());
    public static final Item RAW_IRON = new Item(new Item.Properties());
    public static final Item IRON_INGOT = new Item(new Item.Properties());

    // Each under its id, as the host registers its items.
    static {
        String[] ids = {"air", "beef", "chicken", "cod", "mutton", "porkchop", "rabbit", "salmon", "cooked_beef", "raw_iron", "iron_ingot"};
        Item[] items = {AIR, BEEF, CHICKEN, COD, MUTTON, PORKCHOP, RABBIT, SALMON, COOKED_BEEF, RAW_IRON, IRON_INGOT};
        for (int i = 0; i < ids.length; i++) Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(ids[i]), items[i]);
    }

    private Items() {
    }
}
