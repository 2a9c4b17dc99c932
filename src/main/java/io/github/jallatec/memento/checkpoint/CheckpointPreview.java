package io.github.jallatec.memento.checkpoint;

import io.github.jallatec.memento.preview.PreviewSnapshot;
import io.github.jallatec.memento.preview.PreviewSummary;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * What returning to one checkpoint would show: the plan, one preview per
 * operation, and a summary.
 */
public record CheckpointPreview(
        UUID checkpointId,
        String label,
        CheckpointAvailability availability,
        CheckpointRestorePlan plan,
        List<PreviewSnapshot> operations,
        PreviewSummary summary) {

    public CheckpointPreview {
        Objects.requireNonNull(checkpointId, "checkpointId");
        Objects.requireNonNull(label, "label");
        Objects.requireNonNull(availability, "availability");
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(summary, "summary");
        // The copy keeps later changes to the caller's list out of the preview. A null list or
        // null element throws here.
        operations = List.copyOf(operations);

        // The preview must describe the plan it sits beside and not another one.
        if (!plan.checkpointId().equals(checkpointId) || plan.availability() != availability) {
            throw new IllegalArgumentException(
                    "a checkpoint preview must describe the plan it was built from");
        }
    }

    // -- The plan. --

    /** How many of the changes returning here would undo. */
    public int operationCount() {
        return plan.size();
    }

    /** Blocks that would be put back. */
    public int blocksToWrite() {
        return plan.blocksToWrite();
    }

    /** Blocks that would be left exactly as they now are. */
    public int blocksLeftAlone() {
        return plan.blocksLeftAlone();
    }

    /** Changes that would not be undone. */
    public int operationsRefused() {
        return plan.operationsRefused();
    }

    /**
     * Whether what is shown is the whole way back to the moment the checkpoint
     * was made.
     */
    public boolean showsAFullReturn() {
        return availability.isFullyRestorable();
    }

    // -- The evidence behind it. --

    /** Whether any changes are shown. */
    public boolean isEmpty() {
        // Comes from the preview list, not the plan, so it can be empty while operationCount is
        // not.
        return operations.isEmpty();
    }

    /** Edits shown in total. */
    public int ghostCount() {
        // The edits of all per-operation previews added together.
        return operations.stream().mapToInt(PreviewSnapshot::size).sum();
    }
}
