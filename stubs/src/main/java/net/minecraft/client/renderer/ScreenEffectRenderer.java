// Stand-in for the host: draws in-block and fire overlays; nothing here.
package net.minecraft.client.renderer;

public class ScreenEffectRenderer {
}
