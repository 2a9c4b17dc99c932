// Stand-in for Minecraft's net.minecraft.world.item.Items: the items the mod names, plus an item for every other block.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = BuiltInRegistries.ITEM.register("minecraft:air", new Item(64));
    public static final Item STONE = block(Blocks.STONE);
    public static final Item OAK_PLANKS = block(Blocks.OAK_PLANKS);
    public static final Item GLASS = block(Blocks.GLASS);
    public static final Item SAND = block(Blocks.SAND);
    public static final Item TNT = block(Blocks.TNT);
    public static final Item PISTON = block(Blocks.PISTON);
    public static final Item OAK_DOOR = block(Blocks.OAK_DOOR);
    public static final Item LEVER = block(Blocks.LEVER);
    public static final Item DIAMOND_PICKAXE = BuiltInRegistries.ITEM.register("minecraft:diamond_pickaxe", new Item(1));
    /** Fluids are not simulated, so using it places nothing. */
    public static final Item WATER_BUCKET = BuiltInRegistries.ITEM.register("minecraft:water_bucket", new Item(1));

    static {
        // Every registered block except air gets an item here, where in the game some blocks, such
        // as fire, have none.
        for (Block block : BuiltInRegistries.BLOCK.values()) {
            if (block != Blocks.AIR && !BuiltInRegistries.ITEM.containsKey(BuiltInRegistries.BLOCK.getKey(block))) {
                block(block);
            }
        }
    }

    private Items() {
    }

    private static Item block(Block block) {
        return BuiltInRegistries.ITEM.register(BuiltInRegistries.BLOCK.getKey(block).toString(), new BlockItem(block));
    }
}
