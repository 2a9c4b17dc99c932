/*
 * Brackets every Level.setBlock call with two calls into ActionScope: one at the start with the
 * level and target position, one at each return with the level and whether the write took effect.
 * Block writes from any source pass through both.
 */
package io.github.jallatec.memento.mixin;

import io.github.jallatec.memento.platform.ActionScope;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Pairs every block write with {@link ActionScope#beforeWrite} and {@link ActionScope#afterWrite}, so an
 * open action sees each block it changes.
 */
@Mixin(Level.class)
public class LevelMixin {

    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
            at = @At("HEAD"))
    private void memento$beforeWrite(BlockPos pos, BlockState state, int flags, int maxUpdateDepth,
                                     CallbackInfoReturnable<Boolean> info) {
        // Casting through Object lets this compile, because javac does not see the mixin class as
        // a Level, though it is merged into Level at runtime.
        ActionScope.beforeWrite((Level) (Object) this, pos);
    }

    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
            at = @At("RETURN"))
    private void memento$afterWrite(BlockPos pos, BlockState state, int flags, int maxUpdateDepth,
                                    CallbackInfoReturnable<Boolean> info) {
        // Only the success flag is passed here, so the position reaches ActionScope through the
        // HEAD call alone.
        ActionScope.afterWrite((Level) (Object) this, info.getReturnValue());
    }
}
