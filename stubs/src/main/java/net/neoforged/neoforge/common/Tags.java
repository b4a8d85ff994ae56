// Stand-in for the host: the common ("c") tags the mod checks.
package net.neoforged.neoforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public class Tags {
    private Tags() {
    }

    public static class Blocks {
        public static final TagKey<Block> ORES = TagKey.create(Registries.BLOCK, common("ores"));

        private Blocks() {
        }
    }

    public static class Items {
        public static final TagKey<Item> FOODS_RAW_MEAT = TagKey.create(Registries.ITEM, common("foods/raw_meat"));
        public static final TagKey<Item> FOODS_RAW_FISH = TagKey.create(Registries.ITEM, common("foods/raw_fish"));

        private Items() {
        }
    }

    private static ResourceLocation common(String path) {
        return ResourceLocation.fromNamespaceAndPath("c", path);
    }
}
