package io.github.jallatec.memento.server;

/** Why a request was turned away, as far as a machine can tell.
 *
 *  <p>{@link MementoResponse.Denied#detail()} carries the same fact for a human reading a log.
 *  This is for a client that wants to react differently to "off" than to "not yours" without
 *  having to parse a sentence.</p> */
public enum DenialReason {
    /** Memento has been turned off. */
    DISABLED,
    /** The viewer's effective role denies this. */
    NO_PERMISSION,
    /** The request is not allowed in the player's current game mode. */
    GAME_MODE_NOT_ALLOWED
}
