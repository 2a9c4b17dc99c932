// Stand-in for Minecraft's net.minecraft.core.component.DataComponentPatch: the data a stack carries beyond its type.
package net.minecraft.core.component;

import java.util.Map;

/** Nothing in the stand-in renames or enchants, so every stack's patch holds no entries. */
public record DataComponentPatch(Map<String, String> entries) {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    public boolean isEmpty() {
        return entries.isEmpty();
    }
}
