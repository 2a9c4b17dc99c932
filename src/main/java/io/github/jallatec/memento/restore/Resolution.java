package io.github.jallatec.memento.restore;

/** What the restore will do at a position. */
public enum Resolution {

  /** The restore writes the target state. */
  APPLY,

  /** The position is left untouched. */
  SKIP
}
