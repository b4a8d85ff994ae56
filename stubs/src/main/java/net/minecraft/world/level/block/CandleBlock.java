// Stand-in for the host: a candle block.
package net.minecraft.world.level.block;

public class CandleBlock extends AbstractCandleBlock {
    public CandleBlock(Properties properties) {
        super(properties);
    }
}
