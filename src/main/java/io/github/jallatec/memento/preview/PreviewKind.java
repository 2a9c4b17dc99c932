package io.github.jallatec.memento.preview;

/** How a {@linkplain PreviewBlock preview position} will be treated if the player confirms. */
public enum PreviewKind {

  /** It will be restored. */
  SAFE,

  /** It will be left untouched by the restore. */
  CONFLICT,

  /**
   * The player themselves has changed it since: it is left alone like a
   * conflict, but kept apart from {@link #CONFLICT}.
   */
  LATER_OWN_CHANGE
}
