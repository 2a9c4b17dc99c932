// Stand-in for brigadier's com.mojang.brigadier.CommandDispatcher: registered literal trees, and the walk of a typed line through them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.put(command.getLiteral(), command);
    }

    /** Follows the words of {@code input} down the literal nodes and runs the command of the last one. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, LiteralArgumentBuilder<S>> choices = roots;
        LiteralArgumentBuilder<S> node = null;
        for (String word : input.trim().split("\\s+")) {
            node = choices.get(word);
            if (node == null) {
                throw new CommandSyntaxException("Unknown or incomplete command, see below for error: " + input + "<--[HERE]");
            }
            choices = node.getChildren();
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error: " + input + "<--[HERE]");
        }
        return node.getCommand().run(new CommandContext<>(source));
    }
}
