package io.github.jallatec.memento.server;

import io.github.jallatec.memento.preview.PreviewMode;
import io.github.jallatec.memento.restore.RestoreDirection;

import java.util.Objects;
import java.util.UUID;

/** An action requested by a player, after the mod loader has received and decoded a packet.
 *
 *  <p>The set is closed and transport-free so authorisation and behaviour stay testable without a
 *  game server.</p>
 */
public sealed interface MementoRequest
        permits MementoRequest.UndoLatest, MementoRequest.UndoOperation, MementoRequest.RedoLatest,
        MementoRequest.RedoOperation, MementoRequest.PreviewOperation, MementoRequest.PreviewLatest, MementoRequest.OperationDetails,
                MementoRequest.RenameOperation, MementoRequest.CreateCheckpointAt, MementoRequest.ListOperations, MementoRequest.ListCheckpoints,
                MementoRequest.CreateCheckpoint, MementoRequest.RenameCheckpoint,
                MementoRequest.ProtectCheckpoint, MementoRequest.DeleteCheckpoint, MementoRequest.PreviewCheckpoint, MementoRequest.RestoreCheckpoint {

    /** The capability needed to attempt the request. */
    MementoPermission permission();

    /** Whether carrying out the request changes blocks in the world. */
    default boolean mutatesTheWorld() {
        // Only the undo, redo and checkpoint-restore records override this to true. A new request
        // that changes blocks must override it as well, or it will be treated as read-only.
        return false;
    }

    /** Undo the current subject's newest visible operation. */
    record UndoLatest() implements MementoRequest {
        /**
         * Undo needs UNDO, not USE, even when it targets one's own work.
         */
        @Override public MementoPermission permission() { return MementoPermission.UNDO; }
        @Override public boolean mutatesTheWorld() { return true; }
    }

    /** Undo `operationId`.
     *
     *  @param revertLaterOwnChanges whether the requester's own later changes are reverted as well
     */
    record UndoOperation(UUID operationId, boolean revertLaterOwnChanges) implements MementoRequest {
        /**
         * Only the id is checked; the flag is a primitive and cannot be null.
         */
        public UndoOperation { Objects.requireNonNull(operationId, "operationId"); }

        /**
         * Defaults to false, so the requester's later changes are left in place unless asked for.
         */
        public UndoOperation(UUID operationId) { this(operationId, false); }

        @Override public MementoPermission permission() { return MementoPermission.UNDO; }
        @Override public boolean mutatesTheWorld() { return true; }
    }

    /** Redo the current subject's newest undone operation. */
    record RedoLatest() implements MementoRequest {
        @Override public MementoPermission permission() { return MementoPermission.REDO; }
        @Override public boolean mutatesTheWorld() { return true; }
    }

    /** Redo `operationId`.
     *
     *  @param revertLaterOwnChanges whether the requester's own later changes are reverted as well
     */
    record RedoOperation(UUID operationId, boolean revertLaterOwnChanges) implements MementoRequest {
        public RedoOperation { Objects.requireNonNull(operationId, "operationId"); }

        /**
         * Same default as UndoOperation: later own changes stay unless explicitly requested.
         */
        public RedoOperation(UUID operationId) { this(operationId, false); }

        @Override public MementoPermission permission() { return MementoPermission.REDO; }
        @Override public boolean mutatesTheWorld() { return true; }
    }

    /** Preview an operation in the given direction without changing the world. */
    record PreviewOperation(UUID operationId, RestoreDirection direction, PreviewMode mode) implements MementoRequest {
        /**
         * All three parts are required. No default direction or mode is filled in.
         */
        public PreviewOperation {
            Objects.requireNonNull(operationId, "operationId");
            Objects.requireNonNull(direction, "direction");
            Objects.requireNonNull(mode, "mode");
        }

        /**
         * A preview needs only USE, so a player without UNDO or REDO can still see what either
         * would do.
         */
        @Override public MementoPermission permission() { return MementoPermission.USE; }
    }

    /** Preview the current subject's newest visible operation. */
    record PreviewLatest(RestoreDirection direction, PreviewMode mode) implements MementoRequest {
        public PreviewLatest {
            Objects.requireNonNull(direction, "direction");
            Objects.requireNonNull(mode, "mode");
        }

        @Override public MementoPermission permission() { return MementoPermission.USE; }
    }

    /**
     * Read-only; the response lists which actions this viewer may take on the operation.
     */
    record OperationDetails(UUID operationId) implements MementoRequest {
        public OperationDetails { Objects.requireNonNull(operationId, "operationId"); }

        @Override public MementoPermission permission() { return MementoPermission.USE; }
    }

    /** Give an operation a label. */
    record RenameOperation(UUID operationId, String label) implements MementoRequest {
        public RenameOperation {
            Objects.requireNonNull(operationId, "operationId");
            Objects.requireNonNull(label, "label");
        }

        /**
         * Labelling an operation needs only USE, whereas CreateCheckpointAt needs CHECKPOINT.
         */
        @Override public MementoPermission permission() { return MementoPermission.USE; }
    }

    /** Create a checkpoint at an operation. */
    record CreateCheckpointAt(UUID operationId, String label) implements MementoRequest {
        public CreateCheckpointAt {
            Objects.requireNonNull(operationId, "operationId");
            Objects.requireNonNull(label, "label");
        }

        @Override public MementoPermission permission() { return MementoPermission.CHECKPOINT; }
    }

    /** List the operations visible to the requester.
     *
     *  @param subject The player to list, or `null` for the requester's own.
     */
    record ListOperations(UUID subject) implements MementoRequest {
        /**
         * The no-argument form means "my own history". The canonical constructor accepts null as
         * well, so subject is the one id here that may be absent.
         */
        public ListOperations() { this(null); }

        @Override public MementoPermission permission() { return MementoPermission.USE; }
    }

    /**
     * Listing checkpoints needs CHECKPOINT, unlike ListOperations, which needs USE.
     */
    record ListCheckpoints() implements MementoRequest {
        @Override public MementoPermission permission() { return MementoPermission.CHECKPOINT; }
    }

    /** Create a checkpoint with the given label. */
    record CreateCheckpoint(String label) implements MementoRequest {
        public CreateCheckpoint { Objects.requireNonNull(label, "label"); }

        @Override public MementoPermission permission() { return MementoPermission.CHECKPOINT; }
    }

    /** Rename a checkpoint. */
    record RenameCheckpoint(UUID checkpointId, String label) implements MementoRequest {
        public RenameCheckpoint {
            Objects.requireNonNull(checkpointId, "checkpointId");
            Objects.requireNonNull(label, "label");
        }

        @Override public MementoPermission permission() { return MementoPermission.CHECKPOINT; }
    }

    /**
     * The same request both sets and clears protection, depending on the flag.
     */
    record ProtectCheckpoint(UUID checkpointId, boolean protectedFlag) implements MementoRequest {
        public ProtectCheckpoint { Objects.requireNonNull(checkpointId, "checkpointId"); }

        @Override public MementoPermission permission() { return MementoPermission.CHECKPOINT; }
    }

    /**
     * Deleting a checkpoint does not count as mutating the world; only RestoreCheckpoint does
     * among the checkpoint requests.
     */
    record DeleteCheckpoint(UUID checkpointId) implements MementoRequest {
        public DeleteCheckpoint { Objects.requireNonNull(checkpointId, "checkpointId"); }

        @Override public MementoPermission permission() { return MementoPermission.CHECKPOINT; }
    }

    /** Measure what a checkpoint restore would do, without doing it.
     *
     *  <p>Unlike an operation preview, this carries no {@link RestoreDirection}.</p>
     */
    record PreviewCheckpoint(UUID checkpointId, PreviewMode mode)
            implements MementoRequest {
        /**
         * Both parts are required. Unlike an operation preview, this needs CHECKPOINT rather than
         * USE.
         */
        public PreviewCheckpoint {
            Objects.requireNonNull(checkpointId, "checkpointId");
            Objects.requireNonNull(mode, "mode");
        }

        @Override public MementoPermission permission() { return MementoPermission.CHECKPOINT; }
    }

    record RestoreCheckpoint(UUID checkpointId) implements MementoRequest {
        public RestoreCheckpoint { Objects.requireNonNull(checkpointId, "checkpointId"); }

        @Override public MementoPermission permission() { return MementoPermission.CHECKPOINT; }
        /**
         * The only checkpoint request that changes blocks.
         */
        @Override public boolean mutatesTheWorld() { return true; }
    }
}
