package io.github.jallatec.memento.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.github.jallatec.memento.MementoLog;
import io.github.jallatec.memento.net.MementoMessages;
import io.github.jallatec.memento.net.MementoNetworking;
import io.github.jallatec.memento.platform.MementoServer;
import io.github.jallatec.memento.preview.PreviewMode;
import io.github.jallatec.memento.restore.RestoreDirection;
import io.github.jallatec.memento.restore.RestoreResult;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The chat commands: {@code /memento undo}, {@code /memento redo} and {@code /memento preview}
 * act on the typing player's latest operation; {@code /memento} alone lists them.
 */
public final class MementoCommands {

    private MementoCommands() {
    }

    /** Hand the commands to each server's dispatcher as it is built. */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(
                Commands.literal("memento")
                        .executes(context -> usage(context.getSource()))
                        .then(Commands.literal("undo").executes(context -> restore(context.getSource(), RestoreDirection.UNDO)))
                        .then(Commands.literal("redo").executes(context -> restore(context.getSource(), RestoreDirection.REDO)))
                        .then(Commands.literal("preview").executes(context -> preview(context.getSource())))));
    }

    private static int usage(CommandSourceStack source) throws CommandSyntaxException {
        source.getPlayerOrException().sendSystemMessage(
                Component.literal("[MEMENTO] /memento undo, /memento redo, /memento preview"));
        return Command.SINGLE_SUCCESS;
    }

    private static int restore(CommandSourceStack source, RestoreDirection direction) throws CommandSyntaxException {
        final ServerPlayer player = source.getPlayerOrException();
        final RestoreResult result = direction == RestoreDirection.UNDO
                ? MementoServer.undoLatest(player) : MementoServer.redoLatest(player);
        if (result instanceof RestoreResult.Blocked blocked) {
            // As on the panel path, the player reads the translated reason and the log the raw detail.
            MementoLog.operation("{} was refused: {}", player.getUUID(), blocked.issues().getFirst().detail());
        } else if (result instanceof RestoreResult.Applied) {
            // As on the panel path, the preview goes before the result, so the two never sit side by side.
            MementoNetworking.clear(player);
        }
        player.sendSystemMessage(Component.literal("[MEMENTO] ").append(describe(result)));
        return Command.SINGLE_SUCCESS;
    }

    /** The outcome in the HUD's words; a refusal shows its first issue, as the panel does. */
    private static Component describe(RestoreResult result) {
        return switch (result) {
            case RestoreResult.Applied applied -> {
                final String arrow = applied.direction() == RestoreDirection.REDO ? "↷" : "↶";
                yield applied.isPartial()
                        ? Component.translatable("memento.hud.partial", arrow, applied.label(),
                                applied.blocksRestored(), applied.blocksSkipped())
                        : Component.translatable("memento.hud.restored", arrow, applied.label(),
                                MementoMessages.count("block", applied.blocksRestored()));
            }
            case RestoreResult.Blocked blocked -> MementoMessages.refused(blocked.issues().getFirst().type());
            case RestoreResult.Failed failed -> Component.translatable("memento.failed.write_rejected");
        };
    }

    private static int preview(CommandSourceStack source) throws CommandSyntaxException {
        // The preview goes to the player's client; a refusal comes back in chat.
        MementoNetworking.serve(source.getPlayerOrException(), RestoreDirection.UNDO, PreviewMode.FULL);
        return Command.SINGLE_SUCCESS;
    }
}
