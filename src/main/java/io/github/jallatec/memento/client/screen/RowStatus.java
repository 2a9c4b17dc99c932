package io.github.jallatec.memento.client.screen;

import io.github.jallatec.memento.client.MementoStyle;
import io.github.jallatec.memento.net.MementoMessages;

import net.minecraft.network.chat.Component;

/**
 * The mark a row of the structure view carries: a glyph, a colour and a translated label.
 */
public enum RowStatus {
    SAFE("●", MementoStyle.GOOD),
    PARTIAL("◐", MementoStyle.ATTENTION),
    CONFLICT("⚠", MementoStyle.WARNING),
    UNDONE("○", MementoStyle.MUTED),
    REDO_AVAILABLE("↷", MementoStyle.READY),
    INVALIDATED("✖", MementoStyle.DANGER),
    UNRESTORABLE("⊘", MementoStyle.DANGER),
    INTERRUPTED("⇱", MementoStyle.WARNING),
    /**
     * Same glyph and colour as UNRESTORABLE; only the label tells the two apart.
     */
    RESOURCE_UNCERTAIN("⊘", MementoStyle.DANGER),
    UNKNOWN("?", MementoStyle.MUTED);

    private final String glyph;
    private final int colour;

    RowStatus(final String glyph, final int colour) {
        this.glyph = glyph;
        this.colour = colour;
    }

    public String glyph() {
        return glyph;
    }

    /** What a row with this mark reads, from the client's language file. */
    public Component label() {
        // The label is looked up by constant name, so renaming a constant changes which text it
        // reads.
        return MementoMessages.status(name());
    }

    public int colour() {
        return colour;
    }

    /**
     * Exact, case-sensitive match on the name. Null or unrecognised input gives UNKNOWN and never
     * throws.
     */
    public static RowStatus of(final String status) {
        for (final RowStatus candidate : values()) {
            if (candidate.name().equals(status)) {
                return candidate;
            }
        }
        return UNKNOWN;
    }

    /** {@link #SAFE} for an available cell, {@link #CONFLICT} for anything else. */
    public static RowStatus ofMark(final String availability) {
        // Constant-first equals, so a null availability yields CONFLICT instead of throwing.
        return "AVAILABLE".equals(availability) ? SAFE : CONFLICT;
    }

    /** The short wording for an availability value. */
    public static Component describeMark(final String availability) {
        return MementoMessages.availabilityShort(availability);
    }
}
