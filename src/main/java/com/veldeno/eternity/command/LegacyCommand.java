/*
 * Lets commands written against a words-array interface run under Brigadier. register adds a
 * literal with the command's name plus an optional greedy string. run splits that string on
 * spaces, calls execute and turns CommandException into an error message, while suggest splits
 * partial input the same way and feeds getTabCompletions. Subclasses supply name, usage and
 * execute, and may override the permission check and completions. The static helpers parse
 * numbers, coordinates, dimensions and players, throwing CommandException subclasses whose message
 * run shows to the source.
 */
package com.veldeno.eternity.command;

import com.veldeno.eternity.world.Dimensions;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public abstract class LegacyCommand {

    public static class CommandException extends Exception {
        public CommandException(String message, Object... args) {
            // String.format is applied only when arguments are given, so a message with a literal
            // % and no arguments passes through unchanged.
            super(args.length == 0 ? message : String.format(message, args));
        }
    }

    public static class WrongUsageException extends CommandException {
        public WrongUsageException(String message, Object... args) {
            super(message, args);
        }
    }

    public static class NumberInvalidException extends CommandException {
        public NumberInvalidException(String message, Object... args) {
            super(message, args);
        }
    }

    public static class PlayerNotFoundException extends CommandException {
        public PlayerNotFoundException(String message, Object... args) {
            super(message, args);
        }
    }

    /**
     * The result of parsing a coordinate.
     *
     * <ul>
     * <li>{@link #getResult()} - the absolute coordinate</li>
     * </ul>
     */
    public static final class CoordinateArg {

        private final double result;

        CoordinateArg(double result) {
            this.result = result;
        }

        public double getResult() {
            return result;
        }
    }

    public abstract String getName();

    public abstract String getUsage(CommandSourceStack sender);

    public abstract void execute(MinecraftServer server, CommandSourceStack sender, String[] args) throws CommandException;

    /**
     * Read only by the default checkPermission; a subclass that overrides checkPermission bypasses
     * it.
     */
    public int getRequiredPermissionLevel() {
        return 4;
    }

    public boolean checkPermission(MinecraftServer server, CommandSourceStack sender) {
        return sender.m_6761_(getRequiredPermissionLevel());
    }

    public List<String> getTabCompletions(MinecraftServer server, CommandSourceStack sender, String[] args, @Nullable BlockPos targetPos) {
        return Collections.emptyList();
    }

    /**
     * There are two execution paths. The bare name runs with an empty line, giving a zero-length
     * args array, and the greedy argument passes everything after the name as one string. The
     * requires check is evaluated per source.
     */
    public void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_(getName())
                .requires(source -> checkPermission(source.m_81377_(), source))
                .executes(context -> run(context.getSource(), ""))
                .then(Commands.m_82129_("args", StringArgumentType.greedyString())
                        .suggests((context, builder) -> suggest(context.getSource(), builder))
                        .executes(context -> run(context.getSource(), StringArgumentType.getString(context, "args")))));
    }

    private int run(CommandSourceStack source, String line) {
        // split drops trailing empty strings but keeps inner ones, so "a  b" becomes a, an empty
        // string, and b.
        String[] args = line.isEmpty() ? new String[0] : line.split(" ");

        // Returns 1 on success and 0 on a reported failure, and exceptions other than
        // CommandException propagate. WrongUsageException must be caught first because it is a
        // subclass, and it gets a Usage: prefix.
        try {
            execute(source.m_81377_(), source, args);
            return 1;
        } catch (WrongUsageException e) {
            source.m_81352_(Component.m_237113_("Usage: " + e.getMessage()));
        } catch (CommandException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
        }

        return 0;
    }

    private CompletableFuture<Suggestions> suggest(CommandSourceStack source, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining();
        // The -1 limit keeps a trailing empty word, so "invite " splits into invite and an empty
        // string and the second word gets completed.
        String[] args = remaining.split(" ", -1);
        // The position comes from m_20183_() of the source's entity, or is null when there is
        // none, which makes coordinate completion offer ~.
        BlockPos looking = source.m_81373_() == null ? null : source.m_81373_().m_20183_();
        List<String> options = getTabCompletions(source.m_81377_(), source, args, looking);

        // Suggestions are offset to just after the last space so they replace only the word being
        // typed. With no space, lastIndexOf gives -1 and the offset is the start of the argument.
        SuggestionsBuilder last = builder.createOffset(builder.getStart() + remaining.lastIndexOf(' ') + 1);
        for (String option : options) {
            last.suggest(option);
        }
        return last.buildFuture();
    }

    public static int parseInt(String input) throws NumberInvalidException {
        try {
            return Integer.parseInt(input);
        } catch (NumberFormatException e) {
            throw new NumberInvalidException("'%s' is not a valid number", input);
        }
    }

    /**
     * Integer.MAX_VALUE as the upper bound leaves only the minimum in force.
     */
    public static int parseInt(String input, int min) throws NumberInvalidException {
        return parseInt(input, min, Integer.MAX_VALUE);
    }

    public static int parseInt(String input, int min, int max) throws NumberInvalidException {
        int i = parseInt(input);

        if (i < min) {
            throw new NumberInvalidException("The number you have entered (%s) is too small, it must be at least %s", i, min);
        }

        if (i > max) {
            throw new NumberInvalidException("The number you have entered (%s) is too big, it must be at most %s", i, max);
        }

        return i;
    }

    public static long parseLong(String input) throws NumberInvalidException {
        try {
            return Long.parseLong(input);
        } catch (NumberFormatException e) {
            throw new NumberInvalidException("'%s' is not a valid number", input);
        }
    }

    /**
     * NaN and infinities parse successfully in Double.parseDouble, so they are rejected
     * separately. That NumberInvalidException is not caught by the NumberFormatException handler
     * below.
     */
    public static double parseDouble(String input) throws NumberInvalidException {
        try {
            double d = Double.parseDouble(input);
            if (!Double.isFinite(d)) {
                throw new NumberInvalidException("'%s' is not a valid number", input);
            }
            return d;
        } catch (NumberFormatException e) {
            throw new NumberInvalidException("'%s' is not a valid number", input);
        }
    }

    /**
     * Double.MAX_VALUE as the upper bound leaves only the minimum in force.
     */
    public static double parseDouble(String input, double min) throws NumberInvalidException {
        return parseDouble(input, min, Double.MAX_VALUE);
    }

    public static double parseDouble(String input, double min, double max) throws NumberInvalidException {
        double d = parseDouble(input);

        if (d < min) {
            throw new NumberInvalidException("The number you have entered (%.2f) is too small, it must be at least %.2f", d, min);
        }

        if (d > max) {
            throw new NumberInvalidException("The number you have entered (%.2f) is too big, it must be at most %.2f", d, max);
        }

        return d;
    }

    /**
     * Accepts exactly true, 1, false or 0, case-sensitively, so anything else, including TRUE,
     * throws.
     */
    public static boolean parseBoolean(String input) throws CommandException {
        if ("true".equals(input) || "1".equals(input)) {
            return true;
        }

        if ("false".equals(input) || "0".equals(input)) {
            return false;
        }

        throw new CommandException("'%s' is not true or false", input);
    }

    public static CoordinateArg parseCoordinate(double base, String input, boolean centreBlock) throws NumberInvalidException {
        return parseCoordinate(base, input, -30000000, 30000000, centreBlock);
    }

    /**
     * Resolves a ~-relative or absolute coordinate. With base 100.3, "~" gives 100.3 and "~-2"
     * gives 98.3. With centreBlock, "5" gives 5.5 while "5.0" stays 5.0, and relative values are
     * never centred.
     */
    public static CoordinateArg parseCoordinate(double base, String input, int min, int max, boolean centreBlock) throws NumberInvalidException {
        boolean relative = input.startsWith("~");

        // A relative coordinate cannot be built on a NaN base.
        if (relative && Double.isNaN(base)) {
            throw new NumberInvalidException("'%s' is not a valid number", base);
        }

        double d = relative ? base : 0.0;
        // A bare ~ skips parsing, since an empty string would not parse, and leaves d at base.
        if (!relative || input.length() > 1) {
            boolean fraction = input.contains(".");
            if (relative) {
                input = input.substring(1);
            }

            d += parseDouble(input);

            if (!fraction && !relative && centreBlock) {
                d += 0.5;
            }
        }

        // Passing 0 for both min and max disables the range check.
        if (min != 0 || max != 0) {
            if (d < min) {
                throw new NumberInvalidException("The number you have entered (%.2f) is too small, it must be at least %s", d, min);
            }

            if (d > max) {
                throw new NumberInvalidException("The number you have entered (%.2f) is too big, it must be at most %s", d, max);
            }
        }

        return new CoordinateArg(d);
    }

    public static ServerLevel parseDimension(MinecraftServer server, String input) throws CommandException {
        // The strings 0, -1 and 1 map to fixed level keys, and anything else goes through
        // Dimensions.of. A null key and a key with no level from m_129880_ both end in the same
        // CommandException.
        ResourceKey<Level> key = switch (input) {
            case "0" -> Level.f_46428_;
            case "-1" -> Level.f_46429_;
            case "1" -> Level.f_46430_;
            default -> Dimensions.of(input);
        };

        ServerLevel level = key == null ? null : server.m_129880_(key);
        if (level == null) {
            throw new CommandException("Dimension %s does not exist.", input);
        }

        return level;
    }

    public static List<String> dimensionIds(MinecraftServer server) {
        List<String> ids = new ArrayList<>();
        // Collects the string form of m_135782_() for each key in server.m_129784_(), in that
        // iteration order.
        for (ResourceKey<Level> key : server.m_129784_()) {
            ids.add(key.m_135782_().toString());
        }
        return ids;
    }

    /**
     * Fails for sources whose entity is not a ServerPlayer, including sources with no entity.
     */
    public static ServerPlayer getCommandSenderAsPlayer(CommandSourceStack sender) throws PlayerNotFoundException {
        if (sender.m_81373_() instanceof ServerPlayer player) {
            return player;
        }
        throw new PlayerNotFoundException("You must specify which player you wish to perform this action on.");
    }

    public static ServerPlayer getPlayer(MinecraftServer server, CommandSourceStack sender, String target) throws PlayerNotFoundException {
        if ("@s".equals(target)) {
            return getCommandSenderAsPlayer(sender);
        }

        if ("@p".equals(target)) {
            ServerPlayer nearest = null;
            double best = Double.MAX_VALUE;
            for (ServerPlayer player : sender.m_81372_().m_6907_()) {
                double d = player.m_20238_(sender.m_81371_());
                if (d < best) {
                    best = d;
                    nearest = player;
                }
            }
            if (nearest != null) {
                return nearest;
            }
        } else {
            ServerPlayer player = server.m_6846_().m_11255_(target);
            if (player != null) {
                return player;
            }

            try {
                player = server.m_6846_().m_11259_(UUID.fromString(target));
                if (player != null) {
                    return player;
                }
            } catch (IllegalArgumentException ignored) {
            }
        }

        throw new PlayerNotFoundException("That player cannot be found");
    }

    public static List<String> getListOfStringsMatchingLastWord(String[] args, String... options) {
        return getListOfStringsMatchingLastWord(args, Arrays.asList(options));
    }

    /**
     * Does a case-insensitive prefix match on the last word and returns options in their original
     * case and order. An empty last word or empty args matches every option; for example, "IN"
     * matches invite.
     */
    public static List<String> getListOfStringsMatchingLastWord(String[] args, Collection<?> options) {
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();

        for (Object option : options) {
            String s = String.valueOf(option);
            if (s.toLowerCase(Locale.ROOT).startsWith(last)) {
                out.add(s);
            }
        }

        return out;
    }

    public static List<String> getTabCompletionCoordinate(String[] args, int index, @Nullable BlockPos pos) {
        // axis counts words past index: with index 2 and four words, axis is 1 and the y of pos is
        // offered. Outside 0 to 2, nothing is suggested.
        int axis = args.length - 1 - index;
        if (axis < 0 || axis > 2) {
            return Collections.emptyList();
        }

        if (pos == null) {
            return Collections.singletonList("~");
        }

        return Collections.singletonList(String.valueOf(axis == 0 ? pos.m_123341_() : axis == 1 ? pos.m_123342_() : pos.m_123343_()));
    }

    /**
     * Unlike CommandException, format is always applied, so a literal % must be escaped. The
     * message is built once and the supplier returns it.
     */
    public static void notifyCommandListener(CommandSourceStack sender, LegacyCommand command, String format, Object... args) {
        MutableComponent message = Component.m_237113_(String.format(format, args));
        sender.m_288197_(() -> message, true);
    }
}
