// Stand-in for the host: a player argument (name, UUID or selector).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private EntityArgument() {}

    public static EntityArgument player() { return new EntityArgument(); }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // This stub reads the whole token up to a space, so a selector with bracketed options is
        // rejected here, unlike the real parser, which accepts it.
        String text = reader.readUntilSpace();
        if (text.isEmpty()) throw reader.error("Expected a player");
        if (text.equals("@a") || text.equals("@e")) {
            reader.setCursor(start);
            throw reader.error("Only one player is allowed, but the provided selector allows more than one");
        }
        if (text.startsWith("@") && !text.matches("@[spr]")) {
            reader.setCursor(start);
            throw reader.error("Unknown selector type '" + text + "'");
        }
        return new EntitySelector(text);
    }
}
