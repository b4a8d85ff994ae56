// Stand-in for the host: the shared block state properties.
package net.minecraft.world.level.block.state.properties;

public final class BlockStateProperties {
    public static final BooleanProperty LIT = BooleanProperty.create("lit");
    public static final IntegerProperty LAYERS = IntegerProperty.create("layers", 1, 8);

    private BlockStateProperties() {
    }
}
