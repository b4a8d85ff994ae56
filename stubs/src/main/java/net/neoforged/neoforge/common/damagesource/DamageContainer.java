// Stand-in for the host: a plain skeleton of the class the mod uses, not the real one.
package net.neoforged.neoforge.common.damagesource;

public class DamageContainer {
    public static class Reduction {
    }
}
