// Stand-in for the host: a parsed player name, UUID or @s/@p/@r selector, resolved against the source.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
    private final String text;

    public EntitySelector(String text) { this.text = text; }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        // Here @r gives the source's own player whenever there is one, while the real selector
        // picks a random player.
        if (text.startsWith("@") && source.getPlayer() != null) return source.getPlayer();
        List<ServerPlayer> online = source.getServer() == null ? List.of() : source.getServer().getPlayerList().getPlayers();
        if (!text.equals("@s")) {
            UUID id = uuid();
            for (ServerPlayer player : online) {
                if (text.startsWith("@")) return player;
                if (id != null ? player.getUUID().equals(id) : player.getGameProfile().getName().equalsIgnoreCase(text)) return player;
            }
        }
        throw CommandSyntaxException.of("No player was found");
    }

    private UUID uuid() {
        try {
            return text.length() == 36 ? UUID.fromString(text) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public String toString() { return text; }
}
