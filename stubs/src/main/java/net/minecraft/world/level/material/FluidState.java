// Stand-in for the host: the fluid in a block (a full source or flowing fluid, or empty).
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;

public class FluidState {
    private final Fluid fluid;

    public FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public Fluid getType() { return fluid; }

    public boolean isEmpty() { return fluid.isEmpty(); }

    public boolean isSource() { return fluid.isSource(); }

    public boolean is(Fluid other) { return fluid == other; }

    public boolean is(TagKey<Fluid> tag) { return fluid.is(tag); }

    public int getAmount() { return isEmpty() ? 0 : 8; }

    public float getOwnHeight() { return getAmount() / 9.0F; }

    public float getHeight(BlockGetter level, BlockPos pos) { return getOwnHeight(); }
}
