// Stand-in for the host: something reloaded from the resources (run at once here).
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    void reload(ResourceManager manager);

    default String getName() { return getClass().getSimpleName(); }
}
