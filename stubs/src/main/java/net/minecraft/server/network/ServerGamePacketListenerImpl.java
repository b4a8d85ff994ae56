// Stand-in for the host: a player's connection; moves reach the player at once.
package net.minecraft.server.network;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final MinecraftServer server;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
        player.connection = this;
    }

    /**
     * This stub sends no packet, unlike the game, which also awaits the client's confirmation.
     */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.setPos(x, y, z);
        player.setYRot(yRot);
        player.setXRot(xRot);
    }

    public ServerPlayer getPlayer() { return player; }

    public MinecraftServer getServer() { return server; }
}
