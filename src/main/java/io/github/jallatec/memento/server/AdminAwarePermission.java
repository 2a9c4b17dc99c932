package io.github.jallatec.memento.server;

import io.github.jallatec.memento.api.BlockPosition;
import io.github.jallatec.memento.api.DimensionRef;
import io.github.jallatec.memento.history.Operation;
import io.github.jallatec.memento.restore.RestorePermission;

import java.util.Objects;
import java.util.UUID;

/** Grants restoring other players' work to holders of `memento.restore_others`, on top of
 *  whatever the world sources allow.
 *
 *  This wraps the world sources' answer rather than replacing it, so every *other* refusal
 *  still means what it did: nobody is exempted from "you do not own this block".
 */
final class AdminAwarePermission implements RestorePermission {
    private final PermissionSource permissions;
    private final RestorePermission world;

    /**
     * Both sources are required. The world answer is consulted for every check; this class only
     * adds a grant on top of it.
     */
    AdminAwarePermission(PermissionSource permissions, RestorePermission world) {
        this.permissions = Objects.requireNonNull(permissions, "permissions");
        this.world = Objects.requireNonNull(world, "world");
    }

    /**
     * Passed through unchanged, so holding RESTORE_OTHERS never widens whether an operation may be
     * restored.
     */
    @Override public boolean mayRestore(UUID requester, Operation operation) {
        return world.mayRestore(requester, operation);
    }

    /**
     * Block-level refusals from the world still apply to permission holders.
     */
    @Override public boolean mayModify(UUID requester, DimensionRef dimension, BlockPosition position) {
        return world.mayModify(requester, dimension, position);
    }

    /**
     * A permission holder is granted without the world source being asked, because the ||
     * short-circuits. Without the permission, the world source alone decides.
     */
    @Override public boolean mayRestoreOthers(UUID requester) {
        return permissions.allows(requester, MementoPermission.RESTORE_OTHERS)
                || world.mayRestoreOthers(requester);
    }
}
