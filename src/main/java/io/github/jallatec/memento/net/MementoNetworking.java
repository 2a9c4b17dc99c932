/*
 * Turns each serverbound action payload from the client's panel or keybinds into a MementoRequest,
 * passes it to MementoServer.handle, and answers with clientbound payloads. registerPayloads
 * declares codecs for one serverbound and six clientbound types, and registerServerHandlers
 * attaches the single receiver that dispatches through handle. Each handler reads one response. An
 * expected response kind becomes a RestoreResultPayload, a preview, a history list or a detail
 * view. Any other kind goes to refuse, which sends a BLOCKED result and a prefixed chat line.
 * Checkpoint changes resend the whole history, while targeted restores and renames resend that
 * operation's details. No state is kept here; everything comes from MementoServer.
 */
package io.github.jallatec.memento.net;

import io.github.jallatec.memento.MementoLog;
import io.github.jallatec.memento.checkpoint.Checkpoint;
import io.github.jallatec.memento.checkpoint.CheckpointRestoreResult;
import io.github.jallatec.memento.checkpoint.CheckpointResult;
import io.github.jallatec.memento.history.ChangeRestoreState;
import io.github.jallatec.memento.history.HistoryStatus;
import io.github.jallatec.memento.history.Operation;
import io.github.jallatec.memento.platform.MementoServer;
import io.github.jallatec.memento.preview.PreviewMode;
import io.github.jallatec.memento.restore.RestoreDirection;
import io.github.jallatec.memento.restore.RestoreResult;
import io.github.jallatec.memento.server.MementoRequest;
import io.github.jallatec.memento.server.MementoResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side wire for the panel and keybind actions.
 *
 * <p>Requests arrive as {@link MementoActionPayload}, are handed to {@link MementoServer}, and
 * the outcome is sent back to the requester.
 */
public final class MementoNetworking {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private MementoNetworking() {
    }

