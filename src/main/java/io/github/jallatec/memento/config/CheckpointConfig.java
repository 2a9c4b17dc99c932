package io.github.jallatec.memento.config;

/**
 * @param checkpointLimit most checkpoints one player keeps
 * @param maxLabelLength longest checkpoint name, after stripping spaces
 */
public record CheckpointConfig(int checkpointLimit, int maxLabelLength) {

    public static final CheckpointConfig DEFAULT = new CheckpointConfig(10, 64);
}
