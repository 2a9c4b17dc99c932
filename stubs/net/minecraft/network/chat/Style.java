// Stand-in for Minecraft's net.minecraft.network.chat.Style: the stand-in's text carries no styling.
package net.minecraft.network.chat;

public final class Style {
    public static final Style EMPTY = new Style();

    private Style() {
    }
}
