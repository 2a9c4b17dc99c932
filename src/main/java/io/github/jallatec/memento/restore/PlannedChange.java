package io.github.jallatec.memento.restore;

import io.github.jallatec.memento.api.BlockPosition;
import io.github.jallatec.memento.api.BlockStateSnapshot;
import io.github.jallatec.memento.history.ResourceDelta;

import java.util.Objects;

/**
 * One position's slice of a {@link RestorePlan}.
 *
 * <p>Carries the position, the <em>expected current</em> state, and the
 * <em>target</em> state, with the conflict state and the decision made for it.
 * Only {@link ConflictState#SAFE} and {@link ConflictState#MODIFIED_SELF}
 * positions may be applied.
 */
public record PlannedChange(
    BlockPosition position,
    BlockStateSnapshot expectedCurrent,
    BlockStateSnapshot target,
    ConflictState state,
    Resolution resolution,
    ResourceDelta resourceDelta,
    String reason) {

  public PlannedChange {
    Objects.requireNonNull(position, "position");
    Objects.requireNonNull(expectedCurrent, "expectedCurrent");
    Objects.requireNonNull(target, "target");
    Objects.requireNonNull(state, "state");
    Objects.requireNonNull(resolution, "resolution");
    Objects.requireNonNull(resourceDelta, "resourceDelta");
    Objects.requireNonNull(reason, "reason");
    // This is the hard rule of a plan: only SAFE and MODIFIED_SELF positions may be applied. Any
    // other state paired with APPLY throws here, so no plan can hold a write to a conflicting
    // position.
    if (resolution == Resolution.APPLY
        && state != ConflictState.SAFE
        && state != ConflictState.MODIFIED_SELF) {
      throw new IllegalArgumentException(
          "refusing to apply a " + state + " position at " + position);
    }
  }

  /** A position whose world state still matches its recording. */
  public static PlannedChange safe(
      BlockPosition position,
      BlockStateSnapshot expectedCurrent,
      BlockStateSnapshot target,
      ResourceDelta delta) {
    return new PlannedChange(
        position,
        expectedCurrent,
        target,
        ConflictState.SAFE,
        Resolution.APPLY,
        delta,
        "the world still holds what was recorded");
  }

  /** A position the requester changed after this operation, applied as a merge. */
  public static PlannedChange merged(
      BlockPosition position,
      BlockStateSnapshot expectedCurrent,
      BlockStateSnapshot target,
      ResourceDelta delta,
      String reason) {
    // This applies over the requester's own later change, and the constructor accepts it because
    // MODIFIED_SELF may be applied.
    return new PlannedChange(
        position,
        expectedCurrent,
        target,
        ConflictState.MODIFIED_SELF,
        Resolution.APPLY,
        delta,
        reason);
  }

  /** A position the restore will leave untouched. */
  public static PlannedChange skipped(
      BlockPosition position,
      BlockStateSnapshot expectedCurrent,
      BlockStateSnapshot target,
      ConflictState state,
      String reason) {
    // A skipped position never moves items, whatever the recording held, because its delta is
    // always ResourceDelta.NONE.
    return new PlannedChange(position, expectedCurrent, target, state, Resolution.SKIP, ResourceDelta.NONE, reason);
  }

  /** Whether this position will be physically written. */
  public boolean willBeApplied() {
    return resolution == Resolution.APPLY;
  }

  /** Whether this entry is a merge: the requester's own later change, applied. */
  public boolean isMerge() {
    // A MODIFIED_SELF entry is either a merge (applied) or a merge offer (skipped), never both; a
    // SAFE entry is neither.
    return resolution == Resolution.APPLY && state == ConflictState.MODIFIED_SELF;
  }

  /**
   * Whether this entry is a <em>merge offer</em>: the requester changed the
   * position after this operation, and the entry is skipped like a conflict.
   */
  public boolean isMergeOffer() {
    return resolution == Resolution.SKIP && state == ConflictState.MODIFIED_SELF;
  }

  @Override
  public String toString() {
    return state + "/" + resolution + " at " + position + ": " + reason;
  }
}
