/*
 * Ten record variants make up the server's answer, and since the interface is sealed a switch over
 * a response can cover every case without a default. Each record's compact constructor checks its
 * inputs: single-value records reject null, and list-carrying records take an unmodifiable copy
 * through List.copyOf. No constructor checks that a list is non-empty.
 */
package io.github.jallatec.memento.server;

import io.github.jallatec.memento.checkpoint.Checkpoint;
import io.github.jallatec.memento.checkpoint.CheckpointPreview;
import io.github.jallatec.memento.checkpoint.CheckpointRestoreResult;
import io.github.jallatec.memento.checkpoint.CheckpointResult;
import io.github.jallatec.memento.history.Operation;
import io.github.jallatec.memento.preview.PreviewSnapshot;
import io.github.jallatec.memento.restore.RestoreResult;
import io.github.jallatec.memento.restore.SafetyIssue;

import java.util.List;
import java.util.Objects;

/** The server's answer. Failures are values carrying a result or safety analysis, not exceptions. */
public sealed interface MementoResponse
        permits MementoResponse.Restored, MementoResponse.CheckpointRestored, MementoResponse.Previewed, MementoResponse.CheckpointPreviewed,
                MementoResponse.CheckpointChanged, MementoResponse.OperationDetailed, MementoResponse.Operations,
                MementoResponse.Checkpoints, MementoResponse.Denied, MementoResponse.Refused {

    /** An undo or redo. */
    record Restored(RestoreResult result) implements MementoResponse {
        /**
         * A null result throws here, so every Restored that exists carries a RestoreResult.
         */
        public Restored { Objects.requireNonNull(result, "result"); }
    }

    record CheckpointRestored(CheckpointRestoreResult result) implements MementoResponse {
        public CheckpointRestored { Objects.requireNonNull(result, "result"); }
    }

    record Previewed(PreviewSnapshot snapshot) implements MementoResponse {
        public Previewed { Objects.requireNonNull(snapshot, "snapshot"); }
    }

    record CheckpointPreviewed(CheckpointPreview preview) implements MementoResponse {
        public CheckpointPreviewed { Objects.requireNonNull(preview, "preview"); }
    }

    record CheckpointChanged(CheckpointResult result) implements MementoResponse {
        public CheckpointChanged { Objects.requireNonNull(result, "result"); }
    }

    /** One operation, with which of this viewer's actions are currently available. */
    record OperationDetailed(Operation operation,
                              List<ActionAvailability> actions) implements MementoResponse {
        public OperationDetailed {
            Objects.requireNonNull(operation, "operation");
            // List.copyOf throws on a null list or a null element, and it detaches the response
            // from the caller's list, so later edits to that list do not change the actions
            // reported. The operation is checked explicitly, while the list's null check comes
            // from the copy.
            actions = List.copyOf(actions);
        }
    }

    record Operations(List<Operation> operations) implements MementoResponse {
        /**
         * An empty list is accepted and gives an empty, unmodifiable Operations.
         */
        public Operations { operations = List.copyOf(operations); }
    }

    record Checkpoints(List<Checkpoint> checkpoints) implements MementoResponse {
        public Checkpoints { checkpoints = List.copyOf(checkpoints); }
    }

    /** The request was turned away; {@link DenialReason} for machines, the detail for humans. */
    record Denied(DenialReason reason, String detail) implements MementoResponse {
        /**
         * Both parts are required so a client can branch on the reason while a log still gets a
         * sentence; an empty detail string passes.
         */
        public Denied {
            Objects.requireNonNull(reason, "reason");
            Objects.requireNonNull(detail, "detail");
        }
    }

    record Refused(List<SafetyIssue> issues) implements MementoResponse {
        /**
         * The copy makes the issue list immutable, and an empty list is not rejected.
         */
        public Refused { issues = List.copyOf(issues); }
    }
}
