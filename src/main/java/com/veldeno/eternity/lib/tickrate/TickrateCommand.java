/*
 * Answers the tickrate command in two ways. With no arguments it reports the server's rate and
 * sends a translation key that each client replaces with its own rate. With a rate it clamps the
 * number, hands it to TickrateAPI for the server, the clients or both, and then reports the change
 * to command listeners. Tab completion offers common rates for the first argument and the three
 * sides for the second.
 */
package com.veldeno.eternity.lib.tickrate;

import com.veldeno.eternity.command.LegacyCommand;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/**
 * /tickrate: without arguments it tells the server's rate and the asking client's; with a rate
 * it sets the server's and every client's, or only one side's with "server" or "client".
 */
public class TickrateCommand extends LegacyCommand {

    @Override
    public String getName() {
        return "tickrate";
    }

    @Override
    public String getUsage(CommandSourceStack sender) {
        return "/tickrate [ticks per second] [server|client]";
    }

    @Override
    public int getRequiredPermissionLevel() {
        return 2;
    }

    @Override
    public void execute(MinecraftServer server, CommandSourceStack sender, String[] args) throws CommandException {
        // No arguments means a query: nothing is changed, and the method returns before anything
        // is parsed.
        if (args.length == 0) {
            sender.m_288197_(() -> Component.m_237113_("Server tickrate: " + TickrateChanger.getServerTickrate() + " ticks per second"), false);
            // The client swaps this for its own rate (TickrateClient.onChat).
            sender.m_288197_(() -> Component.m_237115_("tickratechanger.show.clientside"), false);
            return;
        }
        // The rate is clamped before the side is read, so every branch below gets a value already
        // within TickrateChanger.clamp's bounds.
        float rate = TickrateChanger.clamp((float) parseDouble(args[0]));
        // A missing second argument means "all", so "/tickrate 40" sets both the server and every
        // client to 40.
        String side = args.length > 1 ? args[1] : "all";
        switch (side) {
            case "server" -> TickrateAPI.changeServerTickrate(rate, TickrateChanger.SHOW_MESSAGES);
            case "client" -> TickrateAPI.changeClientTickrate(rate, TickrateChanger.SHOW_MESSAGES);
            case "all" -> TickrateAPI.changeTickrate(rate, TickrateChanger.SHOW_MESSAGES);
            // Any other word ends the command with the usage text, so no rate was changed and no
            // notice goes out.
            default -> throw new WrongUsageException(getUsage(sender));
        }
        // Reached only after a change; the notice names the side and the clamped rate, not the
        // number that was typed.
        notifyCommandListener(sender, this, "Tickrate (%s) set to %s ticks per second", side, rate);
    }

    @Override
    public List<String> getTabCompletions(MinecraftServer server, CommandSourceStack sender, String[] args, @Nullable BlockPos targetPos) {
        if (args.length == 1) {
            return getListOfStringsMatchingLastWord(args, "5", "10", "15", "20", "40", "60", "100");
        }
        // Past the second argument there is nothing to suggest.
        return args.length == 2 ? getListOfStringsMatchingLastWord(args, "server", "client", "all") : Collections.emptyList();
    }

    /** The client's own rate, in place of the server's placeholder. */
    public static Component clientTickrateMsg() {
        // Built fresh on each call, so it shows whatever rate the caller holds at the moment the
        // placeholder is swapped.
        return Component.m_237113_("Client tickrate: " + TickrateChanger.getClientsTickrate() + " ticks per second");
    }
}
