/*
 * Registers the whole command set (skill, admin and naming commands), then adds a "trpg" alias
 * that forwards to the "tensurarpg" root. Help output is built from translation keys, and the
 * admin section appears only to authorized sources.
 */
package com.pribefen.tensuraevolution.command;

import com.pribefen.tensuraevolution.core.UniversalNaming;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public final class RpgCommands {
    public static final String ROOT = "tensurarpg";

    private RpgCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        EvolutionCommands.register(dispatcher);
        AdminCommands.register(dispatcher);
        UniversalNaming.commands(dispatcher);

        // This must come after EvolutionCommands.register, since getChild(ROOT) needs the
        // registered root. A bare "/trpg" runs help itself, while any further input is parsed
        // against the root's children through the redirect.
        dispatcher.register(Commands.literal("trpg")
                .executes(ctx -> RpgCommands.help(ctx.getSource()))
                .redirect(dispatcher.getRoot().getChild(ROOT)));
    }

    public static int help(CommandSourceStack source) {
        source.sendSuccess(() -> Component.translatable("tensuraevolution.commands.help.title"), false);
        source.sendSuccess(() -> Component.translatable("tensuraevolution.commands.help.player"), false);
        // The admin help line shares its authorization check with the admin branch, so only
        // sources that can run admin commands see it.
        if (AdminCommands.authorized(source)) {
            source.sendSuccess(() -> Component.translatable("tensuraevolution.commands.help.admin"), false);
        }
        return 1;
    }

    public static int skillHelp(CommandSourceStack source) {
        source.sendSuccess(() -> Component.translatable("tensuraevolution.commands.help.skills"), false);
        return 1;
    }
}
