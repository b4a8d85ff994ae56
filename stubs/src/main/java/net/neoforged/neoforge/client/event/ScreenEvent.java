// Stand-in for the host: a plain skeleton of the class the mod uses, not the real one.
package net.neoforged.neoforge.client.event;

public class ScreenEvent {
    public static class Closing {
    }
    public static class Init {
        public static class Post {
        }
    }
    public static class KeyPressed {
        public static class Pre {
        }
    }
    public static class KeyReleased {
        public static class Pre {
        }
    }
    public static class Opening {
    }
    public static class RenderInventoryMobEffects {
    }
}
