// Stand-in for Minecraft's net.minecraft.commands.CommandBuildContext: handed to command registration; nothing reads it.
package net.minecraft.commands;

public interface CommandBuildContext {
}
