// Stand-in for the host: the client's own player.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;

    public LocalPlayer(ClientLevel level, ClientPacketListener connection) {
        super(level, connection.getLocalGameProfile());
        this.connection = connection;
    }

    /**
     * Always false here, whereas Minecraft reports true while the player looks through a spyglass.
     */
    public boolean isScoping() {
        return false;
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }
}
