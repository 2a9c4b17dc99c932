package io.github.jallatec.memento.checkpoint;

import io.github.jallatec.memento.restore.RestoreResult;

import java.util.Objects;
import java.util.UUID;

/// one operation's share of a checkpoint restore
///
/// Kept apart rather than summed away so callers can tell which operations went back
/// and which did not.
public record OperationOutcome(UUID operationId, String label, RestoreResult result) {
    public OperationOutcome {
        Objects.requireNonNull(operationId, "operationId");
        Objects.requireNonNull(label, "label");
        Objects.requireNonNull(result, "result");
    }

    /// this operation went back in full
    public boolean isComplete() {
        // Exactly one of isComplete, isPartial and failed holds for any result. The first two
        // split Applied, and failed covers everything else.
        return result instanceof RestoreResult.Applied applied && !applied.isPartial();
    }

    /// something of this operation went back and something did not
    public boolean isPartial() {
        return result instanceof RestoreResult.Applied applied && applied.isPartial();
    }

    /// the restore of this operation was not applied
    public boolean failed() {
        // This covers every non-Applied result, refusals included, not only a failed write.
        return !(result instanceof RestoreResult.Applied);
    }
}
