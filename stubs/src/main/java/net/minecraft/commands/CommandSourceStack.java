// Stand-in for the host: who runs a command, where, and with which permission level.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final CommandSource source;
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Entity entity;
    private final int permissionLevel;

    public CommandSourceStack(CommandSource source, MinecraftServer server, ServerLevel level, Entity entity, int permissionLevel) {
        this.source = source;
        this.server = server;
        this.level = level;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
    }

    public CommandSourceStack withSource(CommandSource source) {
        return new CommandSourceStack(source, server, level, entity, permissionLevel);
    }

    public boolean hasPermission(int level) { return permissionLevel >= level; }

    public MinecraftServer getServer() { return server; }

    public ServerLevel getLevel() { return level; }

    public Entity getEntity() { return entity; }

    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer player ? player : null; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw CommandSyntaxException.of("A player is required to run this command here");
    }

    /**
     * Ignores informAdmins, whereas the game can also tell operators when it is true; with a null
     * or entity source the text goes to standard output instead of to the source.
     */
    public void sendSuccess(Supplier<Component> message, boolean informAdmins) {
        if (printed()) System.out.println("[feedback] " + message.get().getString());
        else if (source.acceptsSuccess()) source.sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        if (printed()) System.out.println("[error] " + message.getString());
        else if (source.acceptsFailure()) source.sendSystemMessage(message);
    }

    private boolean printed() {
        return source == null || source instanceof Entity;
    }
}
