// Stand-in for Mojang's Brigadier, written for this project.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the command tree and runs input against it. Input (without a leading slash) is read word
 * by word from the root: at each step the visible literal children are tried first (exact name),
 * then the visible argument children in the order they were added (first that parses wins). A node
 * whose requirement fails for the source is treated as absent.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public RootCommandNode<S> getRoot() { return root; }

    /** Adds the command to the tree (merging with a same-named one) and returns its node in the tree. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        // Returns the node now in the tree, which may be an earlier same-named node merged with
        // this one. Brigadier's own register returns the newly built node instead.
        return (LiteralCommandNode<S>) root.getChild(built.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        String line = input == null ? "" : input;
        StringReader reader = new StringReader(line);
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                // One space separates a node from the next; anything else is left over.
                if (reader.peek() != ' ' || !reader.canRead(2)) break;
                reader.skip();
            }
            int start = reader.getCursor();
            CommandNode<S> next = literal(node, line, start, source);
            if (next != null) {
                reader.setCursor(start + next.getName().length());
            } else {
                CommandSyntaxException failure = null;
                // The first argument child that parses is taken. Brigadier instead parses every
                // candidate and keeps the best result, so ambiguous trees may resolve differently
                // here.
                for (CommandNode<S> child : node.getChildren()) {
                    if (!(child instanceof ArgumentCommandNode<S, ?> arg) || !child.canUse(source)) continue;
                    reader.setCursor(start);
                    try {
                        Object value = arg.getType().parse(reader);
                        if (reader.canRead() && reader.peek() != ' ') {
                            throw reader.error("Expected whitespace to end one argument, but found trailing data");
                        }
                        arguments.put(arg.getName(), value);
                        next = child;
                        break;
                    } catch (CommandSyntaxException e) {
                        if (failure == null) failure = e;
                    }
                }
                if (next == null) {
                    reader.setCursor(start);
                    if (failure != null) throw failure;
                    if (node == root) throw CommandSyntaxException.of("Unknown or incomplete command", line, start);
                    break;
                }
            }
            node = next;
        }
        if (reader.canRead()) {
            throw CommandSyntaxException.of("Incorrect argument for command", line, reader.getCursor());
        }
        Command<S> command = node.getCommand();
        if (command == null) {
            throw CommandSyntaxException.of("Unknown or incomplete command", line, reader.getCursor());
        }
        return command.run(new CommandContext<>(source, line, arguments, command));
    }

    /** The visible literal child named by the word at {@code start}, or null. */
    private CommandNode<S> literal(CommandNode<S> node, String line, int start, S source) {
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof LiteralCommandNode<S> lit)) continue;
            String name = lit.getLiteral();
            int end = start + name.length();
            if (line.startsWith(name, start) && (end == line.length() || line.charAt(end) == ' ')
                    && child.canUse(source)) {
                return child;
            }
        }
        return null;
    }
}
