// Stand-in for the Infinity mod: the command its gauntlet's snap abilities run as their holder,
// /infinity snap <half|hostile|players> (SnapManager.start) and /infinity destroy_stones (SnapManager.destroyStones).
package net.pugmeowla.infinity.forge;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import java.util.Locale;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

public class SnapCommand {
    public static void register(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> snap = Commands.m_82127_("snap");
        for (SnapManager.SnapType type : SnapManager.SnapType.values())
            snap.then(Commands.m_82127_(type.name().toLowerCase(Locale.ROOT)).executes(context ->
                    context.getSource().m_81373_() instanceof ServerPlayer player && SnapManager.start(player, type) ? 1 : 0));
        event.getDispatcher().register(Commands.m_82127_("infinity").requires(source -> source.m_6761_(2)).then(snap)
                .then(Commands.m_82127_("destroy_stones").executes(context ->
                        context.getSource().m_81373_() instanceof ServerPlayer player && SnapManager.destroyStones(player) ? 1 : 0)));
    }
}
