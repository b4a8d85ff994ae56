// Stand-in for the host: a campfire (lit by default).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class CampfireBlock extends Block {
    public CampfireBlock(Properties properties) {
        super(properties);
        addProperty(BlockStateProperties.LIT, true);
    }
}
