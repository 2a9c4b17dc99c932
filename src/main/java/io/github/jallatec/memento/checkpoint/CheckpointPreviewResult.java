package io.github.jallatec.memento.checkpoint;

import java.util.Objects;

/**
 * The outcome of previewing a checkpoint.
 *
 * <p>Either what returning to one would show, or why there is nothing to show.
 */
public sealed interface CheckpointPreviewResult
        permits CheckpointPreviewResult.Ready, CheckpointPreviewResult.Unavailable {

    /** What returning to the checkpoint would show. */
    record Ready(CheckpointPreview preview) implements CheckpointPreviewResult {
        /**
         * Ready always holds a preview; having nothing to show is expressed by Unavailable, never
         * by null.
         */
        public Ready {
            Objects.requireNonNull(preview, "preview");
        }
    }

    /** Nothing to show, and the reason why. */
    record Unavailable(CheckpointRefusal reason, String detail) implements CheckpointPreviewResult {
        /**
         * Both the reason and a readable detail are required.
         */
        public Unavailable {
            Objects.requireNonNull(reason, "reason");
            Objects.requireNonNull(detail, "detail");
        }
    }
}
