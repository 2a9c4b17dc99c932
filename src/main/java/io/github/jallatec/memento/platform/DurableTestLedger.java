package io.github.jallatec.memento.platform;

import io.github.jallatec.memento.api.ItemStackSnapshot;
import io.github.jallatec.memento.restore.ItemLedger;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A harness-owned item ledger that survives the server being killed. Every give and take is
 * appended to a tab-separated transcript on disk and forced to storage before it counts, and
 * the holdings are rebuilt by replaying that transcript on construction.
 */
public final class DurableTestLedger implements ItemLedger {

    private static final String GIVE = "GIVE";
    private static final String TAKE = "TAKE";

    private final Path file;
    /**
     * Keyed by "player/itemId", the same form replay() rebuilds from a transcript line's fields.
     */
    private final Map<String, Integer> held = new LinkedHashMap<>();

    /**
     * @param file the ledger's transcript; appended to, never truncated, so entries written by
     * earlier runs still count
     */
    public DurableTestLedger(Path file) {
        this.file = file;
        replay();
        endTornLine();
    }

    /** How many of the item the ledger currently says the player holds. */
    public int count(UUID player, String itemId) {
        return held.getOrDefault(key(player, itemId), 0);
    }

    /** Every transcript line in order, for a report that shows its data. */
    public List<String> transcript() {
        try {
            // A missing file means nothing was recorded yet, so every count starts at zero.
            return Files.exists(file) ? Files.readAllLines(file, StandardCharsets.UTF_8) : List.of();
        } catch (IOException unreadable) {
            return List.of("could not read the ledger: " + unreadable);
        }
    }

    /** Credits items to the player directly, outside any restore. */
    public void seed(UUID player, String itemId, int count) {
        append(GIVE, player, itemId, count);
    }

    /** Unbounded, since a harness ledger has no capacity rule of its own. */
    @Override
    public boolean canGive(UUID player, List<ItemStackSnapshot> items) {
        return true;
    }

    @Override
    public boolean canTake(UUID player, List<ItemStackSnapshot> items) {
        Map<String, Integer> needed = new LinkedHashMap<>();
        for (ItemStackSnapshot item : items) {
            // Fails as soon as the stacks of an item so far need more than is held. An item never
            // seen counts as zero.
            if (count(player, item.itemId()) < needed.merge(item.itemId(), item.count(), Integer::sum)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void give(UUID player, List<ItemStackSnapshot> items) {
        for (ItemStackSnapshot item : items) {
            append(GIVE, player, item.itemId(), item.count());
        }
    }

    @Override
    public void take(UUID player, List<ItemStackSnapshot> items) {
        for (ItemStackSnapshot item : items) {
            append(TAKE, player, item.itemId(), item.count());
        }
    }

    private void append(String direction, UUID player, String itemId, int count) {
        String line = String.join("\t", direction, player.toString(), itemId, Integer.toString(count));
        try {
            Path parent = file.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            try (FileChannel channel = FileChannel.open(file, StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
                channel.write(StandardCharsets.UTF_8.encode(line + System.lineSeparator()));
                // The line is forced to storage before the in-memory count changes. If the write
                // throws, the held counts are left as they were.
                channel.force(true);
            }
        } catch (IOException failed) {
            throw new IllegalStateException("could not write the test ledger at " + file, failed);
        }
        apply(direction, key(player, itemId), count);
    }

    /** A kill mid-write can leave a torn last line; it is ended, so the next entry starts on a line of its own. */
    private void endTornLine() {
        try {
            byte[] written = Files.exists(file) ? Files.readAllBytes(file) : new byte[0];
            if (written.length > 0 && written[written.length - 1] != '\n') {
                Files.writeString(file, System.lineSeparator(), StandardOpenOption.APPEND);
            }
        } catch (IOException failed) {
            throw new IllegalStateException("could not write the test ledger at " + file, failed);
        }
    }

    private void replay() {
        for (String line : transcript()) {
            // The -1 limit keeps trailing empty fields, so only lines with exactly four fields are
            // used.
            String[] fields = line.split("\t", -1);
            if (fields.length != 4) {
                continue;
            }
            try {
                apply(fields[0], fields[1] + "/" + fields[2], Integer.parseInt(fields[3]));
            } catch (NumberFormatException ignored) {
                // a torn trailing line is exactly what a kill produces; it is not a ledger entry
            }
        }
    }

    private void apply(String direction, String key, int count) {
        // Any direction other than GIVE subtracts the count.
        held.merge(key, GIVE.equals(direction) ? count : -count, Integer::sum);
    }

    private static String key(UUID player, String itemId) {
        return player + "/" + itemId;
    }
}
