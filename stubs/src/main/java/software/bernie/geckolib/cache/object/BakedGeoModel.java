// Stand-in for the host: a loaded GeckoLib model; no geometry is loaded.
package software.bernie.geckolib.cache.object;

import net.minecraft.resources.ResourceLocation;

public record BakedGeoModel(ResourceLocation source) {
}
