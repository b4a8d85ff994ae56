// Stand-in for the host: Tensura's HUD overlay handler; draws nothing.
package io.github.manasmods.tensura.handler.client;

public final class OverlayHandler {
    private OverlayHandler() {
    }
}
