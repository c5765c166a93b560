// Stand-in for Palladium: the ability type palladium:command. On the server, as the entity (permission level 2):
// its first_tick_commands when it turns on, its commands each tick while it is on, its last_tick_commands when it
// turns off. The commands go through the dispatcher the server built (RegisterCommandsEvent).
package net.threetag.palladium.power.ability;

import com.google.gson.JsonElement;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.util.property.PalladiumProperty;

public class CommandAbility extends Ability {
    public static final PalladiumProperty<List<String>> COMMANDS = new PalladiumProperty<>("commands", CommandAbility::lines);
    public static final PalladiumProperty<List<String>> FIRST_TICK_COMMANDS = new PalladiumProperty<>("first_tick_commands", CommandAbility::lines);
    public static final PalladiumProperty<List<String>> LAST_TICK_COMMANDS = new PalladiumProperty<>("last_tick_commands", CommandAbility::lines);

    private static CommandDispatcher<CommandSourceStack> dispatcher;

    public CommandAbility() {
        withProperty(COMMANDS, List.of());
        withProperty(FIRST_TICK_COMMANDS, List.of());
        withProperty(LAST_TICK_COMMANDS, List.of());
    }

    public static void onRegisterCommands(RegisterCommandsEvent event) {
        dispatcher = event.getDispatcher();
    }

    @Override
    public void firstTick(LivingEntity entity, AbilityInstance entry, IPowerHolder holder, boolean enabled) {
        run(entity, entry.getProperty(FIRST_TICK_COMMANDS));
    }

    @Override
    public void tick(LivingEntity entity, AbilityInstance entry, IPowerHolder holder, boolean enabled) {
        if (enabled) run(entity, entry.getProperty(COMMANDS));
    }

    @Override
    public void lastTick(LivingEntity entity, AbilityInstance entry, IPowerHolder holder, boolean enabled) {
        run(entity, entry.getProperty(LAST_TICK_COMMANDS));
    }

    private static void run(LivingEntity entity, List<String> commands) {
        if (commands.isEmpty() || dispatcher == null || !(entity.m_9236_() instanceof ServerLevel level)) return;
        CommandSourceStack source = new CommandSourceStack(entity, entity.m_20182_(), level, 2, entity.m_7755_().getString(), level.m_7654_());
        for (String command : commands) {
            try {
                dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
            } catch (CommandSyntaxException e) {
                source.m_81352_(Component.m_237113_(e.getMessage()));
            }
        }
    }

    /** A command list as the JSON writes it: an array of lines, or one line. */
    private static List<String> lines(JsonElement json) {
        List<String> lines = new ArrayList<>();
        if (json.isJsonArray()) json.getAsJsonArray().forEach(line -> lines.add(line.getAsString()));
        else lines.add(json.getAsString());
        return lines;
    }
}
