// Stand-in for Minecraft 1.20.1 (the host): the game's /gamemode <mode> [player] (GameModeCommand), for operators; the player is
// named (the stand-in has no entity selectors).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public class GameModeCommand {
    private static final SimpleCommandExceptionType NO_PLAYER = new SimpleCommandExceptionType(new LiteralMessage("No player was found"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> command = Commands.m_82127_("gamemode").requires(source -> source.m_6761_(2));
        // With no target, a source that is not a player changes nobody and gets 0, where the
        // game's command fails for want of a player.
        for (GameType mode : GameType.values())
            command.then(Commands.m_82127_(mode.m_46405_())
                    .executes(context -> setMode(context.getSource(),
                            context.getSource().m_81373_() instanceof ServerPlayer self ? List.of(self) : List.of(), mode))
                    .then(Commands.m_82129_("target", StringArgumentType.word()).executes(context -> {
                        ServerPlayer target = context.getSource().m_81377_().m_6846_().m_11255_(StringArgumentType.getString(context, "target"));
                        if (target == null) throw NO_PLAYER.create();
                        return setMode(context.getSource(), List.of(target), mode);
                    })));
        dispatcher.register(command);
    }

    /** Each player whose mode changes is told so, and the source too, as the game's; the number changed. */
    private static int setMode(CommandSourceStack source, Collection<ServerPlayer> players, GameType mode) {
        int changed = 0;
        Component name = Component.m_237113_(Character.toUpperCase(mode.m_46405_().charAt(0)) + mode.m_46405_().substring(1) + " Mode");
        for (ServerPlayer player : players) {
            if (!player.m_143403_(mode)) continue;
            if (source.m_81373_() == player) {
                source.m_288197_(() -> Component.m_237113_("Set own game mode to ").m_7220_(name), true);
            } else {
                // The player is always told here; the game's skips this when the
                // sendCommandFeedback rule is off.
                player.m_213846_(Component.m_237113_("Your game mode has been updated to ").m_7220_(name));
                source.m_288197_(() -> Component.m_237113_("Set " + player.m_5446_().getString() + "'s game mode to ").m_7220_(name), true);
            }
            changed++;
        }
        return changed;
    }
}
