// Stand-in for the host: holds the command tree and runs command lines against it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        return built;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(new StringReader(input), source);
    }

    public int execute(StringReader reader, S source) throws CommandSyntaxException {
        Parse<S> parse = walk(root, null, reader, source, new HashMap<>());
        if (parse.error != null) throw parse.error;
        CommandContext<S> context = new CommandContext<>(source, reader.getString(), parse.arguments, parse.command);
        return parse.command.run(context);
    }

    private record Parse<S>(Command<S> command, Map<String, Object> arguments, CommandSyntaxException error, int cursor) {}

    private Parse<S> walk(CommandNode<S> at, CommandNode<S> matched, StringReader reader, S source, Map<String, Object> arguments) {
        if (!reader.canRead()) {
            Command<S> command = matched == null ? null : matched.getCommand();
            if (command == null) return failure(reader, "Unknown or incomplete command");
            return new Parse<>(command, arguments, null, reader.getCursor());
        }
        if (matched != null) {
            if (reader.peek() != ' ') return failure(reader, "Expected a space after an argument");
            reader.skip();
        }
        int start = reader.getCursor();
        Parse<S> best = null;
        for (CommandNode<S> child : relevant(at, reader)) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, Object> childArguments = new HashMap<>(arguments);
            Parse<S> result;
            try {
                child.parse(reader, childArguments);
                if (reader.canRead() && reader.peek() != ' ') throw reader.error("Unexpected trailing data");
                // Only the redirect target is followed here. Real Brigadier also applies a node's
                // redirect modifier and can fork execution over several sources; this stub does
                // neither.
                CommandNode<S> next = child.getRedirect() != null ? child.getRedirect() : child;
                result = walk(next, child, reader, source, childArguments);
            } catch (CommandSyntaxException e) {
                result = new Parse<>(null, childArguments, e, reader.getCursor());
            }
            if (result.error == null) return result;
            if (best == null || result.cursor > best.cursor) best = result;
        }
        reader.setCursor(start);
        return best != null ? best : failure(reader, "Unknown command");
    }

    private List<CommandNode<S>> relevant(CommandNode<S> at, StringReader reader) {
        int start = reader.getCursor();
        String word = reader.readUntilSpace();
        reader.setCursor(start);
        CommandNode<S> literal = at.getChild(word);
        if (literal instanceof LiteralCommandNode) return List.of(literal);
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : at.getChildren()) {
            if (!(child instanceof LiteralCommandNode)) arguments.add(child);
        }
        return arguments;
    }

    private Parse<S> failure(StringReader reader, String message) {
        return new Parse<>(null, Map.of(), reader.error(message), reader.getCursor());
    }
}
