package io.github.jallatec.memento.restore;

import io.github.jallatec.memento.api.DimensionRef;

import java.util.Objects;
import java.util.UUID;

/**
 * A player's request to put a past operation back.
 */
public record RestoreRequest(
        UUID requester,
        DimensionRef requesterDimension,
        UUID operationId,
        boolean revertLaterOwnChanges) {

    /**
     * All three ids are required. The flag is false unless it is asked for explicitly.
     */
    public RestoreRequest {
        Objects.requireNonNull(requester, "requester");
        Objects.requireNonNull(requesterDimension, "requesterDimension");
        Objects.requireNonNull(operationId, "operationId");
    }

    /** A request that does not revert the requester's own later changes. */
    public RestoreRequest(UUID requester, DimensionRef requesterDimension, UUID operationId) {
        this(requester, requesterDimension, operationId, false);
    }

    /** The same request, but allowing the requester's own later changes to be reverted. */
    public RestoreRequest revertingLaterOwnChanges() {
        // Returns a new request and leaves this one unchanged.
        return new RestoreRequest(requester, requesterDimension, operationId, true);
    }
}
