// Stand-in for the host: a widget that can be narrated.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
    default void updateNarration(NarrationElementOutput output) {
    }
}
