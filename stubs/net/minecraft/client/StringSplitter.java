// Stand-in for Minecraft 1.20.1's StringSplitter: wraps text into lines by the font's widths.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final Font font;

    public StringSplitter(Font font) {
        this.font = font;
    }

    /** splitLines */
    public List<FormattedText> m_92432_(String text, int maxWidth, Style style) {
        List<FormattedText> lines = new ArrayList<>();
        // The style is ignored and each line is plain text, unlike Minecraft, which carries the
        // style onto the lines.
        for (String line : wrap(text, maxWidth)) lines.add(() -> line);
        return lines;
    }

    /** Breaks at newlines, then at the last space that fits (or mid-word when a word is too long). */
    public List<String> wrap(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String rest = paragraph;
            while (font.m_92895_(rest) > maxWidth) {
                String fits = font.m_92834_(rest, maxWidth);
                int cut = fits.lastIndexOf(' ');
                if (cut <= 0) cut = Math.max(1, fits.length());
                lines.add(rest.substring(0, cut));
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(rest);
        }
        return lines;
    }
}
