package io.github.jallatec.memento.config;

/**
 * What an undo or redo may do.
 *
 * @param allowRestoringOtherPlayers whether anyone may restore another player's operation
 * @param requireSameDimension whether the requester must stand in the operation's dimension
 * @param allowSmartMerge whether a restore may also revert the requester's own later changes
 * @param invalidateUnrecoverable whether an operation that can never be restored again is marked so
 * @param maxRestoreSize most blocks one restore writes
 * @param maxIssuesReported most safety issues listed in one answer
 */
public record RestoreConfig(
        boolean allowRestoringOtherPlayers,
        boolean requireSameDimension,
        boolean allowSmartMerge,
        boolean invalidateUnrecoverable,
        int maxRestoreSize,
        int maxIssuesReported) {

    public static final RestoreConfig DEFAULT = new RestoreConfig(false, true, true, false, 1000, 10);
}
