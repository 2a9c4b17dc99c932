// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphicsExtractor: records the text and fills of a frame.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphicsExtractor {
    public record Text(String text, int x, int y, int argb) {
    }

    public record Fill(int x0, int y0, int x1, int y1, int argb) {
    }

    public final List<Text> texts = new ArrayList<>();
    public final List<Fill> fills = new ArrayList<>();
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

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        fills.add(new Fill(x0, y0, x1, y1, argb));
    }

    public void text(Font font, Component text, int x, int y, int argb) {
        texts.add(new Text(text.getString(), x, y, argb));
    }

    public void centeredText(Font font, Component text, int centreX, int y, int argb) {
        centred(font, text.getString(), centreX, y, argb);
    }

    public void centeredText(Font font, FormattedCharSequence text, int centreX, int y, int argb) {
        StringBuilder plain = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            plain.appendCodePoint(codePoint);
            return true;
        });
        centred(font, plain.toString(), centreX, y, argb);
    }

    private void centred(Font font, String text, int centreX, int y, int argb) {
        texts.add(new Text(text, centreX - font.width(text) / 2, y, argb));
    }
}
