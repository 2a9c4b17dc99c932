// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: the blocks the mod and the stand-in's items name.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;

public final class Blocks {
    public static final Block AIR = register("air", new Block());
    public static final Block STONE = register("stone", new Block());
    public static final Block DIRT = register("dirt", new Block());
    public static final Block OAK_PLANKS = register("oak_planks", new Block());
    public static final Block GLASS = register("glass", new Block());
    public static final Block SAND = register("sand", new Block());
    public static final Block TNT = register("tnt", new Block());
    public static final Block PISTON = register("piston", new Block());
    public static final Block REDSTONE_BLOCK = register("redstone_block", new Block());
    public static final Block REDSTONE_LAMP = register("redstone_lamp", new Block());
    /** Two high: placing writes the lower half, then the upper one; a click opens or closes it. */
    public static final Block OAK_DOOR = register("oak_door",
            new Block(Map.of("half", List.of("lower", "upper"), "open", List.of("false", "true"))));
    /** A click toggles it. */
    public static final Block LEVER = register("lever", new Block(Map.of("powered", List.of("false", "true"))));

    private Blocks() {
    }

    private static Block register(String path, Block block) {
        return BuiltInRegistries.BLOCK.register("minecraft:" + path, block);
    }
}
