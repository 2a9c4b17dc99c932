// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry: only what the mod calls.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {
    }

    public static void addLast(Identifier id, HudElement element) {
        if (ELEMENTS.putIfAbsent(id, element) != null) {
            throw new IllegalArgumentException("HUD element " + id + " is already registered");
        }
    }

    /** Stand-in: the elements in drawing order, for the client's frame. */
    public static Collection<HudElement> elements() {
        return ELEMENTS.values();
    }
}
