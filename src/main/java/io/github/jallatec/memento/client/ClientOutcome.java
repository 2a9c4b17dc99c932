package io.github.jallatec.memento.client;

import io.github.jallatec.memento.net.CheckpointPreviewPayload;
import io.github.jallatec.memento.net.HistoryPayload;
import io.github.jallatec.memento.net.MementoAction;
import io.github.jallatec.memento.net.MementoActionPayload;
import io.github.jallatec.memento.net.OperationDetailsPayload;
import io.github.jallatec.memento.net.RestoreResultPayload;
import io.github.jallatec.memento.preview.PreviewMode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * The client's record of the structured replies from the server. Each handler
 * stores here and returns; whatever should be drawn is drawn by the screen or
 * HUD that renders it.
 *
 * A new result or history replaces the old one; details and checkpoint
 * previews are kept per operation and per checkpoint. Nothing here expires on
 * its own: it is cleared on disconnect.
 */
public final class ClientOutcome {
    /**
     * Created eagerly, so get() never returns null and every caller shares this one record.
     */
    private static final ClientOutcome INSTANCE = new ClientOutcome();

    private RestoreResultPayload lastResult;
    private HistoryPayload lastHistory;
    /**
     * A System.nanoTime reading, so it only means something compared with other nanoTime readings
     * in the same JVM. clear() leaves it unchanged.
     */
    private long lastHistoryAt;
    private final Map<UUID, OperationDetailsPayload> details = new HashMap<>();
    private final Map<UUID, CheckpointPreviewPayload> checkpointPreviews = new HashMap<>();

    private ClientOutcome() {
    }

    public static ClientOutcome get() {
        return INSTANCE;
    }

    /**
     * In MementoClient every received call runs inside client().execute. The maps are plain
     * HashMaps, so keep them on that one executor.
     */
    void received(final RestoreResultPayload outcome) {
        lastResult = outcome;
    }

    void received(final HistoryPayload view) {
        lastHistory = view;
        lastHistoryAt = System.nanoTime();
    }

    void received(final OperationDetailsPayload view) {
        // A later payload for the same operation replaces the earlier one. The map grows by one
        // entry per distinct operation until clear().
        details.put(view.operationId(), view);
    }

    void received(final CheckpointPreviewPayload view) {
        checkpointPreviews.put(view.checkpointId(), view);
    }

    /** Called when the client disconnects — the server it described is gone. */
    void clear() {
        // lastHistoryAt is not reset here, so after a reconnect it still holds the time of the
        // previous server's history.
        lastResult = null;
        lastHistory = null;
        details.clear();
        checkpointPreviews.clear();
    }

    /** The last details for this operation, if one has been received. */
    public Optional<OperationDetailsPayload> detailsOf(final UUID operationId) {
        return Optional.ofNullable(details.get(operationId));
    }

    /** The last preview for this checkpoint, if one has been received. */
    public Optional<CheckpointPreviewPayload> checkpointPreview(final UUID checkpointId) {
        return Optional.ofNullable(checkpointPreviews.get(checkpointId));
    }

    public Optional<RestoreResultPayload> lastResult() {
        return Optional.ofNullable(lastResult);
    }

    public Optional<HistoryPayload> lastHistory() {
        return Optional.ofNullable(lastHistory);
    }

    /** When the last history arrived, in nanoseconds — for telling new from old. */
    public long lastHistoryAt() {
        return lastHistoryAt;
    }

    /** The entries of the last history received, or an empty list if none has arrived. */
    public List<HistoryPayload.Entry> timeline() {
        // Returns the payload's own entries list, not a copy made here.
        return lastHistory == null ? List.of() : lastHistory.entries();
    }

    // --- requests: a thin rule, the server applies or refuses ---------------

    /** Ask the server to perform this action. */
    public static void ask(final MementoAction action) {
        ClientPlayNetworking.send(MementoActionPayload.of(action));
    }

    /** Ask the server to perform this action on a target. */
    public static void ask(final MementoAction action, final UUID target) {
        ClientPlayNetworking.send(MementoActionPayload.of(action, target));
    }

    /** Ask the server to perform this action on a target, with a piece of text. */
    public static void askNamed(final MementoAction action, final UUID target, final String name) {
        ClientPlayNetworking.send(MementoActionPayload.of(action, target, name));
    }

    /**
     * Undo this operation, also reverting this player's later changes.
     */
    public static void undoRevertingLaterOwnChanges(final UUID operationId) {
        // Built directly rather than through MementoActionPayload.of, so the mode, the boolean
        // flag and the empty name are all fixed here.
        ClientPlayNetworking.send(new MementoActionPayload(
                MementoAction.UNDO_OPERATION,
                operationId,
                PreviewMode.FULL,
                true,
                ""));
    }
}
