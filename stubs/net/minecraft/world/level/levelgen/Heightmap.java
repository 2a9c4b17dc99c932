// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap: only its kinds are named.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    private Heightmap() {
    }

    public enum Types {
        MOTION_BLOCKING
    }
}
