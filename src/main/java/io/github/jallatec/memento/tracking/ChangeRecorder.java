package io.github.jallatec.memento.tracking;

import io.github.jallatec.memento.api.ChangeCause;
import io.github.jallatec.memento.grouping.OperationGrouper;
import io.github.jallatec.memento.history.Change;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * The orchestrator of tracking: accepts captured {@link PendingChange}s,
 * applies the tracking rules and forwards accepted changes to the
 * {@link OperationGrouper}.
 *
 * <p>The recorder holds state: whether it is suppressed, the statistics
 * counters and the reference to the grouper.
 *
 * <p>The rules, in order:
 * <ol>
 *   <li>not while {@linkplain #whileSuppressed(Supplier) suppressed};</li>
 *   <li>not when the action failed;</li>
 *   <li>not when the state did not actually change;</li>
 *   <li>not for a {@link ChangeCause#PLAYER_DIRECT} change without a responsible player — but a
 *       {@link ChangeCause#SYSTEM_CONSEQUENCE} change without a player is fine;</li>
 *   <li>the rest goes to {@code OperationGrouper.accept}.</li>
 * </ol>
 */
public final class ChangeRecorder {

    /** Reason for rejecting a {@link PendingChange} — kept for diagnostics/statistics. */
    public enum Rejection {
        /** The action did not succeed. */
        ACTION_FAILED,
        /** The state did not change (before == after). */
        NOTHING_CHANGED,
        /** A {@code PLAYER_DIRECT} change with no player attached. */
        NO_RESPONSIBLE_PLAYER,
        /** Capture is suppressed. */
        SUPPRESSED
    }

    private final OperationGrouper grouper;

    private long capturedCount;
    private long rejectedCount;
    /**
     * Null until the first rejection. A later successful capture does not clear it, so it
     * describes the most recent rejection, not the most recent call.
     */
    private Rejection lastRejection;
    private boolean suppressed;

    public ChangeRecorder(OperationGrouper grouper) {
        this.grouper = Objects.requireNonNull(grouper, "grouper");
    }

    /** Opens an action bracket for {@code player} (forwards to the grouper). */
    public void beginAction(UUID player) {
        grouper.beginAction(player);
    }

    /** Closes the action bracket for {@code player} (forwards to the grouper). */
    public void endAction(UUID player) {
        grouper.endAction(player);
    }

    /**
     * Accepts a pending change with an unknown action result (assumed
     * successful).
     */
    public Optional<Change> capture(PendingChange pending) {
        // With the result assumed successful, ACTION_FAILED can never be the reason here.
        return capture(pending, true);
    }

    /**
     * Accepts a pending change with an observed action result and — if it passes
     * the rules — passes it to the grouper.
     *
     * @param actionSucceeded whether the action succeeded
     * @return the recorded {@link Change}, or empty if the change was rejected
     */
    public Optional<Change> capture(PendingChange pending, boolean actionSucceeded) {
        Objects.requireNonNull(pending, "pending");

        // Suppression is checked first, so a suppressed capture is always recorded as SUPPRESSED,
        // even if the action also failed or nothing changed. Reordering these checks changes what
        // lastRejection reports.
        if (suppressed) {
            return reject(Rejection.SUPPRESSED);
        }
        if (!actionSucceeded) {
            return reject(Rejection.ACTION_FAILED);
        }
        if (pending.changesNothing()) {
            return reject(Rejection.NOTHING_CHANGED);
        }
        // Only PLAYER_DIRECT needs a player. A SYSTEM_CONSEQUENCE with a null player falls through
        // and is recorded.
        if (pending.cause() == ChangeCause.PLAYER_DIRECT && pending.player() == null) {
            return reject(Rejection.NO_RESPONSIBLE_PLAYER);
        }

        Change change = grouper.accept(pending.dimension(), pending.position(),
                pending.before(), pending.after(), pending.player(), pending.cause(),
                pending.timestamp(), pending.context(), pending.delta());
        // The counter moves only after the grouper returns. If accept throws, neither
        // capturedCount nor rejectedCount changes.
        capturedCount++;
        return Optional.of(change);
    }

    /** Whether capture is currently suppressed. */
    public boolean isSuppressed() {
        return suppressed;
    }

    /**
     * Runs {@code action} with suppressed capture. The previous flag is restored
     * in a {@code finally}, so an exception in the action does not leave capture off.
     */
    public <T> T whileSuppressed(Supplier<T> action) {
        // Restoring the previous value instead of false lets calls nest. An inner whileSuppressed
        // ends with capture still suppressed by the outer one.
        boolean previous = suppressed;
        suppressed = true;
        try {
            return action.get();
        } finally {
            suppressed = previous;
        }
    }

    public long capturedCount() {
        return capturedCount;
    }

    public long rejectedCount() {
        return rejectedCount;
    }

    public Optional<Rejection> lastRejection() {
        return Optional.ofNullable(lastRejection);
    }

    /**
     * Every capture call that returns moves exactly one counter. A null pending throws before
     * either counter moves.
     */
    private Optional<Change> reject(Rejection rejection) {
        rejectedCount++;
        lastRejection = rejection;
        return Optional.empty();
    }
}
