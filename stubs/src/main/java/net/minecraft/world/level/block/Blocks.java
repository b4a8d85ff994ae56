// Stand-in for the host: the blocks the mod names, registered under their ids.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.common.Tags;

public final class Blocks {
    public static final Block AIR = register("air", new Block(Block.Properties.of().air()));
    public static final Block STONE = stone("stone", 1.5F, 6.0F, BlockTags.BASE_STONE_OVERWORLD);
    public static final Block GRANITE = stone("granite", 1.5F, 6.0F, BlockTags.BASE_STONE_OVERWORLD);
    public static final Block DIORITE = stone("diorite", 1.5F, 6.0F, BlockTags.BASE_STONE_OVERWORLD);
    public static final Block ANDESITE = stone("andesite", 1.5F, 6.0F, BlockTags.BASE_STONE_OVERWORLD);
    public static final Block TUFF = stone("tuff", 1.5F, 6.0F, BlockTags.BASE_STONE_OVERWORLD);
    public static final Block DEEPSLATE = stone("deepslate", 3.0F, 6.0F, BlockTags.BASE_STONE_OVERWORLD);
    public static final Block COBBLED_DEEPSLATE = stone("cobbled_deepslate", 3.5F, 6.0F, null);
    public static final Block COBBLESTONE = stone("cobblestone", 2.0F, 6.0F, null);
    public static final Block BASALT = stone("basalt", 1.25F, 4.2F, BlockTags.BASE_STONE_NETHER);
    public static final Block BLACKSTONE = stone("blackstone", 1.5F, 6.0F, BlockTags.BASE_STONE_NETHER);
    public static final Block MAGMA_BLOCK = stone("magma_block", 0.5F, 0.5F, null);
    public static final Block OBSIDIAN = stone("obsidian", 50.0F, 1200.0F, null);
    public static final Block BEDROCK = register("bedrock", new Block(Block.Properties.of().strength(-1.0F, 3600000.0F)));
    public static final Block DIRT = shovel("dirt", new Block(Block.Properties.of().strength(0.5F)));
    public static final Block SNOW = shovel("snow", new SnowLayerBlock(Block.Properties.of().strength(0.1F)));
    public static final Block SNOW_BLOCK = shovel("snow_block", new Block(Block.Properties.of().strength(0.2F)));
    /**
     * No collision for any entity here; the game's powder snow holds up entities wearing leather
     * boots and catches falling ones.
     */
    public static final Block POWDER_SNOW = register("powder_snow", new Block(Block.Properties.of().strength(0.25F).noCollission()));
    public static final Block ICE = stone("ice", 0.5F, 0.5F, null);
    public static final Block FROSTED_ICE = stone("frosted_ice", 0.5F, 0.5F, null);
    public static final Block PACKED_ICE = stone("packed_ice", 0.5F, 0.5F, null);
    public static final Block BLUE_ICE = stone("blue_ice", 2.8F, 2.8F, null);
    public static final Block WATER = register("water", new LiquidBlock(Block.Properties.of().strength(100.0F).liquid(Fluids.WATER)));
    public static final Block LAVA = register("lava", new LiquidBlock(Block.Properties.of().strength(100.0F).liquid(Fluids.LAVA)));
    public static final Block FIRE = register("fire", new BaseFireBlock(Block.Properties.of().noCollission()));
    public static final Block CAMPFIRE = register("campfire", new CampfireBlock(Block.Properties.of().strength(2.0F).blockEntity()));
    public static final Block CANDLE = register("candle", new CandleBlock(Block.Properties.of().strength(0.1F)));
    public static final Block NETHER_PORTAL = tag(BlockTags.PORTALS, register("nether_portal", new Block(Block.Properties.of().strength(-1.0F).noCollission())));
    public static final Block OAK_LEAVES = tag(BlockTags.LEAVES, register("oak_leaves", new Block(Block.Properties.of().strength(0.2F))));
    public static final Block IRON_ORE = tag(Tags.Blocks.ORES, stone("iron_ore", 3.0F, 3.0F, null));
    public static final Block POPPY = tag(BlockTags.FLOWERS, register("poppy", new Block(Block.Properties.of().noCollission())));

    private Blocks() {
    }

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }

    /**
     * Blocks get only the tags listed in this class, while the game also puts, for instance, dirt
     * in the dirt tag and ice in the ice tag.
     */
    private static Block tag(TagKey<Block> tag, Block block) {
        BuiltInRegistries.BLOCK.addToTag(tag, BuiltInRegistries.BLOCK.getKey(block));
        return block;
    }

    private static Block stone(String id, float hardness, float resistance, TagKey<Block> base) {
        Block block = tag(BlockTags.MINEABLE_WITH_PICKAXE, register(id, new Block(Block.Properties.of().strength(hardness, resistance))));
        return base == null ? block : tag(base, block);
    }

    private static Block shovel(String id, Block block) {
        return tag(BlockTags.MINEABLE_WITH_SHOVEL, register(id, block));
    }
}
