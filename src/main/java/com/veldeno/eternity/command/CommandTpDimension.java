/*
 * Moves a player into a dimension, either to given coordinates or to the block from
 * Dimensions.spawn. execute checks the argument count, resolves the player and level through the
 * LegacyCommand helpers and hands off to Teleport.player. It then reports the player's
 * coordinates.
 */
package com.veldeno.eternity.command;

import com.veldeno.eternity.world.Dimensions;
import com.veldeno.eternity.world.Teleport;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class CommandTpDimension extends LegacyCommand {

    @Override
    public String getName() {
        return "tpdimension";
    }

    @Override
    public String getUsage(CommandSourceStack sender) {
        return "/tpdimension <player> <dimension> [x y z]";
    }

    @Override
    public int getRequiredPermissionLevel() {
        return 2;
    }

    @Override
    public void execute(MinecraftServer server, CommandSourceStack sender, String[] args) throws CommandException {
        // Only two forms are accepted: player and dimension, or those plus x y z. Any other count
        // shows the usage.
        if (args.length != 2 && args.length != 5) {
            throw new WrongUsageException(getUsage(sender));
        }

        ServerPlayer player = getPlayer(server, sender, args[0]);
        ServerLevel world = parseDimension(server, args[1]);
        ResourceKey<Level> dimension = world.m_46472_();

        double x;
        double y;
        double z;
        boolean safe;

        // Coordinates starting with ~ are relative to player.m_20185_(), m_20186_() and
        // m_20189_(). Whole x and z values are centred, so "10 64 -3" gives 10.5, 64, -2.5. y is
        // bounded to ±4096 instead of the default range.
        if (args.length == 5) {
            x = parseCoordinate(player.m_20185_(), args[2], true).getResult();
            y = parseCoordinate(player.m_20186_(), args[3], -4096, 4096, false).getResult();
            z = parseCoordinate(player.m_20189_(), args[4], true).getResult();
            safe = false;
        } else {
            BlockPos spawn = Dimensions.spawn(world);
            x = spawn.m_123341_() + 0.5;
            y = spawn.m_123342_();
            z = spawn.m_123343_() + 0.5;
            safe = true;
        }

        Teleport.player(player, dimension, x, y, z, safe);
        // The reported position is read back from the player after Teleport.player returns, not
        // taken from x, y and z.
        notifyCommandListener(sender, this, "Teleported %s to dimension %s at %s, %s, %s",
                player.m_7755_().getString(),
                dimension.m_135782_(),
                String.format("%.1f", player.m_20185_()),
                String.format("%.1f", player.m_20186_()),
                String.format("%.1f", player.m_20189_()));
    }

    @Override
    public List<String> getTabCompletions(MinecraftServer server, CommandSourceStack sender, String[] args, @Nullable BlockPos targetPos) {
        if (args.length == 1) {
            return getListOfStringsMatchingLastWord(args, server.m_7641_());
        }

        if (args.length == 2) {
            return getListOfStringsMatchingLastWord(args, dimensionIds(server));
        }

        // Words three to five map to x, y and z through the axis offset from index 2.
        if (args.length >= 3 && args.length <= 5) {
            return getTabCompletionCoordinate(args, 2, targetPos);
        }

        return Collections.emptyList();
    }
}
