// Stand-in for brigadier (Mojang's command library): a typed line that does not match the command tree.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) { super(message); }
}
