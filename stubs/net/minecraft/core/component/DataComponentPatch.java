// Stand-in for Minecraft's net.minecraft.core.component.DataComponentPatch: the data a stack carries beyond its type.
package net.minecraft.core.component;

/** Nothing in the stand-in renames or enchants, so every stack's patch holds no entries. */
public record DataComponentPatch() {
    public static final DataComponentPatch EMPTY = new DataComponentPatch();

    public boolean isEmpty() {
        return true;
    }
}
