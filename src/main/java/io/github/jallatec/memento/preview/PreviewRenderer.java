package io.github.jallatec.memento.preview;

import java.util.List;

/**
 * Renders a preview as ghost blocks, <em>without</em> touching the world.
 *
 * <p>The server hands over data ({@link #begin}, then {@link #submit} in
 * batches), and the renderer draws it.
 */
public interface PreviewRenderer {

  /** Starts a new preview. */
  void begin(PreviewSnapshot snapshot);

  /** Draws another slice. Called from {@link PreviewSession#pump()}. */
  void submit(List<PreviewBlock> blocks);

  /** Ends the preview. */
  void end();
}
