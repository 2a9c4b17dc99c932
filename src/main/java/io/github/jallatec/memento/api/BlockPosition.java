package io.github.jallatec.memento.api;

/**
 * A block's position in a dimension, as three whole coordinates.
 */
public record BlockPosition(int x, int y, int z) {
}
