// Stand-in for Minecraft's CommandManager (class_2170): the server's command tree and running commands.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class class_2170 {
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public class_2170(class_5364 environment) {
        vanilla();
        net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback.EVENT.invoker()
                .register(dispatcher, new class_7157() {}, environment);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.RegisterCommandsEvent(dispatcher));
    }

    /** The vanilla commands the mod's scripts run, in their plainest form, for operators. */
    private void vanilla() {
        dispatcher.register(method_9247("time").requires(s -> s.method_9259(2))
                .then(method_9247("set").then(method_9244("time", IntegerArgumentType.integer(0)).executes(c -> {
                    for (class_3218 level : c.getSource().method_9211().method_3738()) level.method_29199(IntegerArgumentType.getInteger(c, "time"));
                    c.getSource().method_9226(() -> class_2561.method_43470("Set the time to " + IntegerArgumentType.getInteger(c, "time")), true);
                    return 1;
                }))));
        dispatcher.register(method_9247("weather").requires(s -> s.method_9259(2))
                .then(method_9247("clear").executes(c -> {
                    for (class_3218 level : c.getSource().method_9211().method_3738()) level.method_27910(6000, 0, false, false);
                    c.getSource().method_9226(() -> class_2561.method_43470("Set the weather to clear"), true);
                    return 1;
                })));
        dispatcher.register(method_9247("gamerule").requires(s -> s.method_9259(2))
                .then(method_9244("rule", StringArgumentType.word()).then(method_9244("value", StringArgumentType.word()).executes(c -> {
                    class_1928.class_4313<class_1928.class_4310> key = class_1928.byName(StringArgumentType.getString(c, "rule"));
                    if (key == null) throw new CommandSyntaxException(() -> "Unknown game rule " + StringArgumentType.getString(c, "rule"));
                    boolean value = Boolean.parseBoolean(StringArgumentType.getString(c, "value"));
                    c.getSource().method_9211().method_3767().method_20746(key).method_20758(value, c.getSource().method_9211());
                    c.getSource().method_9226(() -> class_2561.method_43470("Gamerule " + key + " is now set to: " + value), true);
                    return 1;
                }))));
        dispatcher.register(method_9247("gamemode").requires(s -> s.method_9259(2))
                .then(method_9244("mode", StringArgumentType.word())
                        .executes(c -> gamemode(c.getSource(), StringArgumentType.getString(c, "mode"), c.getSource().method_9207()))
                        .then(method_9244("player", StringArgumentType.word()).executes(c -> gamemode(c.getSource(),
                                StringArgumentType.getString(c, "mode"),
                                c.getSource().method_9211().method_3760().method_14566(StringArgumentType.getString(c, "player")))))));
    }

    private static int gamemode(class_2168 source, String name, class_3222 player) throws CommandSyntaxException {
        class_1934 mode = class_1934.method_8378(name, null);
        if (mode == null) throw new CommandSyntaxException(() -> "Unknown game mode " + name);
        if (player == null) throw new CommandSyntaxException(() -> "No player was found");
        player.method_7336(mode);
        source.method_9226(() -> class_2561.method_43470("Set " + player.method_5820() + "'s game mode to " + name), true);
        return 1;
    }

    public CommandDispatcher<class_2168> method_9235() { return dispatcher; }

    public static LiteralArgumentBuilder<class_2168> method_9247(String name) { return LiteralArgumentBuilder.literal(name); }

    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** Runs a command (a leading slash is dropped); a syntax error goes back to the source. */
    public void method_44252(class_2168 source, String command) {
        String input = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(input, source);
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470(e.getMessage()));
        } catch (RuntimeException e) {
            source.method_9213(class_2561.method_43470("An unexpected error occurred trying to execute that command: " + e));
        }
    }

    public enum class_5364 {
        field_25419,
        field_25420,
        field_25421
    }
}
