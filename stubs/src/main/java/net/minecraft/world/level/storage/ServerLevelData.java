// Stand-in for the host: a level's saved settings.
package net.minecraft.world.level.storage;

public class ServerLevelData {
    private boolean initialized;

    public boolean isInitialized() { return initialized; }

    public void setInitialized(boolean initialized) { this.initialized = initialized; }
}
