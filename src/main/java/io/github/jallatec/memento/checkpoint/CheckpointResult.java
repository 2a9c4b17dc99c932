/*
 * The outcome of making a checkpoint is either the new checkpoint or a refusal reason with detail
 * text. Both records reject null fields, so whichever one a caller gets carries all of its values.
 */
package io.github.jallatec.memento.checkpoint;

import java.util.Objects;

/// the outcome of trying to make a checkpoint
public sealed interface CheckpointResult {

    record Ok(Checkpoint checkpoint) implements CheckpointResult {
        public Ok {
            Objects.requireNonNull(checkpoint, "checkpoint");
        }
    }

    record Refused(CheckpointRefusal reason, String detail) implements CheckpointResult {
        public Refused {
            Objects.requireNonNull(reason, "reason");
            Objects.requireNonNull(detail, "detail");
        }
    }
}
