// Stand-in for the host: a fluid kind (source or flowing).
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

public class Fluid {
    private final boolean source;
    private final boolean empty;
    private FluidState defaultState;

    public Fluid(boolean source, boolean empty) {
        this.source = source;
        this.empty = empty;
    }

    public FluidState defaultFluidState() {
        if (defaultState == null) defaultState = new FluidState(this);
        return defaultState;
    }

    public boolean isSource() { return source; }

    public boolean isEmpty() { return empty; }

    /**
     * Identity only, so water and flowing water differ here, though the game counts them as the
     * same fluid.
     */
    public boolean isSame(Fluid other) { return this == other; }

    public boolean is(TagKey<Fluid> tag) { return builtInRegistryHolder().is(tag); }

    public Holder<Fluid> builtInRegistryHolder() { return BuiltInRegistries.FLUID.wrapAsHolder(this); }
}
