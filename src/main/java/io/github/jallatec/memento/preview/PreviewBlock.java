package io.github.jallatec.memento.preview;

import io.github.jallatec.memento.api.BlockPosition;
import io.github.jallatec.memento.api.BlockStateSnapshot;
import io.github.jallatec.memento.restore.ConflictState;

import java.util.Objects;

/**
 * One block of a {@linkplain PreviewSnapshot preview}: where it is, what it
 * would become, and whether that is safe.
 *
 * <p>{@link #recorded} is the state the plan expects to find there now. {@link
 * #preview} is the block the player is meant to see: the restore target for a
 * safe position, and for anything left alone whatever is standing there now -
 * so a ghost never shows a change that is not going to be applied.
 *
 * <p>{@link #reason} is filled in for every block, safe ones included.
 */
public record PreviewBlock(
    BlockPosition position,
    BlockStateSnapshot recorded,
    BlockStateSnapshot preview,
    PreviewKind kind,
    ConflictState conflictState,
    String reason) {

  public PreviewBlock {
    // Every component is required, and reason is never null even for safe blocks, so callers can
    // show it without a check.
    Objects.requireNonNull(position, "position");
    Objects.requireNonNull(recorded, "recorded");
    Objects.requireNonNull(preview, "preview");
    Objects.requireNonNull(kind, "kind");
    Objects.requireNonNull(conflictState, "conflictState");
    Objects.requireNonNull(reason, "reason");
  }

  /** Whether this block will actually be changed if the player confirms. */
  public boolean isSafe() {
    return kind == PreviewKind.SAFE;
  }

  /** Whether the preview shows this block disappearing (restored to air). */
  public boolean removesABlock() {
    // Only a real removal counts, not air restored over air. Example: recorded stone and preview
    // air gives true; recorded air and preview air gives false.
    return preview.isAir() && !recorded.isAir();
  }
}
