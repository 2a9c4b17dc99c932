/*
 * Keeps a file of the restores now under way, so a run that stops mid-restore leaves those
 * operation ids for the next start. The constructor loads and grades the earlier run's lines and
 * then rewrites the file. After that, beginning and finished update the map and rewrite the file,
 * while unfinished and state report the result.
 */
package io.github.jallatec.memento.persistence;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A {@link RestoreIntentJournal} kept in one file: a line "operation direction millis" for each
 * restore that has begun and not finished. The whole file is rewritten on every change.
 */
public final class FileRestoreIntentJournal implements RestoreIntentJournal {

    private final Path file;
    /**
     * Maps each operation id to the exact line written for it; insertion order keeps the file's
     * line order stable.
     */
    private final Map<UUID, String> open = new LinkedHashMap<>();
    private final State startup;

    /** Reads what an earlier run left, then writes the file back so it exists from now on. */
    public FileRestoreIntentJournal(Path file) {
        this.file = file;
        this.startup = read();
        write();
    }

    private State read() {
        if (!Files.exists(file)) {
            return State.ABSENT;
        }
        // CLEAN becomes OPEN on the first good line and MALFORMED on any bad one, and MALFORMED is
        // never lowered. For example, the lines good, bad, good end as MALFORMED, and an empty
        // file stays CLEAN.
        State state = State.CLEAN;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String[] fields = line.split(" ");
                // A missing field, a non-numeric millis or a bad UUID throws here. That line stays
                // out of the map, so the constructor's rewrite drops it.
                try {
                    Long.parseLong(fields[2]);
                    open.put(UUID.fromString(fields[0]), line);
                    state = state == State.CLEAN ? State.OPEN : state;
                } catch (RuntimeException badLine) {
                    state = State.MALFORMED;
                }
            }
        } catch (IOException unreadable) {
            return State.MALFORMED;
        }
        return state;
    }

    private void write() {
        try {
            Files.createDirectories(file.getParent());
            Path written = file.resolveSibling(file.getFileName() + ".tmp");
            Files.write(written, open.values(), StandardCharsets.UTF_8);
            Files.move(written, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException writeFailed) {
            throw new UncheckedIOException("could not write the restore journal " + file, writeFailed);
        }
    }

    @Override
    public void beginning(UUID operationId, String direction, long nowMillis) {
        open.put(operationId, operationId + " " + direction + " " + nowMillis);
        write();
    }

    @Override
    public void finished(UUID operationId) {
        // Finishing an id that is not open leaves the file untouched.
        if (open.remove(operationId) != null) {
            write();
        }
    }

    @Override
    public List<UUID> unfinished() {
        // Returns a copy in start order, so callers cannot change the map.
        return new ArrayList<>(open.keySet());
    }

    @Override
    public State state() {
        return startup;
    }
}
