// Stand-in for brigadier (Mojang's command library): a node of the command tree with its children.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;
    private final Predicate<S> requirement;

    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    public abstract String getName();

    /** Reads this node's token at the reader's cursor, storing an argument value if it has one. */
    public abstract void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException;

    public Command<S> getCommand() { return command; }

    public boolean canUse(S source) { return requirement.test(source); }

    public Collection<CommandNode<S>> getChildren() { return children.values(); }

    /** A second registration under the same name merges into the first, as brigadier does. */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.getName());
        if (existing == null) {
            children.put(node.getName(), node);
            return;
        }
        if (node.getCommand() != null) existing.command = node.getCommand();
        for (CommandNode<S> grandchild : node.getChildren()) existing.addChild(grandchild);
    }

    /** The literal named by the next token if there is one, else every argument child. */
    public Collection<CommandNode<S>> getRelevantNodes(StringReader reader) {
        int start = reader.getCursor();
        int end = reader.getString().indexOf(' ', start);
        String token = reader.getString().substring(start, end < 0 ? reader.getString().length() : end);
        CommandNode<S> literal = children.get(token);
        if (literal instanceof LiteralCommandNode) return List.of(literal);
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : children.values()) if (child instanceof ArgumentCommandNode) arguments.add(child);
        return arguments;
    }
}
