package io.github.jallatec.memento.server;

import java.util.UUID;

/**
 * Answers a permission question about a player.
 */
@FunctionalInterface
public interface PermissionSource {

    boolean has(UUID player, MementoPermission permission);

    /**
     * {@link MementoPermission#ADMIN} satisfies every node except
     * {@link MementoPermission#RESTORE_OTHERS}, which must be held itself.
     */
    default boolean allows(UUID player, MementoPermission permission) {
        // ADMIN is deliberately not enough for RESTORE_OTHERS, so even ALLOW_ALL only grants it
        // because has() answers true for everything.
        if (permission == MementoPermission.RESTORE_OTHERS) {
            return has(player, MementoPermission.RESTORE_OTHERS);
        }
        // has() can be asked twice per check, once for the node and once for ADMIN.
        return has(player, permission) || has(player, MementoPermission.ADMIN);
    }

    PermissionSource ALLOW_ALL = (player, permission) -> true;

    /** Everything except administration and restoring other players' operations. */
    PermissionSource PLAYER = (player, permission) ->
            permission != MementoPermission.ADMIN && permission != MementoPermission.RESTORE_OTHERS;

    /** Everything except restoring other players' operations. */
    PermissionSource INSPECTOR = (player, permission) ->
            permission != MementoPermission.RESTORE_OTHERS;

    PermissionSource DENY_ALL = (player, permission) -> false;
}
