package io.github.jallatec.memento.preview;

import io.github.jallatec.memento.api.BoundingBox;
import io.github.jallatec.memento.api.DimensionRef;
import io.github.jallatec.memento.restore.RestoreDirection;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * An immutable preview: the positions to show, and the summary shown next to
 * the ghost layer.
 *
 * <p><b>Previews never read world state.</b> The snapshot is built from a
 * {@link io.github.jallatec.memento.restore.RestorePlan}, which already holds
 * every position's expected current state and its safety classification.
 */
public record PreviewSnapshot(
    UUID operationId,
    RestoreDirection direction,
    DimensionRef dimension,
    PreviewMode mode,
    String label,
    List<PreviewBlock> blocks,
    PreviewSummary summary) {

  public PreviewSnapshot {
    Objects.requireNonNull(operationId, "operationId");
    Objects.requireNonNull(direction, "direction");
    Objects.requireNonNull(dimension, "dimension");
    Objects.requireNonNull(mode, "mode");
    Objects.requireNonNull(label, "label");
    Objects.requireNonNull(summary, "summary");
    // The copy keeps the snapshot immutable, and List.copyOf throws on a null list or a null
    // block, which stands in for a requireNonNull.
    blocks = List.copyOf(blocks);
  }

  /** How many blocks are shown. */
  public int size() {
    return blocks.size();
  }

  public boolean isEmpty() {
    return blocks.isEmpty();
  }

  /** The area enclosing these blocks, or empty when there are none. */
  public Optional<BoundingBox> bounds() {
    // This check comes first so that enclosing is never handed an empty list of positions.
    if (blocks.isEmpty()) {
      return Optional.empty();
    }
    return Optional.of(BoundingBox.enclosing(blocks.stream().map(PreviewBlock::position).toList()));
  }
}
