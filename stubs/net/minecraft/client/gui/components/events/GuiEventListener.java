// Stand-in for Minecraft's net.minecraft.client.gui.components.events.GuiEventListener: what the screens hand input to.
package net.minecraft.client.gui.components.events;

import net.minecraft.client.input.MouseButtonEvent;

public interface GuiEventListener {
    default boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return false;
    }

    /** A key press, by GLFW key code. */
    default boolean keyPressed(int key) {
        return false;
    }

    default boolean charTyped(String text) {
        return false;
    }

    default void setFocused(boolean focused) {
    }

    default boolean isFocused() {
        return false;
    }
}
