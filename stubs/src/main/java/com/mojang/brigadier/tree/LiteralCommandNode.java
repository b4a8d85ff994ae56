// Stand-in for the host: a node matched by its literal word.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Map;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement, CommandNode<S> redirect) {
        super(command, requirement, redirect);
        this.literal = literal;
    }

    public String getLiteral() { return literal; }

    @Override
    public String getName() { return literal; }

    @Override
    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        String remaining = reader.getRemaining();
        if (remaining.startsWith(literal) && (remaining.length() == literal.length() || remaining.charAt(literal.length()) == ' ')) {
            // A match adds nothing to the map here, where Brigadier records this node and its text
            // range.
            reader.setCursor(reader.getCursor() + literal.length());
            return;
        }
        throw reader.error("Expected literal " + literal);
    }
}
