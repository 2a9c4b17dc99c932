/*
 * Brackets each call to BlockItem.place with an ActionScope for the placing player. The HEAD
 * injection opens a PLACE scope with the context's hand, and the RETURN injection closes it, so
 * whatever placement does in between runs inside that scope. Both injections read the player from
 * the same context, so begin and end are paired for one player.
 */
package io.github.jallatec.memento.mixin;

import io.github.jallatec.memento.api.PlayerAction;
import io.github.jallatec.memento.platform.ActionScope;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Wraps block placement in a player action scope.
 */
@Mixin(BlockItem.class)
public class BlockItemMixin {

    /**
     * Runs before the original body of place, so the scope is already open when placement logic
     * starts.
     */
    @Inject(method = "place", at = @At("HEAD"))
    private void memento$beginPlacement(BlockPlaceContext context, CallbackInfoReturnable<InteractionResult> info) {
        ActionScope.begin(context.getPlayer(), PlayerAction.PLACE, context.getHand());
    }

    /**
     * A RETURN injection fires at every return point of place, including early returns, so each
     * completed call ends the scope it began.
     */
    @Inject(method = "place", at = @At("RETURN"))
    private void memento$endPlacement(BlockPlaceContext context, CallbackInfoReturnable<InteractionResult> info) {
        ActionScope.end(context.getPlayer());
    }
}
