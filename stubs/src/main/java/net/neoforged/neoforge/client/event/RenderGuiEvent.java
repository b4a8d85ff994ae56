// Stand-in for the host: a plain skeleton of the class the mod uses, not the real one.
package net.neoforged.neoforge.client.event;

public class RenderGuiEvent {
    public static class Post {
    }
}
