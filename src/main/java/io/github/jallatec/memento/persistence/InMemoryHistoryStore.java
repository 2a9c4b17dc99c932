package io.github.jallatec.memento.persistence;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link HistoryStore} that keeps history only in memory.
 *
 * <p>It still round-trips through the line codec, so encode/decode failures surface here as well.
 */
public final class InMemoryHistoryStore implements HistoryStore {

    private final HistoryCodec codec = new HistoryCodec();

    private List<String> lines = new ArrayList<>();

    @Override
    public StoredHistory load() throws HistoryFormatException {
        // Nothing saved yet yields EMPTY without the codec. Any stored lines go through full
        // decoding, so replaced lines can fail here.
        if (lines.isEmpty()) {
            return StoredHistory.EMPTY;
        }
        return codec.decode(lines);
    }

    @Override
    public void save(StoredHistory history) {
        // Keeps its own copy, so the stored form changes only on the next save or replaceLines.
        lines = new ArrayList<>(codec.encode(history));
    }

    @Override
    public String describe() {
        return "in-memory store";
    }

    /**
     * Exposes a copy of the serialised form.
     */
    public List<String> lines() {
        return List.copyOf(lines);
    }

    /**
     * Replaces the stored lines directly.
     */
    public void replaceLines(List<String> replacement) {
        // Lines are taken as given, and malformed content only surfaces on the next load.
        lines = new ArrayList<>(replacement);
    }
}
