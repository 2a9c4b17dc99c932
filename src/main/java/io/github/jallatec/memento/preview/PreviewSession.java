package io.github.jallatec.memento.preview;

import io.github.jallatec.memento.config.PreviewConfig;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Streams a {@link PreviewSnapshot} to a {@link PreviewRenderer} in bounded
 * batches.
 *
 * <p>At most {@link PreviewConfig#blocksPerBatch()} blocks are emitted per call to
 * {@link #pump()}.
 *
 * <p>The session owns no reference to the live world.
 */
public final class PreviewSession {

  private final PreviewConfig config;

  private PreviewSnapshot snapshot;
  private PreviewRenderer renderer;
  private int submitted;

  public PreviewSession() {
    this(PreviewConfig.DEFAULT);
  }

  public PreviewSession(PreviewConfig config) {
    this.config = Objects.requireNonNull(config, "config");
  }

  /** Replaces any ghost blocks currently shown with {@code snapshot}. */
  public void start(PreviewSnapshot snapshot, PreviewRenderer renderer) {
    Objects.requireNonNull(snapshot, "snapshot");
    Objects.requireNonNull(renderer, "renderer");
    // The old ghost layer must not linger under the new one.
    cancel();
    this.snapshot = snapshot;
    this.renderer = renderer;
    this.submitted = 0;
    renderer.begin(snapshot);
  }

  /**
   * Submits the next batch.
   *
   * @return how many blocks were submitted; {@code 0} once the preview is fully
   *     streamed (or when no preview is active)
   */
  public int pump() {
    if (snapshot == null || isFullySubmitted()) {
      return 0;
    }
    // The batch end is capped at the snapshot size. Example: with 250 blocks and batches of 100,
    // pump submits 0-100, 100-200 and 200-250, then returns 0.
    int end = Math.min(submitted + config.blocksPerBatch(), snapshot.size());
    List<PreviewBlock> batch = snapshot.blocks().subList(submitted, end);
    // The position advances before submit, so a renderer that throws is not handed the same slice
    // again on the next pump.
    submitted = end;
    renderer.submit(batch);
    return batch.size();
  }

  /** Submits every remaining block. */
  public int pumpAll() {
    int total = 0;
    int batch;
    while ((batch = pump()) > 0) {
      total += batch;
    }
    return total;
  }

  /** Tears the preview down. Safe to call when nothing is active, and more than once. */
  public void cancel() {
    if (renderer == null) {
      return;
    }
    // The fields are cleared before end(), so a renderer that calls back into cancel or start sees
    // no active preview and is not ended twice.
    PreviewRenderer ending = renderer;
    snapshot = null;
    renderer = null;
    submitted = 0;
    ending.end();
  }

  public boolean isActive() {
    return snapshot != null;
  }

  public boolean isFullySubmitted() {
    return snapshot != null && submitted >= snapshot.size();
  }

  public int submittedCount() {
    return submitted;
  }

  public Optional<PreviewSnapshot> snapshot() {
    return Optional.ofNullable(snapshot);
  }
}
