package io.github.jallatec.memento.server;

import io.github.jallatec.memento.api.DimensionRef;
import io.github.jallatec.memento.api.GameMode;

import java.util.Objects;
import java.util.UUID;

/** Everything a request needs besides the request itself, gathered once at the edge. */
public record RequestContext(UUID player, DimensionRef dimension, GameMode gameMode, long nowMillis) {
    /**
     * Player, dimension and game mode must be present. nowMillis is taken as given, with no range
     * check.
     */
    public RequestContext {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(gameMode, "gameMode");
    }
}
