// Stand-in for the host: the world's saved settings.
package net.minecraft.world.level.storage;

public class WorldData {
    private final ServerLevelData overworldData = new ServerLevelData();

    public ServerLevelData overworldData() { return overworldData; }
}
