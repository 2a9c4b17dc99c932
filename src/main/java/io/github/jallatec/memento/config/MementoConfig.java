package io.github.jallatec.memento.config;

/**
 * All of MEMENTO's settings.
 *
 * @param maxOperations finished operations kept per player
 * @param historyRetentionMillis how long a finished operation is kept; 0 keeps it for good
 */
public record MementoConfig(
        GroupingConfig grouping,
        RestoreConfig restore,
        PreviewConfig preview,
        CheckpointConfig checkpoint,
        int maxOperations,
        long historyRetentionMillis) {

    public static final MementoConfig DEFAULT = new MementoConfig(GroupingConfig.DEFAULT, RestoreConfig.DEFAULT,
            PreviewConfig.DEFAULT, CheckpointConfig.DEFAULT, 100, 7L * 24 * 60 * 60 * 1000);

    public boolean hasTimeRetention() {
        return historyRetentionMillis > 0;
    }
}
