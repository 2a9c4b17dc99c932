/*
 * Checks each incoming request and then runs it against the core, turning the core's result into a
 * response. handle calls gate, which checks in turn the server switch, the USE node, the request's
 * own node and, for world-writing requests, the game mode. Any failed check returns a Denied
 * response. If every check passes, dispatch routes the request by its type to one core call.
 * capabilities uses the same switch, permission source, game-mode check and core config to say,
 * for each possible action on one operation, whether it is allowed or why not. The constructor
 * gives the core its permission before any request can run.
 */
package io.github.jallatec.memento.server;

import io.github.jallatec.memento.MementoCore;
import io.github.jallatec.memento.api.GameMode;
import io.github.jallatec.memento.checkpoint.CheckpointPreviewResult;
import io.github.jallatec.memento.config.ServerConfig;
import io.github.jallatec.memento.history.Operation;
import io.github.jallatec.memento.preview.PreviewResult;
import io.github.jallatec.memento.restore.RestoreDirection;
import io.github.jallatec.memento.restore.RestorePermission;
import io.github.jallatec.memento.restore.RestoreRequest;
import io.github.jallatec.memento.restore.SafetyIssue;
import io.github.jallatec.memento.restore.SafetyIssueType;
import io.github.jallatec.memento.restore.WorldMutator;
import io.github.jallatec.memento.restore.WorldStateReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Guards every operation request in a fixed order — master switch, then
 * {@link MementoPermission#USE use}, then the specific node, then the game mode for
 * requests that write to the world — before handing it to the core.
 *
 * <p>World access is passed to the particular request rather than held here:
 * previews and listings do not touch the world.
 */
public final class MementoService {

    /**
     * Every history, restore, preview and checkpoint action is handed to this core; the service
     * only checks requests and wraps the results.
     */
    private final MementoCore core;
    private final ServerConfig serverConfig;
    private final PermissionSource permissions;
    /**
     * Decides whose history a caller may list or inspect; used by listOperations and details.
     */
    private final HistoryVisibility visibility;

    public MementoService(MementoCore core,
                          ServerConfig serverConfig,
                          PermissionSource permissions) {
        // Defaults the world-level permission to RestorePermission.ALLOW_ALL, so only the
        // permission source limits restores.
        this(core, serverConfig, permissions, RestorePermission.ALLOW_ALL);
    }

    public MementoService(MementoCore core,
                          ServerConfig serverConfig,
                          PermissionSource permissions,
                          RestorePermission worldPermission) {
        this.core = Objects.requireNonNull(core, "core");
        this.serverConfig = Objects.requireNonNull(serverConfig, "serverConfig");
        this.permissions = Objects.requireNonNull(permissions, "permissions");
        // Built on the same permission source as the gate, so the viewing rules and the gate get
        // the same answers for a player.
        this.visibility = new HistoryVisibility(this.permissions);
        // Sets the core's permission while the service is being built, so the core already has it
        // when the first request is handled.
        core.permission(new AdminAwarePermission(permissions, worldPermission));
    }

    public ServerConfig serverConfig() {
        return serverConfig;
    }

    /**
     * Only request and context are null-checked; reader and mutator go unchecked to the branches
     * that preview or restore, and listings, details and checkpoint bookkeeping ignore them.
     */
    public MementoResponse handle(MementoRequest request,
                                  RequestContext context,
                                  WorldStateReader reader,
                                  WorldMutator mutator) {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(context, "context");
        // A null from gate means every check passed; any other value is the denial to return as
        // is.
        MementoResponse denial = gate(request, context);
        if (denial != null) {
            return denial;
        }
        return dispatch(request, context, reader, mutator);
    }

    /**
     * The order decides which denial a caller sees: on a disabled server even a player with no
     * nodes gets DISABLED. A player missing both USE and the undo node is told about USE only.
     */
    private MementoResponse gate(MementoRequest request, RequestContext context) {
        if (!serverConfig.enabled()) {
            return new MementoResponse.Denied(DenialReason.DISABLED, "MEMENTO is switched off on this server");
        }
        if (!permissions.allows(context.player(), MementoPermission.USE)) {
            return noPermission(MementoPermission.USE);
        }
        if (!permissions.allows(context.player(), request.permission())) {
            return noPermission(request.permission());
        }
        // Only requests that write to the world reach the game-mode check; previews, listings and
        // checkpoint bookkeeping pass in any mode.
        if (request.mutatesTheWorld()) {
            return gameModeGate(context);
        }
        return null;
    }

    /**
     * Returns null when the mode is allowed, which lets answerFor use it as a yes or no test.
     * SPECTATOR and UNKNOWN are refused whatever the config says.
     */
    private MementoResponse gameModeGate(RequestContext context) {
        GameMode mode = context.gameMode();
        boolean allowed = switch (mode) {
            case SURVIVAL, ADVENTURE -> serverConfig.survivalAllowed();
            case CREATIVE -> serverConfig.creativeAllowed();
            case SPECTATOR, UNKNOWN -> false;
        };
        if (allowed) {
            return null;
        }
        return new MementoResponse.Denied(DenialReason.GAME_MODE_NOT_ALLOWED,
                "restoring is not allowed in " + mode + " on this server");
    }

    private MementoResponse dispatch(MementoRequest request,
                                     RequestContext context,
                                     WorldStateReader reader,
                                     WorldMutator mutator) {
        // The switch has no default, so every MementoRequest variant needs its own case here, or
        // this will not compile.
        return switch (request) {
            // The latest variants leave the core to pick the target from the player and dimension;
            // the operation variants name it by id and carry revertLaterOwnChanges.
            case MementoRequest.UndoLatest undo -> new MementoResponse.Restored(core.undoLatest(
                    context.player(), context.dimension(), reader, mutator));

            case MementoRequest.UndoOperation undo -> new MementoResponse.Restored(core.undo(requestFor(context,
                    undo.operationId(), undo.revertLaterOwnChanges()), reader, mutator));

            case MementoRequest.RedoLatest redo -> new MementoResponse.Restored(core.redoLatest(
                    context.player(), context.dimension(), reader, mutator));

            case MementoRequest.RedoOperation redo -> new MementoResponse.Restored(core.redo(requestFor(context,
                    redo.operationId(), redo.revertLaterOwnChanges()), reader, mutator));

            case MementoRequest.PreviewOperation preview -> preview(context, reader, preview);

            case MementoRequest.PreviewLatest preview -> previewLatest(context, reader, preview);

            case MementoRequest.ListOperations list -> listOperations(context, list);

            case MementoRequest.OperationDetails details -> details(context, details.operationId());

            case MementoRequest.RenameOperation rename -> new MementoResponse.Restored(core.renameOperation(
                    context.player(), rename.operationId(), rename.label()));

            // The timestamp comes from the context, taken once at the edge, not from a clock read
            // here.
            case MementoRequest.CreateCheckpointAt mark -> new MementoResponse.CheckpointChanged(core.createCheckpointAt(
                    context.player(), context.dimension(), mark.operationId(), mark.label(), context.nowMillis()));

            case MementoRequest.ListCheckpoints list -> new MementoResponse.Checkpoints(
                    core.checkpointsOf(context.player()));

            case MementoRequest.CreateCheckpoint create -> new MementoResponse.CheckpointChanged(core.createCheckpoint(
                    context.player(), context.dimension(), create.label(), context.nowMillis()));

            case MementoRequest.RenameCheckpoint rename -> new MementoResponse.CheckpointChanged(core.renameCheckpoint(
                    context.player(), rename.checkpointId(), rename.label()));

            case MementoRequest.ProtectCheckpoint protect -> new MementoResponse.CheckpointChanged(core.protectCheckpoint(
                    context.player(), protect.checkpointId(), protect.protectedFlag()));

            case MementoRequest.DeleteCheckpoint delete -> new MementoResponse.CheckpointChanged(core.deleteCheckpoint(
                    context.player(), delete.checkpointId()));

            case MementoRequest.PreviewCheckpoint preview -> previewCheckpoint(context, reader, preview);

            case MementoRequest.RestoreCheckpoint restore -> new MementoResponse.CheckpointRestored(core.restoreCheckpoint(
                    context.player(), context.dimension(), restore.checkpointId(), reader, mutator));
        };
    }

    /**
     * A missing id is answered as NO_PERMISSION and shows only the first eight characters of the
     * UUID, so an id starting "a1b2c3d4-" is reported as "a1b2c3d4".
     */
    private MementoResponse details(RequestContext context, UUID operationId) {
        Optional<Operation> found = core.history().find(operationId);
        if (found.isEmpty()) {
            return new MementoResponse.Denied(DenialReason.NO_PERMISSION,
                    "operation " + operationId.toString().substring(0, 8) + " is no longer in the history");
        }
        Operation operation = found.get();
        // Visibility is checked against the operation's owner, which is why the lookup has to come
        // first.
        if (!visibility.mayView(context, operation.player())) {
            return new MementoResponse.Denied(DenialReason.NO_PERMISSION, visibility.explain(context));
        }
        // Adds the per-action answers, so the detail view can show what the caller could do next.
        return new MementoResponse.OperationDetailed(operation, capabilities(context, operation));
    }

    /**
     * What the operation detail layer offers on one entry: one answer per
     * {@link OperationAction}, each either allowed or refused with a reason.
     */
    public List<ActionAvailability> capabilities(RequestContext context,
                                                 Operation operation) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(operation, "operation");
        // One entry per enum constant, in declaration order, so callers can rely on the list's
        // length and order.
        List<ActionAvailability> answers = new ArrayList<>(OperationAction.values().length);
        for (OperationAction action : OperationAction.values()) {
            answers.add(answerFor(context, operation, action));
        }
        return answers;
    }

    private ActionAvailability answerFor(RequestContext context,
                                         Operation operation,
                                         OperationAction action) {
        // The checks run in a fixed order and the first one that fails gives the reason. They
        // mirror gate but give a reason code instead of a response.
        if (!serverConfig.enabled()) {
            return ActionAvailability.refused(action, ActionRefusal.SERVER_OFF);
        }
        // Preview and rename need no node beyond USE; the other actions map to their own node.
        MementoPermission needed = switch (action) {
            case UNDO -> MementoPermission.UNDO;
            case REDO -> MementoPermission.REDO;
            case CREATE_CHECKPOINT -> MementoPermission.CHECKPOINT;
            case PREVIEW, RENAME -> MementoPermission.USE;
        };
        // Through allows, ADMIN satisfies both checks. The refusal always names the action's node,
        // even when USE was the one missing.
        if (!permissions.allows(context.player(), MementoPermission.USE)
                || !permissions.allows(context.player(), needed)) {
            return ActionAvailability.refused(action, ActionRefusal.PERMISSION, needed.node());
        }
        // On someone else's operation only a preview is offered, unless the player
        // may restore others' work.
        boolean mine = operation.player().equals(context.player());
        // Preview passes this check on anyone's operation. The other actions need RESTORE_OTHERS,
        // which allows does not grant through ADMIN.
        if (!mine && action != OperationAction.PREVIEW
                && !permissions.allows(context.player(), MementoPermission.RESTORE_OTHERS)) {
            return ActionAvailability.refused(action, ActionRefusal.NOT_YOURS);
        }
        boolean writesToTheWorld = action == OperationAction.UNDO || action == OperationAction.REDO;
        // Only undo and redo are judged by game mode; the detail is the mode's name, for example
        // "SPECTATOR".
        if (writesToTheWorld && gameModeGate(context) != null) {
            return ActionAvailability.refused(action, ActionRefusal.GAME_MODE, context.gameMode().name());
        }
        // Only a size strictly above the limit is refused: with a limit of 1000, size 1000 passes
        // and 1001 is refused with detail "1001".
        if (writesToTheWorld && operation.size() > core.config().restore().maxRestoreSize()) {
            return ActionAvailability.refused(action, ActionRefusal.TOO_LARGE, String.valueOf(operation.size()));
        }
        // Renaming and checkpointing do not touch the world, so pending recovery and
        // uncertain resources only block the other actions.
        boolean substantive = action != OperationAction.RENAME && action != OperationAction.CREATE_CHECKPOINT;
        // An operation both awaiting reconciliation and resource-uncertain is reported as
        // RECOVERY_PENDING, because that check comes first.
        if (substantive && operation.awaitingReconciliation()) {
            return ActionAvailability.refused(action, ActionRefusal.RECOVERY_PENDING);
        }
        if (substantive && operation.isResourceUncertain()) {
            return ActionAvailability.refused(action, ActionRefusal.RESOURCE_UNCERTAIN);
        }
        // Only now is the history state checked; preview is offered if the operation can go in
        // either direction.
        return switch (action) {
            case UNDO -> operation.isUndoable()
                    ? ActionAvailability.allowed(action)
                    : ActionAvailability.refused(action, ActionRefusal.NOTHING_TO_UNDO);
            case REDO -> operation.isRedoable()
                    ? ActionAvailability.allowed(action)
                    : ActionAvailability.refused(action, ActionRefusal.NOTHING_TO_REDO);
            case PREVIEW -> operation.isUndoable() || operation.isRedoable()
                    ? ActionAvailability.allowed(action)
                    : ActionAvailability.refused(action, ActionRefusal.NOTHING_TO_PREVIEW);
            case RENAME, CREATE_CHECKPOINT -> ActionAvailability.allowed(action);
        };
    }

    private MementoResponse listOperations(RequestContext context,
                                           MementoRequest.ListOperations request) {
        // A null subject means the caller's own history; any other subject must pass the
        // visibility check.
        UUID subject = request.subject() == null ? context.player() : request.subject();
        if (!visibility.mayView(context, subject)) {
            return new MementoResponse.Denied(
                    DenialReason.NO_PERMISSION, visibility.explain(context));
        }
        return new MementoResponse.Operations(core.history().operationsOf(subject));
    }

    private MementoResponse previewLatest(RequestContext context,
                                          WorldStateReader reader,
                                          MementoRequest.PreviewLatest request) {
        // Any direction other than UNDO is looked up as the latest redoable operation.
        Optional<Operation> target = request.direction()
                == RestoreDirection.UNDO
                ? core.history().latestUndoableOf(context.player())
                : core.history().latestRedoableOf(context.player());
        if (target.isEmpty()) {
            // Having nothing to preview gives a Refused with a NOTHING_TO_RESTORE issue, not a
            // Denied, because it is not a permission matter.
            return new MementoResponse.Refused(List.of(SafetyIssue.general(
                    SafetyIssueType.NOTHING_TO_RESTORE,
                    request.direction() == RestoreDirection.UNDO
                            ? "there is no operation of yours left to undo"
                            : "you have not undone anything that could be redone")));
        }
        // Turned into a preview by id, so both preview requests go through the same core call and
        // mapping.
        return preview(context, reader, new MementoRequest.PreviewOperation(
                target.get().id(), request.direction(), request.mode()));
    }

    private MementoResponse preview(RequestContext context,
                                    WorldStateReader reader,
                                    MementoRequest.PreviewOperation request) {
        // Previews always build their restore request with revertLaterOwnChanges set to false.
        PreviewResult result = core.preview(
                requestFor(context, request.operationId()), request.direction(), reader, request.mode());
        return switch (result) {
            case PreviewResult.Ready ready -> new MementoResponse.Previewed(ready.snapshot());
            case PreviewResult.Unavailable unavailable -> new MementoResponse.Refused(unavailable.issues());
        };
    }

    private MementoResponse previewCheckpoint(RequestContext context,
                                              WorldStateReader reader,
                                              MementoRequest.PreviewCheckpoint request) {
        CheckpointPreviewResult result = core.previewCheckpoint(
                context.player(), context.dimension(), request.checkpointId(), reader, request.mode());
        return switch (result) {
            case CheckpointPreviewResult.Ready ready -> new MementoResponse.CheckpointPreviewed(ready.preview());
            // Any unavailable checkpoint preview is reported as NO_PERMISSION, carrying the core's
            // own detail text.
            case CheckpointPreviewResult.Unavailable unavailable -> new MementoResponse.Denied(
                    DenialReason.NO_PERMISSION, unavailable.detail());
        };
    }

    private static RestoreRequest requestFor(RequestContext context, UUID operationId) {
        return requestFor(context, operationId, false);
    }

    private static RestoreRequest requestFor(RequestContext context,
                                             UUID operationId,
                                             boolean revertLaterOwnChanges) {
        // Player and dimension always come from the context, so a restore request always acts for
        // the caller in the caller's dimension.
        return new RestoreRequest(context.player(), context.dimension(), operationId, revertLaterOwnChanges);
    }

    private static MementoResponse noPermission(MementoPermission permission) {
        // The message shows the node string, not the enum constant's name.
        return new MementoResponse.Denied(DenialReason.NO_PERMISSION, "you are missing " + permission.node());
    }
}
