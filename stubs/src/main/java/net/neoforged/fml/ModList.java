// Stand-in for the host: a plain skeleton of the class the mod uses, not the real one.
package net.neoforged.fml;

public class ModList {
}
