// Stand-in for Minecraft's net.minecraft.resources.ResourceKey: the identifier of a registered thing, such as a dimension.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier identifier) {
}
