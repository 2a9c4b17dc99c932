// Stand-in for Fabric API's net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper: only what the mod calls.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private KeyMappingHelper() {
    }

    /** Adds the mapping to the client's controls, so presses of its key click it. */
    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        return KeyMapping.add(mapping);
    }
}
