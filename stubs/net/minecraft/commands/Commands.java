// Stand-in for Minecraft's net.minecraft.commands.Commands: the literal builder and the kind of server commands register for.
package net.minecraft.commands;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

public final class Commands {
    private Commands() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public enum CommandSelection {
        DEDICATED, INTEGRATED
    }
}
