// Stand-in for Minecraft's font (net.minecraft.client.gui.Font): every character is the same width.
package net.minecraft.client.gui;

import java.util.List;

import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;

    public int width(String text) {
        // Each code point counts six pixels, unlike Minecraft's font, whose glyphs have their own
        // widths.
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        return getSplitter().splitLines(text, maxWidth, Style.EMPTY).stream()
                .map(line -> sequence(line.getString()))
                .toList();
    }

    public StringSplitter getSplitter() {
        return new StringSplitter(this);
    }

    private static FormattedCharSequence sequence(String text) {
        return sink -> {
            int index = 0;
            for (int codePoint : text.codePoints().toArray()) {
                if (!sink.accept(index++, Style.EMPTY, codePoint)) {
                    return false;
                }
            }
            return true;
        };
    }
}
