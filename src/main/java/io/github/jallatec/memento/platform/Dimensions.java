/*
 * Turns a server level's dimension key into a DimensionRef built from the key's identifier text.
 */
package io.github.jallatec.memento.platform;

import io.github.jallatec.memento.api.DimensionRef;

import net.minecraft.world.level.Level;

public final class Dimensions {

    private Dimensions() {
    }

    public static DimensionRef of(Level level) {
        // The identifier prints as namespace:path, such as minecraft:overworld.
        return new DimensionRef(level.dimension().identifier().toString());
    }
}
