// Stand-in for the host: a plain skeleton of the class the mod uses, not the real one.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
}
