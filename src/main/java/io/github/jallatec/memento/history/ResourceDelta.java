package io.github.jallatec.memento.history;

import io.github.jallatec.memento.api.ItemStackSnapshot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The item movement an operation caused — and whether that was known.
 *
 * <p>The empty delta is not the same as no information: {@link #NONE} means nothing moved,
 * {@link #UNKNOWN} means the movement could not be determined.
 */
public record ResourceDelta(List<ItemStackSnapshot> consumed, List<ItemStackSnapshot> produced, boolean accounted) {

    /** Nothing moved, and we know it. */
    public static final ResourceDelta NONE = new ResourceDelta(List.of(), List.of(), true);

    /** The item movement is not known. */
    public static final ResourceDelta UNKNOWN = new ResourceDelta(List.of(), List.of(), false);

    public ResourceDelta {
        Objects.requireNonNull(consumed, "consumed");
        Objects.requireNonNull(produced, "produced");
        // copyOf makes both lists unmodifiable and rejects null elements, so NONE and UNKNOWN can
        // be shared freely.
        consumed = List.copyOf(consumed);
        produced = List.copyOf(produced);
        // An unaccounted delta must list nothing, so every unaccounted delta equals UNKNOWN.
        if (!accounted && (!consumed.isEmpty() || !produced.isEmpty())) {
            throw new IllegalArgumentException("an unaccounted delta cannot also list items");
        }
    }

    public static ResourceDelta consuming(ItemStackSnapshot item) {
        return new ResourceDelta(List.of(item), List.of(), true);
    }

    /**
     * A null list throws NullPointerException in the constructor.
     */
    public static ResourceDelta producing(List<ItemStackSnapshot> items) {
        return new ResourceDelta(List.of(), items, true);
    }

    /** Whether no items are listed as consumed or produced. */
    public boolean isEmpty() {
        return consumed.isEmpty() && produced.isEmpty();
    }

    /**
     * Swaps what the operation consumed for what it produced, which is what undoing it does.
     * An unaccounted delta stays unaccounted.
     */
    public ResourceDelta inverted() {
        // Example: consumed [stone 3], produced [] inverts to consumed [], produced [stone 3].
        return accounted ? new ResourceDelta(produced, consumed, true) : UNKNOWN;
    }

    /**
     * Combines two deltas, summing counts per {@link ItemStackSnapshot#itemId}. The result is
     * unaccounted if either input is.
     */
    public ResourceDelta plus(ResourceDelta other) {
        // Unknown absorbs: one unaccounted side makes the whole sum unknown, even when the other
        // side lists items.
        if (!accounted || !other.accounted) {
            return UNKNOWN;
        }
        return new ResourceDelta(
                merge(consumed, other.consumed),
                merge(produced, other.produced),
                true);
    }

    private static List<ItemStackSnapshot> merge(
            List<ItemStackSnapshot> first,
            List<ItemStackSnapshot> second) {
        // Keyed by item id only, and each result is rebuilt from id and count. Order follows the
        // first appearance. Example: [stone 3] plus [stone 2, dirt 1] gives [stone 5, dirt 1].
        // Counts use int addition and wrap past Integer.MAX_VALUE.
        Map<String, Integer> totals = new LinkedHashMap<>();
        for (ItemStackSnapshot item : first) {
            totals.merge(item.itemId(), item.count(), Integer::sum);
        }
        for (ItemStackSnapshot item : second) {
            totals.merge(item.itemId(), item.count(), Integer::sum);
        }
        List<ItemStackSnapshot> merged = new ArrayList<>(totals.size());
        totals.forEach((itemId, count) -> merged.add(new ItemStackSnapshot(itemId, count)));
        return merged;
    }

    @Override
    public String toString() {
        if (!accounted) {
            return "unaccounted";
        }
        return "consumed=" + consumed + " produced=" + produced;
    }
}
