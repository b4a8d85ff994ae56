// Stand-in for the host: a plain skeleton of the class the mod uses, not the real one.
package net.neoforged.fml.config;

public class ModConfig {
    public static class Type<T> {
    }
}
