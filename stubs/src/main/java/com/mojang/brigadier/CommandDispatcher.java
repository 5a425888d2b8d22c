// Stand-in for brigadier (Mojang's command library): the command tree and the parser that runs a typed line.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Walks the tree one space-separated token at a time: a literal that matches the token wins,
     * else the argument nodes are tried. Nodes whose requires() refuses the source are invisible,
     * as in the game, so a missing permission reads as an unknown command.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') throw error("Incorrect argument for command", reader);
                reader.skip();
            }
            int start = reader.getCursor();
            CommandNode<S> next = null;
            CommandSyntaxException failure = null;
            for (CommandNode<S> child : node.getRelevantNodes(reader)) {
                if (!child.canUse(source)) continue;
                reader.setCursor(start);
                try {
                    child.parse(reader, arguments);
                    if (!reader.canRead() || reader.peek() == ' ') { next = child; break; }
                    failure = error("Incorrect argument for command", reader);
                } catch (CommandSyntaxException e) {
                    failure = e;
                }
            }
            if (next == null) {
                if (failure != null) throw failure;
                // The error points just past the token that matched nothing, as the game shows it.
                int end = input.indexOf(' ', start);
                reader.setCursor(end < 0 ? input.length() : end);
                throw error("Unknown or incomplete command", reader);
            }
            node = next;
        }
        if (node.getCommand() == null) throw error("Unknown or incomplete command", reader);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private static CommandSyntaxException error(String message, StringReader reader) {
        String seen = reader.getString().substring(0, Math.min(reader.getCursor(), reader.getString().length()));
        return new CommandSyntaxException(message + ": " + seen + "<--[HERE]");
    }
}
