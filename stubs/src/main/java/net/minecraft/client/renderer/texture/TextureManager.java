// Stand-in for the host: loaded textures; none are loaded.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    public void bindForSetup(ResourceLocation texture) {
    }

    public void release(ResourceLocation texture) {
    }
}
