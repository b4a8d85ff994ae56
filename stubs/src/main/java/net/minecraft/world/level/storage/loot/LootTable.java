// Stand-in for the host: the loot tables of the few blocks and mobs the launcher uses; each drops one of each of its items.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class LootTable {
    private static final Map<String, List<Item>> TABLES = Map.of(
            "minecraft:blocks/iron_ore", List.of(Items.RAW_IRON),
            "minecraft:entities/cow", List.of(Items.BEEF));

    private LootTable() {
    }

    /** The item entities the table (e.g. minecraft:blocks/iron_ore) drops at that place; none for a table not held here (or none). */
    public static List<ItemEntity> drops(ResourceLocation table, Level level, Vec3 at) {
        List<ItemEntity> drops = new ArrayList<>();
        for (Item item : TABLES.getOrDefault(String.valueOf(table), List.of())) {
            ItemEntity entity = new ItemEntity(EntityType.ITEM, level);
            entity.setPos(at);
            entity.setItem(new ItemStack(item));
            drops.add(entity);
        }
        return drops;
    }
}
