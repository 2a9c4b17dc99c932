package io.github.jallatec.memento.persistence;

import java.io.IOException;

/**
 * Reads and writes protection history.
 */
public interface HistoryStore {

    /**
     * @throws HistoryFormatException if stored data is present but cannot be decoded
     */
    StoredHistory load() throws IOException, HistoryFormatException;

    /**
     * Takes the whole snapshot; this interface has no partial or incremental write.
     */
    void save(StoredHistory history) throws IOException;

    /**
     * @return where history is persisted, for diagnostics
     */
    String describe();
}
