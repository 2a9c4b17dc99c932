/*
 * Reports each item stack a block pops into the world to ActionScope, with the level it lands in,
 * so an open action can account for drops. The injection sits at HEAD, so the report comes before
 * popResource's own body runs, and the drop position is not passed on.
 */
package io.github.jallatec.memento.mixin;

import io.github.jallatec.memento.platform.ActionScope;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells the open action about every item a block drops.
 */
@Mixin(Block.class)
public class BlockMixin {

    @Inject(method = "popResource(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/item/ItemStack;)V",
            at = @At("HEAD"))
    private static void memento$dropped(Level level, BlockPos pos, ItemStack stack, CallbackInfo info) {
        ActionScope.dropped(level, stack);
    }
}
