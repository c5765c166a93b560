// Stand-in for Minecraft 1.20.1's Font: text widths by a simple rule (6 pixels a character, formatting codes take none), word wrapping; drawing does nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.StringSplitter;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
    private static final int CHAR_WIDTH = 6;
    /** lineHeight */
    public final int f_92710_ = 9;
    private final StringSplitter splitter = new StringSplitter(this);

    /** width(String) */
    public int m_92895_(String text) {
        if (text == null) return 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) {
                i++;
            } else {
                width += CHAR_WIDTH;
            }
        }
        return width;
    }

    public int width(String text) {
        return m_92895_(text);
    }

    /** width(FormattedText) */
    public int m_92852_(FormattedText text) {
        return m_92895_(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return m_92895_(text.text());
    }

    /** plainSubstrByWidth: the longest start of the text that fits */
    public String m_92834_(String text, int maxWidth) {
        int end = 0;
        while (end < text.length() && m_92895_(text.substring(0, end + 1)) <= maxWidth) end++;
        return text.substring(0, end);
    }

    /** split: the text wrapped into lines at most maxWidth wide */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        // Each line is plain text with the formatting dropped, unlike Minecraft, which keeps each
        // character's style on the split lines.
        for (String line : splitter.wrap(text.getString(), maxWidth)) lines.add(() -> line);
        return lines;
    }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        return m_92923_(text, maxWidth);
    }

    /** getSplitter */
    public StringSplitter m_92865_() {
        return splitter;
    }

    /** drawInBatch: draws nothing, gives back the x after the text */
    public int m_271703_(String text, float x, float y, int color, boolean shadow, Matrix4f matrix, MultiBufferSource buffers,
            DisplayMode mode, int background, int light) {
        return (int) x + m_92895_(text) + (shadow ? 1 : 0);
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}
