// Stand-in for Minecraft 1.20.1 (the host): the server's commands (Commands): the game's own registered into a dispatcher, a
// command line run as its source with its failures told as the game's chat shows them, and helpers to build commands over
// brigadier, written from the mod's callers.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.GameModeCommand;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** The game's commands (of the stand-in, /gamemode); Forge's RegisterCommandsEvent then adds the mods'. */
    public Commands() {
        GameModeCommand.register(dispatcher);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /** performPrefixedCommand: runs the line (a leading slash dropped) as the source; a syntax error tells it the error, then the
     * line up to it (at most ten characters) with the rest after it and "<--[HERE]", and another failure "An unexpected error
     * occurred trying to execute that command" (its trace logged), as the game's */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        if (command.startsWith("/")) command = command.substring(1);
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getRawMessage().getString()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int at = Math.min(e.getInput().length(), e.getCursor());
                // Here the context is all one red text running to the end of the line. The game's
                // greys the part before the cursor and underlines the rest, and a click on it puts
                // the command back in the chat box.
                source.m_81352_(Component.m_237113_((at > CommandSyntaxException.CONTEXT_AMOUNT ? "..." : "")
                        + e.getInput().substring(Math.max(0, at - CommandSyntaxException.CONTEXT_AMOUNT)) + "<--[HERE]"));
            }
        } catch (RuntimeException e) {
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command"));
            e.printStackTrace();
        }
        return 0;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) { return LiteralArgumentBuilder.literal(name); }
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) { return RequiredArgumentBuilder.argument(name, type); }
}
