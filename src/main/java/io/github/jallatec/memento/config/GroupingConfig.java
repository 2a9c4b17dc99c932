package io.github.jallatec.memento.config;

/**
 * When captured changes stop belonging to the open operation.
 *
 * @param relatedWindowMillis longest quiet gap between two changes of one operation
 * @param idleTimeoutMillis how long an operation stays open with no new change
 * @param maxOperationMillis longest time from an operation's first change to its last
 * @param spatialRadiusBlocks how far from the operation's box a changed block may lie
 * @param movementRadiusBlocks how far from the operation's box the player may stand
 * @param splitOnHeldItemChange whether a change of tool or hand opens a new operation
 * @param maxChangesPerOperation most changes one operation holds
 */
public record GroupingConfig(
        long relatedWindowMillis,
        long idleTimeoutMillis,
        long maxOperationMillis,
        int spatialRadiusBlocks,
        int movementRadiusBlocks,
        boolean splitOnHeldItemChange,
        int maxChangesPerOperation) {

    public static final GroupingConfig DEFAULT = new GroupingConfig(2000, 2000, 60000, 8, 16, true, 1000);
}
