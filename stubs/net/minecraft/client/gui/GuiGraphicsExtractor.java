// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphicsExtractor: records the text of a frame.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphicsExtractor {
    public record Text(String text, int x, int y) {
    }

    public final List<Text> texts = new ArrayList<>();
    private final int width;
    private final int height;

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    /** A fill shows no text, so it leaves nothing in the record. */
    public void fill(int x0, int y0, int x1, int y1, int argb) {
    }

    /**
     * The colour is ignored; Minecraft's version draws the text in that colour.
     */
    public void text(Font font, Component text, int x, int y, int argb) {
        texts.add(new Text(text.getString(), x, y));
    }

    public void centeredText(Font font, Component text, int centreX, int y, int argb) {
        centred(font, text.getString(), centreX, y);
    }

    public void centeredText(Font font, FormattedCharSequence text, int centreX, int y, int argb) {
        StringBuilder plain = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            plain.appendCodePoint(codePoint);
            return true;
        });
        centred(font, plain.toString(), centreX, y);
    }

    private void centred(Font font, String text, int centreX, int y) {
        texts.add(new Text(text, centreX - font.width(text) / 2, y));
    }
}
