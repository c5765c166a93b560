/*
 * Exposes Fellowship.command as the "fellowship" command for players. execute passes the sending
 * player and the raw words to it and shows any non-empty reply. Tab completion offers the three
 * subcommands, then entries from server.m_7641_() after invite or accept.
 */
package com.veldeno.eternity.command;

import com.veldeno.eternity.story.Fellowship;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandFellowship extends LegacyCommand {

    @Override
    public String getName() {
        return "fellowship";
    }

    @Override
    public String getUsage(CommandSourceStack sender) {
        return Fellowship.usage();
    }

    @Override
    public int getRequiredPermissionLevel() {
        return 0;
    }

    /**
     * Replaces the inherited level check, so the 0 from getRequiredPermissionLevel is never
     * consulted. Any source whose entity is a ServerPlayer may run it; sources without such an
     * entity cannot.
     */
    @Override
    public boolean checkPermission(MinecraftServer server, CommandSourceStack sender) {
        return sender.m_81373_() instanceof ServerPlayer;
    }

    @Override
    public void execute(MinecraftServer server, CommandSourceStack sender, String[] args) throws CommandException {
        String reply = Fellowship.command(server, getCommandSenderAsPlayer(sender), args);
        if (!reply.isEmpty()) {
            sender.m_243053_(Component.m_237113_(reply));
        }
    }

    @Override
    public List<String> getTabCompletions(MinecraftServer server, CommandSourceStack sender, String[] args, @Nullable BlockPos targetPos) {
        if (args.length == 1) {
            return getListOfStringsMatchingLastWord(args, "invite", "accept", "leave");
        }

        // A second word is completed only for invite and accept, and leave gets nothing.
        if (args.length == 2 && ("invite".equals(args[0]) || "accept".equals(args[0]))) {
            return getListOfStringsMatchingLastWord(args, server.m_7641_());
        }

        return Collections.emptyList();
    }
}
