// Stand-in for the host: a block holding a fluid.
package net.minecraft.world.level.block;

public class LiquidBlock extends Block {
    public LiquidBlock(Properties properties) {
        super(properties);
    }
}
