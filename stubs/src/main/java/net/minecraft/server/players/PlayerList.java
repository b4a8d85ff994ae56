// Stand-in for the host: the players on the server and the operators.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    /** Lists the player, remembers its profile and puts it in its level. */
    public void placeNewPlayer(ServerPlayer player) {
        if (players.contains(player)) return;
        players.add(player);
        server.getProfileCache().add(player.getGameProfile());
        player.serverLevel().addFreshEntity(player);
    }

    /** Takes the player off the list and out of its level. */
    public void remove(ServerPlayer player) {
        players.remove(player);
        player.serverLevel().removeEntity(player);
    }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) if (player.getGameProfile().getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    public int getPlayerCount() { return players.size(); }

    public String[] getPlayerNamesArray() { return players.stream().map(p -> p.getGameProfile().getName()).toArray(String[]::new); }

    /**
     * Only the op set counts here; the game also counts a singleplayer owner with commands
     * allowed.
     */
    public boolean isOp(GameProfile profile) { return ops.contains(profile.getId()); }

    public void op(GameProfile profile) { ops.add(profile.getId()); }

    public void deop(GameProfile profile) { ops.remove(profile.getId()); }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        // The overlay flag is ignored; the game passes it to clients and also logs the message on
        // the server.
        for (ServerPlayer player : players) player.sendSystemMessage(message);
    }
}
