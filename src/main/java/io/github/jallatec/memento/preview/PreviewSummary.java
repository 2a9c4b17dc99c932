package io.github.jallatec.memento.preview;

/**
 * The text shown next to the ghost layer, plus enough accounting that a capped
 * preview never pretends to be complete.
 *
 * <p>{@code laterOwnChanges} is a part of {@code conflicts}, and
 * {@code shown + omitted == total}.
 */
public record PreviewSummary(int safe, int conflicts, int laterOwnChanges, int shown, int total, int omitted) {

  /** For the common case of no player-own changes. */
  public PreviewSummary(int safe, int conflicts, int shown, int total, int omitted) {
    // With no own changes laterOwnChanges is zero, which keeps it within conflicts.
    this(safe, conflicts, 0, shown, total, omitted);
  }

  /** Whether any skipped position was changed later by the requester. */
  public boolean hasChoices() {
    return laterOwnChanges > 0;
  }

  /** Whether the preview is showing fewer blocks than the plan touches. */
  public boolean isTruncated() {
    return omitted > 0;
  }

  /** Whether any position will be skipped. */
  public boolean hasConflicts() {
    return conflicts > 0;
  }

  @Override
  public String toString() {
    String headline = safe + " block(s) would change, " + conflicts + " left alone";
    if (laterOwnChanges > 0) {
      headline += " (" + laterOwnChanges + " of them changed later by you)";
    }
    // The "showing" tail appears only when something was cut, so a full preview reads as complete.
    // Example: 300 shown of 1000 adds "(showing 300 of 1000)".
    return omitted == 0 ? headline : headline + " (showing " + shown + " of " + total + ")";
  }
}
