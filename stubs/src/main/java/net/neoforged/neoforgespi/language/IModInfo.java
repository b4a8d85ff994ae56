// Stand-in for the host: what the loader knows about a mod.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();

    String getDisplayName();
}
