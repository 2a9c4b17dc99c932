// Stand-in for Minecraft's net.minecraft.client.KeyMapping: a named key that counts its clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final Map<String, KeyMapping> REGISTERED = new LinkedHashMap<>();

    private final String name;
    private final int key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.name = name;
        this.key = key;
    }

    /** True once per click made since the last call that returned true. */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** Stand-in: adds a mapping to the controls; a later one with the same name replaces it. */
    public static KeyMapping add(KeyMapping mapping) {
        REGISTERED.put(mapping.name, mapping);
        return mapping;
    }

    /** A press of this key: clicks every registered mapping bound to it; false if none is. */
    public static boolean click(int key) {
        boolean bound = false;
        for (KeyMapping mapping : REGISTERED.values()) {
            if (mapping.key == key) {
                mapping.clickCount++;
                bound = true;
            }
        }
        return bound;
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
