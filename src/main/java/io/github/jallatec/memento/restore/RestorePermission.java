package io.github.jallatec.memento.restore;

import io.github.jallatec.memento.api.BlockPosition;
import io.github.jallatec.memento.api.DimensionRef;
import io.github.jallatec.memento.history.Operation;

import java.util.UUID;

/**
 * Decides what a requester is allowed to restore.
 */
public interface RestorePermission {

    /**
     * Only mayRestore is overridden. mayRestoreOthers is still false, so other players' operations
     * remain refused.
     */
    RestorePermission ALLOW_ALL = (requester, operation) -> true;

    /**
     * May the requester apply this operation's saved values back to the world at all?
     */
    boolean mayRestore(UUID requester, Operation operation);

    /** May the requester restore operations belonging to other players?
     *
     * <p>Deliberately {@code false} by default.
     */
    default boolean mayRestoreOthers(UUID requester) {
        return false;
    }

    /** May the requester modify this position? Allowed by default. */
    default boolean mayModify(UUID requester, DimensionRef dimension, BlockPosition position) {
        return true;
    }
}
