// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: the block and item registries.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    /**
     * Filled on first lookup by loading Blocks, not by Minecraft's Bootstrap.
     */
    public static final DefaultedRegistry<Block> BLOCK = new DefaultedRegistry<>("minecraft:air", () -> Blocks.AIR);
    public static final DefaultedRegistry<Item> ITEM = new DefaultedRegistry<>("minecraft:air", () -> Items.AIR);

    private BuiltInRegistries() {
    }
}
