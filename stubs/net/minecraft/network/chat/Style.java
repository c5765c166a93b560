// Stand-in for Minecraft 1.20.1 (the host): the style of a chat component (Style: colour, bold, italic...), immutable, written from the mod's callers.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Holds no click or hover event, insertion or font, all of which Minecraft's Style also carries.
 */
public final class Style {
    public static final Style f_131099_ = new Style(null, null, null, null, null, null);
    final Integer color;
    final Boolean bold, italic, underlined, strikethrough, obfuscated;

    Style(Integer color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated) {
        this.color = color; this.bold = bold; this.italic = italic; this.underlined = underlined; this.strikethrough = strikethrough; this.obfuscated = obfuscated;
    }

    public Style m_178520_(int rgb) { return new Style(rgb, bold, italic, underlined, strikethrough, obfuscated); }
    public Style withColor(int rgb) { return m_178520_(rgb); }
    public Style withBold(Boolean b) { return m_131136_(b); }
    public Style m_131136_(Boolean b) { return new Style(color, b, italic, underlined, strikethrough, obfuscated); }
    public Style m_131155_(Boolean b) { return new Style(color, bold, b, underlined, strikethrough, obfuscated); }
    public Style m_131140_(ChatFormatting f) {
        switch (f) {
            case BOLD: return m_131136_(true);
            case ITALIC: return m_131155_(true);
            case UNDERLINE: return new Style(color, bold, italic, true, strikethrough, obfuscated);
            case STRIKETHROUGH: return new Style(color, bold, italic, underlined, true, obfuscated);
            case OBFUSCATED: return new Style(color, bold, italic, underlined, strikethrough, true);
            case RESET: return f_131099_;
            // Keeps only the RGB value, while Minecraft keeps a colour that still knows its
            // formatting name.
            default: return m_178520_(f.color());
        }
    }

    @Override public boolean equals(Object o) {
        return o instanceof Style s && java.util.Objects.equals(color, s.color) && java.util.Objects.equals(bold, s.bold)
                && java.util.Objects.equals(italic, s.italic) && java.util.Objects.equals(underlined, s.underlined)
                && java.util.Objects.equals(strikethrough, s.strikethrough) && java.util.Objects.equals(obfuscated, s.obfuscated);
    }
    @Override public int hashCode() { return java.util.Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated); }
}
