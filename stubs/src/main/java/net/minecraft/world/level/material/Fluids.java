// Stand-in for the host: the fluids, registered under their ids and in the water/lava tags.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;

public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid(false, true), null);
    public static final Fluid WATER = register("water", new Fluid(true, false), FluidTags.WATER);
    /**
     * Flowing fluids hold no level here, so their state reports the full amount 8, while the
     * game's flowing states carry a level.
     */
    public static final Fluid FLOWING_WATER = register("flowing_water", new Fluid(false, false), FluidTags.WATER);
    public static final Fluid LAVA = register("lava", new Fluid(true, false), FluidTags.LAVA);
    public static final Fluid FLOWING_LAVA = register("flowing_lava", new Fluid(false, false), FluidTags.LAVA);

    private Fluids() {
    }

    private static Fluid register(String name, Fluid fluid, TagKey<Fluid> tag) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        Registry.register(BuiltInRegistries.FLUID, id, fluid);
        if (tag != null) BuiltInRegistries.FLUID.addToTag(tag, id);
        return fluid;
    }
}
