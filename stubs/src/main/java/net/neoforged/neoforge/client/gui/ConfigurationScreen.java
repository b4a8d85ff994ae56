// Stand-in for the host: a plain skeleton of the class the mod uses, not the real one.
package net.neoforged.neoforge.client.gui;

public class ConfigurationScreen {
    public static class ConfigurationSectionScreen {
    }
    public static class UndoManager {
        public static class Step<T> {
        }
    }
}
