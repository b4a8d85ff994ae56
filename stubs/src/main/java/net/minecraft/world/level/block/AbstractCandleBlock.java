// Stand-in for the host: a candle (unlit by default).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public abstract class AbstractCandleBlock extends Block {
    protected AbstractCandleBlock(Properties properties) {
        super(properties);
        addProperty(BlockStateProperties.LIT, false);
    }
}
