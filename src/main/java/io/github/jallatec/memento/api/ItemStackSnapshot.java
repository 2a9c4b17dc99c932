package io.github.jallatec.memento.api;

import java.util.Objects;

/**
 * A number of one kind of item, as a plain value: a kind and a number.
 *
 * @param itemId the item name, e.g. {@code "minecraft:oak_log"}
 * @param count  how many; at least one, or there is no item
 */
public record ItemStackSnapshot(
        String itemId,
        int count) {

    public ItemStackSnapshot {
        Objects.requireNonNull(itemId, "itemId");
        if (itemId.isBlank()) {
            throw new IllegalArgumentException("itemId must not be blank");
        }
        // Tabs, semicolons and asterisks are not allowed in an identifier.
        if (itemId.indexOf('\t') >= 0
                || itemId.indexOf(';') >= 0 || itemId.indexOf('*') >= 0) {
            throw new IllegalArgumentException(
                    "itemId must be a plain identifier: " + itemId);
        }
        // Zero and negative counts are refused, so a value always stands for at least one item.
        if (count < 1) {
            throw new IllegalArgumentException("count must be >= 1, was " + count);
        }
    }

    public static ItemStackSnapshot of(String itemId, int count) {
        return new ItemStackSnapshot(itemId, count);
    }

    /** The same kind, more of it. A new value; the record itself does not change. */
    public ItemStackSnapshot plus(int extra) {
        // Goes through the constructor, so a result below one throws: plus(-2) on a count of 2
        // throws. A sum past Integer.MAX_VALUE wraps negative and throws too.
        return new ItemStackSnapshot(itemId, count + extra);
    }

    @Override
    public String toString() {
        return count + "x " + itemId;
    }
}
