// Stand-in for Minecraft's net.minecraft.client.StringSplitter: word wrap at the font's fixed width.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final Font font;

    public StringSplitter(Font font) {
        this.font = font;
    }

    /** Breaks the text into lines no wider than maxWidth, at spaces where it can, at newlines always. */
    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        List<FormattedText> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                String joined = line.isEmpty() ? word : line + " " + word;
                if (font.width(joined) <= maxWidth || line.isEmpty() && word.isEmpty()) {
                    line = new StringBuilder(joined);
                    continue;
                }
                if (!line.isEmpty()) {
                    lines.add(Component.literal(line.toString()));
                }
                line = new StringBuilder(word);
                // A word wider than a line is cut wherever it must be.
                while (font.width(line.toString()) > maxWidth && line.length() > 1) {
                    int fits = Math.max(1, maxWidth / Font.CHAR_WIDTH);
                    lines.add(Component.literal(line.substring(0, fits)));
                    line.delete(0, fits);
                }
            }
            lines.add(Component.literal(line.toString()));
        }
        return lines;
    }
}
