// Stand-in for the host: a failure to parse or run a command.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.ImmutableStringReader;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private static final CommandExceptionType GENERIC = new CommandExceptionType() {};

    private final CommandExceptionType type;
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(CommandExceptionType type, Message message) {
        this(type, message, null, -1);
    }

    public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
        super(message.getString(), null, true, false);
        this.type = type;
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public static CommandSyntaxException of(String message, ImmutableStringReader reader) {
        return new CommandSyntaxException(GENERIC, new LiteralMessage(message), reader.getString(), reader.getCursor());
    }

    public static CommandSyntaxException of(String message) {
        return new CommandSyntaxException(GENERIC, new LiteralMessage(message));
    }

    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? message.getString() : message.getString() + " at: " + context;
    }

    public String getContext() {
        if (input == null || cursor < 0) return null;
        int at = Math.min(cursor, input.length());
        // Marks the cursor with » inside the whole input, where Brigadier shows only up to ten
        // characters before the cursor, with a leading ellipsis if cut, then <--[HERE].
        return input.substring(0, at) + "\u00bb" + input.substring(at);
    }

    public Message getRawMessage() { return message; }

    public CommandExceptionType getType() { return type; }

    public String getInput() { return input; }

    public int getCursor() { return cursor; }
}
