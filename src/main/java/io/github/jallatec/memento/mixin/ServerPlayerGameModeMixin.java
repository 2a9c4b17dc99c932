/*
 * Brackets two server-side player interactions with ActionScope calls: destroyBlock becomes a
 * BREAK action on the main hand, and useItemOn becomes an INTERACT action with the hand it is
 * given. Each HEAD injection begins a scope and the matching RETURN injection ends it for the same
 * player, so the vanilla work in between happens inside that scope. Breaking uses the game mode's
 * own player field, while item use uses the player passed as an argument.
 */
package io.github.jallatec.memento.mixin;

import io.github.jallatec.memento.api.PlayerAction;
import io.github.jallatec.memento.platform.ActionScope;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Wraps block breaking and item use on blocks in a player {@link ActionScope}.
 */
@Mixin(ServerPlayerGameMode.class)
public class ServerPlayerGameModeMixin {

    /**
     * Shadowed from ServerPlayerGameMode so the break handlers can name the owning player; Final
     * records that the mixin does not reassign it.
     */
    @Shadow @Final protected ServerPlayer player;

    @Inject(method = "destroyBlock", at = @At("HEAD"))
    private void memento$beginBreak(BlockPos pos, CallbackInfoReturnable<Boolean> info) {
        // destroyBlock has no hand parameter, so the main hand is passed as a fixed value.
        ActionScope.begin(player, PlayerAction.BREAK, InteractionHand.MAIN_HAND);
    }

    @Inject(method = "destroyBlock", at = @At("RETURN"))
    private void memento$endBreak(BlockPos pos, CallbackInfoReturnable<Boolean> info) {
        ActionScope.end(player);
    }

    /**
     * The handler repeats useItemOn's full parameter list, followed by the callback info, because
     * an injector's arguments must match the target method's.
     */
    @Inject(method = "useItemOn", at = @At("HEAD"))
    private void memento$beginUse(ServerPlayer actingPlayer, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hitResult,
                                  CallbackInfoReturnable<InteractionResult> info) {
        ActionScope.begin(actingPlayer, PlayerAction.INTERACT, hand);
    }

    @Inject(method = "useItemOn", at = @At("RETURN"))
    private void memento$endUse(ServerPlayer actingPlayer, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hitResult,
                                CallbackInfoReturnable<InteractionResult> info) {
        // Ends the scope for the same argument player that began it at HEAD.
        ActionScope.end(actingPlayer);
    }
}
