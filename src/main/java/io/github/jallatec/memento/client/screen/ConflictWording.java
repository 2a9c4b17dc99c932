package io.github.jallatec.memento.client.screen;

import io.github.jallatec.memento.net.MementoMessages;
import io.github.jallatec.memento.restore.ConflictState;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

/** The words used to present restore conflicts. */
public final class ConflictWording {

    private ConflictWording() {
    }

    public static Component describe(ConflictState state, int count) {
        return MementoMessages.conflict(state, count);
    }

    /** The text offering a merge. */
    public static Component mergeOffer() {
        return MementoMessages.mergeOffer();
    }

    /** How often each state occurs, in a fixed order, leaving out states that never occur. */
    public static Map<ConflictState, Integer> tally(Iterable<ConflictState> states) {
        // Seeding every ordered state with zero fixes the map's iteration order, whatever order
        // the input comes in.
        Map<ConflictState, Integer> result = new LinkedHashMap<>();
        for (ConflictState state : ORDER) {
            result.put(state, 0);
        }
        for (ConflictState state : states) {
            result.merge(state, 1, Integer::sum);
        }
        // MISSING, MODIFIED_SELF, MISSING gives MODIFIED_SELF=1, MISSING=2. Empty input gives an
        // empty map.
        result.values().removeIf(count -> count == 0);
        return result;
    }

    private static final ConflictState[] ORDER = {
            ConflictState.MODIFIED_OTHER,
            ConflictState.MODIFIED_SELF,
            ConflictState.RESOURCE_CONFLICT,
            ConflictState.PROTECTED,
            ConflictState.MISSING,
            ConflictState.UNKNOWN
    };
}
