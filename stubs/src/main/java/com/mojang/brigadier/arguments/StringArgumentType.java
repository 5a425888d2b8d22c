// Stand-in for brigadier (Mojang's command library): a string argument; word() reads one unquoted token.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {}

    public static StringArgumentType word() { return new StringArgumentType(); }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        String word = reader.readUnquotedString();
        // An empty word throws here, whereas brigadier's single-word parse returns the empty
        // string.
        if (word.isEmpty()) throw new CommandSyntaxException("Expected string at position " + reader.getCursor());
        return word;
    }
}
