package io.github.jallatec.memento.restore;

/**
 * Why a restore cannot safely be applied, or one part of it cannot be.
 */
public enum SafetyIssueType {

    /** No operation with the requested id is in the history. */
    UNKNOWN_OPERATION,

    /** There is no operation left to restore. */
    NOTHING_TO_RESTORE,

    /** The operation is still in progress. */
    OPERATION_NOT_FINISHED,

    /** The operation cannot be undone in its current state. */
    ALREADY_UNDONE,

    /** The operation cannot be redone in its current state. */
    NOT_UNDONE,

    /** The operation belongs to another player and restoring others' work is not allowed. */
    NOT_OWNER,

    /** The server refused the restore. */
    PERMISSION_DENIED,

    /** The operation happened in a different dimension than the request came from. */
    WRONG_DIMENSION,

    /** The chunk holding a position is not available. */
    CHUNK_UNAVAILABLE,

    /** What is in the world does not match what the operation recorded. */
    WORLD_STATE_MISMATCH,

    /** A block entity is present whose contents were never recorded. */
    BLOCK_ENTITY_PRESENT,

    /** The items the restore would move cannot be proven or settled. */
    RESOURCE_CONFLICT,

    /** The operation holds more changes than may be restored at once. */
    OPERATION_TOO_LARGE,

    /** None of the remaining positions could be proven safe. */
    NO_SAFE_CHANGES,

    /** An interrupted restore has not yet been checked against the world. */
    RECOVERY_REQUIRED
}