    /** Register payload types. */
    public static void registerPayloads() {
        // The one serverbound type carries every client intent; the clientbound types below carry
        // all answers.
        PayloadTypeRegistry.serverboundPlay().register(MementoActionPayload.TYPE, MementoActionPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PreviewSnapshotPayload.TYPE, PreviewSnapshotPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PreviewClearPayload.TYPE, PreviewClearPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(RestoreResultPayload.TYPE, RestoreResultPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(HistoryPayload.TYPE, HistoryPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(OperationDetailsPayload.TYPE, OperationDetailsPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CheckpointPreviewPayload.TYPE, CheckpointPreviewPayload.CODEC);
    }

    /** Wire the server's receivers; each action runs on the server thread. */
    public static void registerServerHandlers() {
        // execute queues the work as a server task, so handle and everything it calls runs on the
        // server thread whichever thread delivers the packet.
        ServerPlayNetworking.registerGlobalReceiver(MementoActionPayload.TYPE,
                (payload, context) -> context.server().execute(() -> handle(context.player(), payload)));
    }

    /** Run the one intent carried by the payload. An unknown action is a no-op. */
    private static void handle(ServerPlayer player, MementoActionPayload payload) {
        // target may be null. Actions that need an id check it and silently do nothing when it is
        // absent; the latest-undo/redo, create, preview-latest, list and cancel actions ignore it.
        final var id = payload.target();
        switch (payload.action()) {
            case UNDO_LATEST -> restore(player, new MementoRequest.UndoLatest());
            case REDO_LATEST -> restore(player, new MementoRequest.RedoLatest());
            // revertLaterOwnChanges is passed straight through to the request.
            case UNDO_OPERATION -> { if (id != null) restore(player, new MementoRequest.UndoOperation(id, payload.revertLaterOwnChanges())); }
            case REDO_OPERATION -> { if (id != null) restore(player, new MementoRequest.RedoOperation(id, payload.revertLaterOwnChanges())); }
            case RESTORE_CHECKPOINT -> { if (id != null) restoreCheckpoint(player, id); }
            case PREVIEW_CHECKPOINT -> { if (id != null) previewCheckpoint(player, id); }
            // The payload's text becomes the new checkpoint's name; no target is needed.
            case CREATE_CHECKPOINT -> changeMark(player, new MementoRequest.CreateCheckpoint(payload.text()));
            case RENAME_CHECKPOINT -> { if (id != null) changeMark(player, new MementoRequest.RenameCheckpoint(id, payload.text())); }
            case PROTECT_CHECKPOINT -> { if (id != null) changeMark(player, new MementoRequest.ProtectCheckpoint(id, true)); }
            case UNPROTECT_CHECKPOINT -> { if (id != null) changeMark(player, new MementoRequest.ProtectCheckpoint(id, false)); }
            case DELETE_CHECKPOINT -> { if (id != null) changeMark(player, new MementoRequest.DeleteCheckpoint(id)); }
            case PREVIEW_UNDO -> preview(player, new MementoRequest.PreviewLatest(RestoreDirection.UNDO, payload.mode()));
            case PREVIEW_REDO -> preview(player, new MementoRequest.PreviewLatest(RestoreDirection.REDO, payload.mode()));
            case PREVIEW_OPERATION -> {
                // An operation preview is always built in the UNDO direction, with the client's
                // chosen mode.
                if (id != null) preview(player, new MementoRequest.PreviewOperation(id, RestoreDirection.UNDO, payload.mode()));
            }
            case LIST_HISTORY -> history(player);
            case OPERATION_DETAILS -> { if (id != null) details(player, id); }
            case RENAME_OPERATION -> { if (id != null) rename(player, id, payload.text()); }
            // This goes through markAt rather than changeMark, so the operation's details are
            // refreshed instead of the history list.
            case CREATE_CHECKPOINT_AT -> { if (id != null) markAt(player, id, payload.text()); }
            case CANCEL_PREVIEW -> {
                // Cancelling only tells the client to clear; the server core is not asked.
                clear(player);
                MementoLog.operation("{} cancelled their preview", player.getUUID());
            }
            default -> { }
        }
    }

    /**
     * On a Restored response, clears any shown preview before sending the outcome built by
     * describe(RestoreResult); every other response kind is reported through refuse.
     */
    private static void restore(ServerPlayer player, MementoRequest request) {
        final MementoResponse response = MementoServer.handle(player, request);
        if (response instanceof MementoResponse.Restored restored) {
            clear(player);
            ServerPlayNetworking.send(player, describe(restored.result()));
            // A targeted restore refreshes that operation's detail view.
            if (request instanceof MementoRequest.UndoOperation target) {
                details(player, target.operationId());
            } else if (request instanceof MementoRequest.RedoOperation target) {
                details(player, target.operationId());
            }
        } else {
            refuse(player, response);
        }
    }

    /** Apply a checkpoint, report the outcome and resend the history. */
    private static void restoreCheckpoint(ServerPlayer player, UUID id) {
        // Checkpoint restores use no preview mode and carry only the checkpoint id.
        final MementoResponse response =
                MementoServer.handle(player, new MementoRequest.RestoreCheckpoint(id));
        if (response instanceof MementoResponse.CheckpointRestored restored) {
            clear(player);
            // Maps the three restore outcomes to one result payload. A clean apply shows a
            // pluralised count of walked-back operations, a partial one its availability reason,
            // and the merge-offer count is always 0.
            final var result = switch (restored.result()) {
                case CheckpointRestoreResult.Applied applied -> new RestoreResultPayload(
                        applied.isClean() ? "APPLIED" : "APPLIED_PARTIAL", RestoreDirection.UNDO.name(),
                        applied.label(),
                        applied.isClean()
                                ? MementoMessages.plural("memento.note.memory_walked_back",
                                        applied.operationsAttempted())
                                : MementoMessages.availability(applied.availability().name()),
                        applied.blocksRestored(), applied.blocksSkipped(), 0);
                // The checkpoint could not be fully reached, so the plan's label is shown with the
                // availability reason and no block counts.
                case CheckpointRestoreResult.Unavailable halt -> new RestoreResultPayload(
                        "BLOCKED", "", halt.plan().label(),
                        MementoMessages.availability(halt.availability().name()), 0, 0, 0);
                // A refused restore has no plan, so label and direction stay empty.
                case CheckpointRestoreResult.Refused denied -> new RestoreResultPayload(
                        "BLOCKED", "", "", MementoMessages.memoryRefused(denied.reason()), 0, 0, 0);
            };
            ServerPlayNetworking.send(player, result);
            // The history is resent after any of the three outcomes, including a refusal.
            history(player);
        } else {
            refuse(player, response);
        }
    }

    /**
     * Always asks for a FULL preview, but only counts reach the client, not a block snapshot, and
     * any preview already shown is left as it is.
     */
    private static void previewCheckpoint(ServerPlayer player, UUID id) {
        final MementoResponse response = MementoServer.handle(player,
                new MementoRequest.PreviewCheckpoint(id, PreviewMode.FULL));
        if (response instanceof MementoResponse.CheckpointPreviewed previewed) {
            final var preview = previewed.preview();
            ServerPlayNetworking.send(player, new CheckpointPreviewPayload(
                    preview.checkpointId(), preview.label(), preview.availability().name(),
                    preview.operationCount(), preview.blocksToWrite(), preview.blocksLeftAlone()));
            // Logs the preview's operation and block counts together with its availability.
            MementoLog.operation("{} looked at what restoring {} would do: {} operation(s), {} block(s) ({})",
                    player.getUUID(), preview.label(), preview.operationCount(),
                    preview.blocksToWrite(), preview.availability());
        } else {
            refuse(player, response);
        }
    }

    /** Create, rename, protect or delete a checkpoint, tell the panel what changed and resend the history. */
    private static void changeMark(ServerPlayer player, MementoRequest request) {
        // Shared by create, rename, protect and delete; the request itself decides which note
        // describe shows.
        final MementoResponse response = MementoServer.handle(player, request);
        if (response instanceof MementoResponse.CheckpointChanged changed) {
            // Ok sends a NOTE naming the checkpoint, and Refused sends NOTE_BLOCKED with the
            // refusal reason and no label.
            switch (changed.result()) {
                case CheckpointResult.Ok ok -> ServerPlayNetworking.send(player,
                        new RestoreResultPayload("NOTE", "", ok.checkpoint().label(),
                                describe(request, ok.checkpoint()), 0, 0, 0));
                case CheckpointResult.Refused denied -> ServerPlayNetworking.send(player,
                        new RestoreResultPayload("NOTE_BLOCKED", "", "",
                                MementoMessages.memoryRefused(denied.reason()), 0, 0, 0));
            }
            // Sent for both Ok and Refused so the panel's checkpoint list matches the server.
            history(player);
        } else {
            refuse(player, response);
        }
    }

    /** The note shown for a changed checkpoint. */
    private static Component describe(MementoRequest request, Checkpoint checkpoint) {
        // The translation key is chosen by the request's kind, and the label is its argument. Any
        // other request kind shows just the label.
        final String label = checkpoint.label();
        return switch (request) {
            case MementoRequest.CreateCheckpoint ignored ->
                    Component.translatable("memento.note.memory_saved", label);
            case MementoRequest.RenameCheckpoint ignored ->
                    Component.translatable("memento.note.memory_renamed", label);
            // The protect flag picks between the protected and unprotected notes.
            case MementoRequest.ProtectCheckpoint state ->
                    Component.translatable(state.protectedFlag()
                            ? "memento.note.memory_protected" : "memento.note.memory_unprotected", label);
            case MementoRequest.DeleteCheckpoint ignored ->
                    Component.translatable("memento.note.memory_deleted", label);
            default -> Component.literal(label);
        };
    }

    /**
     * Also reached through serve, so keybind previews follow the same path as panel previews.
     */
    private static void preview(ServerPlayer player, MementoRequest request) {
        final MementoResponse response = MementoServer.handle(player, request);
        switch (response) {
            case MementoResponse.Previewed previewed -> {
                // The whole snapshot is sent for the client to draw. Its direction and size are
                // only logged.
                ServerPlayNetworking.send(player, new PreviewSnapshotPayload(previewed.snapshot()));
                MementoLog.operation("sent a {} preview of {} block(s) to {}",
                        previewed.snapshot().direction(), previewed.snapshot().size(), player.getUUID());
            }
            default -> {
                // Drop any shown preview before reporting the refusal.
                clear(player);
                refuse(player, response);
            }
        }
    }

    /** Send the requester's operations together with their checkpoints. */
    private static void history(ServerPlayer player) {
        // The operation list and the checkpoint list come from two separate requests, so a refused
        // checkpoint listing still yields a history with no marks.
        final MementoResponse response = MementoServer.handle(player, new MementoRequest.ListOperations());
        if (response instanceof MementoResponse.Operations listed) {
            // nextRedo stays null when no instance is active or nothing is redoable, so no entry
            // is then flagged as the next redo.
            final UUID nextRedo = MementoServer.active()
                    .flatMap(memento -> memento.core().history().latestRedoableOf(player.getUUID()))
                    .map(Operation::id).orElse(null);
            // Falls back to Integer.MAX_VALUE when no instance is active.
            final int restoreLimit = MementoServer.active()
                    .map(memento -> memento.core().config().restore().maxRestoreSize())
                    .orElse(Integer.MAX_VALUE);
            final var entries = new ArrayList<HistoryPayload.Entry>(listed.operations().size());
            for (final Operation operation : listed.operations()) {
                // Each entry's status is derived from the operation, whether it is the next redo,
                // and the restore size limit. Its skipped count is summed from the state
                // breakdown.
                entries.add(new HistoryPayload.Entry(
                        operation.id(), operation.sequence(), operation.label(), operation.type().name(),
                        HistoryStatus.of(operation, operation.id().equals(nextRedo), restoreLimit).name(),
                        operation.size(), HistoryStatus.countSkipped(operation.stateBreakdown()),
                        operation.endedAt(), operation.dimension().id()));
            }
            ServerPlayNetworking.send(player, new HistoryPayload(player.getUUID(), entries,
                    marksOf(player)));
        } else {
            refuse(player, response);
        }
    }

    /** The requester's checkpoints, each with its current availability; empty when the listing is refused. */
    private static List<HistoryPayload.Mark> marksOf(ServerPlayer player) {
        // marksOf runs its own request, so it can be refused while the operation listing
        // succeeded.
        final MementoResponse response = MementoServer.handle(player, new MementoRequest.ListCheckpoints());
        if (response instanceof MementoResponse.Checkpoints listed) {
            final var marks = new ArrayList<HistoryPayload.Mark>(listed.checkpoints().size());
            // With no active instance, availability cannot be read and the list stays empty even
            // though the listing succeeded.
            MementoServer.active().ifPresent(memento -> {
                for (final var mark : listed.checkpoints()) {
                    marks.add(new HistoryPayload.Mark(mark.id(), mark.label(), mark.isProtected(),
                            memento.core().checkpoints().availabilityOf(mark).name(), mark.createdAt()));
                }
            });
            return marks;
        }
        return List.of();
    }

    /** One operation together with the actions the server allows on it. */
    private static void details(ServerPlayer player, UUID operationId) {
        // Used both on request and after targeted restores, renames and createAt, so the panel
        // always gets a fresh view from the server.
        final MementoResponse response =
                MementoServer.handle(player, new MementoRequest.OperationDetails(operationId));
        if (response instanceof MementoResponse.OperationDetailed detailed) {
            final Operation operation = detailed.operation();
            final var breakdown = operation.stateBreakdown();
            final var bounds = operation.boundingBox();
            // One button per action the server reported, carrying its allowed flag and a reason
            // built from the refusal and its subject.
            final var buttons = new ArrayList<OperationDetailsPayload.Action>(detailed.actions().size());
            for (final var availability : detailed.actions()) {
                buttons.add(new OperationDetailsPayload.Action(availability.action().name(),
                        availability.allowed(),
                        MementoMessages.reason(availability.refusal(), availability.subject())));
            }
            ServerPlayNetworking.send(player, new OperationDetailsPayload(
                    operation.id(), operation.label(), operation.type().name(), operation.size(),
                    operation.endedAt(), operation.dimension().id(),
                    bounds.min().x(), bounds.min().y(), bounds.min().z(),
                    bounds.max().x(), bounds.max().y(), bounds.max().z(),
                    HistoryStatus.of(operation, isNextRedo(player, operation),
                            MementoServer.active().map(memento ->
                                    memento.core().config().restore().maxRestoreSize())
                                    .orElse(Integer.MAX_VALUE)).name(),
                    breakdown.getOrDefault(ChangeRestoreState.PRESENT, 0),
                    breakdown.getOrDefault(ChangeRestoreState.UNDONE, 0),
                    breakdown.getOrDefault(ChangeRestoreState.SKIPPED_OTHER_PLAYER, 0),
                    breakdown.getOrDefault(ChangeRestoreState.SKIPPED_LATER_SELF_CHANGE, 0),
                    breakdown.getOrDefault(ChangeRestoreState.SKIPPED_CONFLICT, 0),
                    buttons));
        } else {
            refuse(player, response);
        }
    }

    /** Rename an operation, then resend its details unless the rename was blocked. */
    private static void rename(ServerPlayer player, UUID operationId, String label) {
        // The server answers a rename in the shape of a restore result. Only a Blocked one is
        // re-wrapped as Refused, so refuse can show its first issue.
        final MementoResponse response = MementoServer.handle(player,
                new MementoRequest.RenameOperation(operationId, label));
        if (response instanceof MementoResponse.Restored restored
                && restored.result() instanceof RestoreResult.Blocked blocked) {
            refuse(player, new MementoResponse.Refused(blocked.issues()));
        } else {
            // Any other response, whatever its kind, leads to resending the details, which
            // themselves refuse if the operation cannot be read.
            details(player, operationId);
        }
    }

    /** Create a checkpoint at a chosen operation, then resend that operation's details. */
    private static void markAt(ServerPlayer player, UUID operationId, String label) {
        // The checkpoint is placed at the chosen operation instead of the present state.
        final MementoResponse response = MementoServer.handle(player,
                new MementoRequest.CreateCheckpointAt(operationId, label));
        // A refusal is shown as a NOTE_BLOCKED note plus a chat line, matching how refuse reports
        // but with the checkpoint refusal text.
        if (response instanceof MementoResponse.CheckpointChanged changed
                && changed.result() instanceof CheckpointResult.Refused denied) {
            final Component reason = MementoMessages.memoryRefused(denied.reason());
            ServerPlayNetworking.send(player, new RestoreResultPayload("NOTE_BLOCKED", "", "", reason, 0, 0, 0));
            player.sendSystemMessage(prefixed(reason));
            return;
        }
        // A denial carries no checkpoint, so it is shown as refusals are and nothing is said saved.
        if (!(response instanceof MementoResponse.CheckpointChanged changed
                && changed.result() instanceof CheckpointResult.Ok ok)) {
            refuse(player, response);
            return;
        }
        // ok is in scope here because the negated pattern above returns whenever it fails to bind.
        final String named = ok.checkpoint().label();
        ServerPlayNetworking.send(player, new RestoreResultPayload("NOTE", "", named,
                Component.translatable("memento.note.memory_saved_here", named), 0, 0, 0));
        // Details are resent only after a successful save.
        details(player, operationId);
    }

    /** Whether the operation is the one the player's next redo would take. */
    private static boolean isNextRedo(ServerPlayer player, Operation operation) {
        // False when no instance is active or the player has nothing to redo.
        return MementoServer.active()
                .flatMap(memento -> memento.core().history().latestRedoableOf(player.getUUID()))
                .map(next -> next.id().equals(operation.id()))
                .orElse(false);
    }

    /** Build and send a preview of the requester's latest operation. */
    public static void serve(ServerPlayer player, RestoreDirection direction, PreviewMode mode) {
        // Public entry for callers outside the payload path; it behaves like the PREVIEW_UNDO and
        // PREVIEW_REDO actions.
        preview(player, new MementoRequest.PreviewLatest(direction, mode));
    }

    /** Tell the player's client to remove its preview. */
    public static void clear(ServerPlayer player) {
        ServerPlayNetworking.send(player, new PreviewClearPayload());
    }

    /**
     * Builds the panel's result line for an operation restore.
     */
    private static RestoreResultPayload describe(RestoreResult result) {
        return switch (result) {
            // An apply is partial or full by its own flag and carries restored, skipped and
            // merge-offer counts; no reason text is needed.
            case RestoreResult.Applied applied -> new RestoreResultPayload(
                    applied.isPartial() ? "APPLIED_PARTIAL" : "APPLIED",
                    applied.direction().name(), applied.label(), Component.empty(),
                    applied.blocksRestored(), applied.blocksSkipped(), applied.mergeOffers().size());
            // Only the first issue's type becomes the reason, and getFirst throws
            // NoSuchElementException on an empty list. The conflict count is carried in the
            // skipped-blocks slot.
            case RestoreResult.Blocked blocked -> new RestoreResultPayload(
                    "BLOCKED", "", "",
                    MementoMessages.refused(blocked.issues().getFirst().type()),
                    0, blocked.conflicts().size(), blocked.mergeOffers().size());
            // The recovered count is carried in the restored-blocks slot.
            case RestoreResult.Failed failed -> new RestoreResultPayload(
                    "FAILED", "", "", Component.translatable("memento.failed.write_rejected"),
                    failed.recovered(), 0, 0);
        };
    }

    /**
     * The player sees a translated reason while the log gets the raw detail; a response of any
     * other kind falls back to its toString for both.
     */
    private static void refuse(ServerPlayer player, MementoResponse response) {
        final Component reason = switch (response) {
            case MementoResponse.Denied denied -> MementoMessages.denied(denied.reason());
            case MementoResponse.Refused refused -> MementoMessages.refused(refused.issues().getFirst().type());
            default -> Component.literal(response.toString());
        };
        MementoLog.operation("{} was refused: {}", player.getUUID(),
                switch (response) {
                    case MementoResponse.Denied denied -> denied.detail();
                    case MementoResponse.Refused refused -> refused.issues().getFirst().detail();
                    default -> response.toString();
                });
        // The refusal reaches both the panel, as a BLOCKED result, and chat.
        ServerPlayNetworking.send(player, new RestoreResultPayload("BLOCKED", "", "", reason, 0, 0, 0));
        player.sendSystemMessage(prefixed(reason));
    }

    /**
     * Marks chat lines as coming from this mod; the prefix is a literal, not translated.
     */
    private static Component prefixed(Component message) {
        return Component.literal("[MEMENTO] ").append(message);
    }
}
