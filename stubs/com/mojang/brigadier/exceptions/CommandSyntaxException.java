// Stand-in for brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException: a command or argument that does not parse.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private static final long serialVersionUID = 1L;

    public CommandSyntaxException(String message) {
        super(message);
    }
}
