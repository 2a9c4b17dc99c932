package io.github.jallatec.memento.server;

import io.github.jallatec.memento.api.GameMode;

import java.util.Objects;
import java.util.UUID;

/** Decides whose history a player may see.
 *
 *  <p>The default is the player's own history and nobody else's. Looking across players sits
 *  behind {@link MementoPermission#ADMIN}.</p>
 *
 *  <p>Two refusals here, for two different reasons: a missing permission, and spectator mode,
 *  which is refused with a reason that names the rule rather than a permission.</p>
 */
public final class HistoryVisibility {

    private final PermissionSource permissions;

    public HistoryVisibility(PermissionSource permissions) {
        this.permissions = Objects.requireNonNull(permissions, "permissions");
    }

    /** May this player see this other player's history?
     *
     *  <p>Looking at your own is always allowed, regardless of permission or game mode.</p> */
    public boolean mayView(RequestContext context, UUID subject) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(subject, "subject");

        // Checked first, so neither spectator mode nor a missing permission ever hides a player's
        // own history.
        if (context.player().equals(subject)) {
            return true;
        }
        // Spectator is refused before the permission is asked about, so admin does not override it.
        if (context.gameMode() == GameMode.SPECTATOR) {
            return false;
        }
        // ADMIN governs looking only; RESTORE_OTHERS plays no part here.
        return permissions.allows(context.player(), MementoPermission.ADMIN);
    }

    /** Why an unpermitted request was refused, in words for the toast. */
    public String explain(RequestContext context) {
        // Follows the same order as mayView, so the text names the rule that actually refused. It
        // assumes the request was already refused and returns a reason even for one's own history.
        if (context.gameMode() == GameMode.SPECTATOR) {
            return "another player history is not readable from spectator mode";
        }
        // Shows the raw node string to the player.
        return "you are missing " + MementoPermission.ADMIN.node();
    }
}
