package io.github.jallatec.memento.persistence;

import io.github.jallatec.memento.MementoFailpoint;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * A {@link HistoryStore} that keeps the codec's lines in one UTF-8 file.
 *
 * <p>A save is written to a temporary sibling and then moved over the file, so a save cut off halfway
 * leaves the previous history loadable.
 */
public final class FileHistoryStore implements HistoryStore {

    private final HistoryCodec codec = new HistoryCodec();

    private final Path file;

    public FileHistoryStore(Path file) {
        this.file = file;
    }

    public Path file() {
        return file;
    }

    @Override
    public StoredHistory load() throws IOException, HistoryFormatException {
        // No file yet is a world without history, not an error.
        if (!Files.exists(file)) {
            return StoredHistory.EMPTY;
        }
        return codec.decode(Files.readAllLines(file, StandardCharsets.UTF_8));
    }

    @Override
    public void save(StoredHistory history) throws IOException {
        Files.createDirectories(file.getParent());
        Path written = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(written, codec.encode(history), StandardCharsets.UTF_8);
        MementoFailpoint.duringSave();
        Files.move(written, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Moves an unreadable file aside, so the next save does not overwrite it.
     *
     * @return where it went
     */
    public Path quarantine() throws IOException {
        Path aside = file.resolveSibling(file.getFileName() + ".unreadable-" + System.currentTimeMillis());
        return Files.move(file, aside);
    }

    @Override
    public String describe() {
        return file.toString();
    }
}
