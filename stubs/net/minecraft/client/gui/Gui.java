// Stand-in for Minecraft's net.minecraft.client.gui.Gui: holds the open screen.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The open screen, or null in the game. */
    public Screen screen() {
        return screen;
    }

    /** Opens the screen, laid out at the fixed GUI size; null closes it. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(minecraft, Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
        }
    }
}
