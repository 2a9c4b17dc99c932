package io.github.jallatec.memento.api;

import java.util.Objects;

/**
 * Which world or level a change happened in.
 *
 * <p>The reference is an opaque identifier; it carries no knowledge of what a
 * dimension is.
 */
public record DimensionRef(String id) {

    /**
     * Null, blank or tab-containing ids are refused. Equality is exact string equality, so case
     * and spacing matter.
     */
    public DimensionRef {
        Objects.requireNonNull(id, "id");
        if (id.isBlank()) {
            throw new IllegalArgumentException("dimension id must not be blank");
        }
        if (id.indexOf('\t') >= 0) {
            throw new IllegalArgumentException("dimension id must not contain a tab: " + id);
        }
    }

    @Override
    public String toString() {
        return id;
    }
}
