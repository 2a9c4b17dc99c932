package io.github.jallatec.memento.config;

/**
 * @param maxPreviewBlocks most blocks one preview shows
 * @param blocksPerBatch most blocks a preview session hands on per pump
 */
public record PreviewConfig(int maxPreviewBlocks, int blocksPerBatch) {

    public static final PreviewConfig DEFAULT = new PreviewConfig(500, 100);
}
