// Stand-in for Minecraft's net.minecraft.commands.arguments.EntityAnchorArgument: only its anchors are named.
package net.minecraft.commands.arguments;

public final class EntityAnchorArgument {
    private EntityAnchorArgument() {
    }

    public enum Anchor {
        EYES
    }
}
