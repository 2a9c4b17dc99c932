package io.github.jallatec.memento.restore;

/**
 * Which way a restore replays a recording. Both directions run through
 * {@link RestoreExecutor}.
 */
public enum RestoreDirection {

  /** Put the world back to what it was before the operation. */
  UNDO,

  /** Re-apply what the world looked like after the operation. */
  REDO
}
