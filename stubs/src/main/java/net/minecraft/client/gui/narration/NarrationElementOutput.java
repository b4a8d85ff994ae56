// Stand-in for the host: narration sink; keeps what is added.
package net.minecraft.client.gui.narration;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class NarrationElementOutput {
    private final List<String> parts = new ArrayList<>();

    /**
     * Drops the type and keeps only the text.
     */
    public void add(NarratedElementType type, Component text) {
        parts.add(text.getString());
    }

    public void add(NarratedElementType type, String text) {
        parts.add(text);
    }

    public List<String> parts() {
        return parts;
    }
}
