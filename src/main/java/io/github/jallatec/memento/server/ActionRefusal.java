package io.github.jallatec.memento.server;

/** Why an action cannot be offered to this viewer.
 *
 *  <p>A client that knows the reason can explain it, gray a button with a tooltip, or ask a
 *  confirmation question, instead of offering a button the player discovers is dead by clicking
 *  it.</p>
 *
 *  <p>The reason is a reason, not the answer. {@link ActionAvailability#allowed()} is still what
 *  decides.</p> */
public enum ActionRefusal {
    /** Nothing refuses the action. */
    NONE,
    /** The action needs the world, and the server is not running. */
    SERVER_OFF,
    /** The viewer's effective role does not grant this. */
    PERMISSION,
    /** The operation belongs to someone else and this role may not take other people's work. */
    NOT_YOURS,
    /** The action is not available in the viewer's current game mode. */
    GAME_MODE,
    /**
     * These reasons only explain a refusal. Any value but NONE may appear only with allowed false,
     * which the ActionAvailability constructor enforces.
     */
    NOTHING_TO_UNDO,
    /**
     * Kept apart from NOTHING_TO_UNDO so a client can tell which direction is empty.
     */
    NOTHING_TO_REDO,
    /** Too expensive to allow without asking first — the case worth a confirmation prompt. */
    TOO_LARGE,
    /** There is no difference to preview. */
    NOTHING_TO_PREVIEW,
    /** Another restore holds the resource this one wants. */
    RECOVERY_PENDING,
    /** The needed resource could not be confirmed; the action may succeed on a retry. */
    RESOURCE_UNCERTAIN
}
