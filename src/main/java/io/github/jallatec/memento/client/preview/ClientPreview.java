package io.github.jallatec.memento.client.preview;

import io.github.jallatec.memento.preview.PreviewBlock;
import io.github.jallatec.memento.preview.PreviewRenderer;
import io.github.jallatec.memento.preview.PreviewSession;
import io.github.jallatec.memento.preview.PreviewSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The one preview on this client: a {@link PreviewSession} feeding the marks
 * to draw, plus the fade in of the current marks and the fade out of the
 * marks of a replaced or closed preview.
 *
 * <p>{@link #show} starts a session and {@link #cancel} cancels it. On every
 * {@link #begin} and {@link #end} the marks already drawn are taken over as
 * the fading set.
 */
public final class ClientPreview implements PreviewRenderer {

    /**
     * One instance, shared by the session's callbacks and the renderer that ticks and reads it.
     */
    private static final ClientPreview INSTANCE = new ClientPreview();

    /** Seconds to fade in - a preview appears, it does not snap. */
    private static final float FADE_SECONDS = 0.2f;

    private final PreviewSession session = new PreviewSession();
    private final List<PreviewBlock> drawable = new ArrayList<>();
    /** Marks of a replaced or closed preview, fading out on their own clock. */
    private final List<PreviewBlock> fading = new ArrayList<>();
    /** Non-null exactly while a preview is active; begin/end own it. */
    private PreviewSnapshot snapshot;
    private float opacity;
    private float fadingOpacity;
    private long lastFrameNanos;

    private ClientPreview() {
    }

    public static ClientPreview get() {
        return INSTANCE;
    }

    /** Replace whatever is shown with {@code arriving}'s marks. */
    public void show(PreviewSnapshot arriving) {
        session.start(arriving, this);
    }

    /** Take the current preview off screen. */
    public void cancel() {
        session.cancel();
    }

    /**
     * Advance the frame: pump the session and step both fades. Called once
     * per frame, while the world draws.
     */
    public void tick() {
        if (session.isActive()) {
            session.pump();
        }
        long now = System.nanoTime();
        // The first frame has no previous time, so it counts as zero and nothing jumps.
        float delta = lastFrameNanos == 0L ? 0f : (now - lastFrameNanos) / 1e9f;
        lastFrameNanos = now;
        // Capping delta at 0.1 s means a stall moves a fade by at most half its range (0.1 / 0.2).
        // At about 60 frames per second each step is near 0.083, so a full fade takes about 12
        // frames.
        float step = Math.min(0.1f, delta) / FADE_SECONDS;
        // Opacity drops to zero whenever no snapshot is set, and otherwise ramps up to 1.
        opacity = snapshot == null ? 0f : Math.min(1f, opacity + step);
        if (!fading.isEmpty()) {
            // The fade out uses the same step, so from full opacity it also lasts about 0.2 s.
            fadingOpacity -= step;
            if (fadingOpacity <= 0f) {
                fading.clear();
                fadingOpacity = 0f;
            }
        }
    }

    public float opacity() {
        return opacity;
    }

    public List<PreviewBlock> fading() {
        return fading;
    }

    public float fadingOpacity() {
        return fadingOpacity;
    }

    public boolean isFading() {
        return !fading.isEmpty();
    }

    public boolean isActive() {
        return session.isActive();
    }

    public List<PreviewBlock> drawable() {
        return drawable;
    }

    public Optional<PreviewSnapshot> snapshot() {
        return Optional.ofNullable(snapshot);
    }

    @Override
    public void begin(PreviewSnapshot starting) {
        // This must run before drawable is cleared, or the outgoing marks would be lost instead of
        // fading.
        handOver();
        snapshot = starting;
        drawable.clear();
        opacity = 0f;
    }

    @Override
    public void submit(List<PreviewBlock> batch) {
        // Batches accumulate until the next begin or end clears them.
        drawable.addAll(batch);
    }

    @Override
    public void end() {
        // closing never clears in place: the marks fade out instead, and only
        // the fade clears them.
        handOver();
        snapshot = null;
        drawable.clear();
        opacity = 0f;
    }

    /**
     * Move whatever the session has drawn into the fading set, starting the
     * fade out from the higher of the two opacities.
     */
    private void handOver() {
        // An empty drawable leaves the current fading set and its opacity untouched, so a running
        // fade out is not cut short.
        if (drawable.isEmpty()) {
            return;
        }
        fading.clear();
        fading.addAll(drawable);
        // Taking the higher value means a new hand-over never starts dimmer than the fade it
        // replaces. For example, fading at 0.8 and current at 0.3 starts the new fade at 0.8.
        fadingOpacity = Math.max(fadingOpacity, opacity);
    }

}
