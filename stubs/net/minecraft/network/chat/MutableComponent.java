// Stand-in for Minecraft 1.20.1 (the host): a chat component that can be styled and appended to (MutableComponent), written from the mod's callers.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    MutableComponent(ComponentContents contents) { this.contents = contents; }

    @Override public ComponentContents m_214077_() { return contents; }
    @Override public Style m_7383_() { return style; }
    @Override public List<Component> siblings() { return siblings; }
    @Override public MutableComponent m_6881_() {
        MutableComponent c = new MutableComponent(contents);
        c.style = style;
        // Siblings are deep-copied here, while Minecraft's copy puts the same sibling objects into
        // a new list.
        for (Component s : siblings) c.siblings.add(s.m_6881_());
        return c;
    }

    public MutableComponent m_6270_(Style s) { this.style = s; return this; }
    public MutableComponent m_7220_(Component c) { siblings.add(c); return this; }
    public MutableComponent m_130946_(String s) { return m_7220_(Component.m_237113_(s)); }
    public MutableComponent m_130938_(UnaryOperator<Style> f) { return m_6270_(f.apply(style)); }
    public MutableComponent m_130940_(ChatFormatting f) { return m_6270_(style.m_131140_(f)); }
    public MutableComponent m_130944_(ChatFormatting... fs) {
        for (ChatFormatting f : fs) m_130940_(f);
        return this;
    }

    // Mojang names used by the GUI code.
    public MutableComponent append(String s) { return m_130946_(s); }
    public MutableComponent withStyle(UnaryOperator<Style> f) { return m_130938_(f); }
    public MutableComponent withStyle(ChatFormatting... f) { return m_130944_(f); }

    // Its debug form, as the game's (the contents, then the siblings), not its text: that is getString().
    @Override public String toString() { return siblings.isEmpty() ? contents.toString() : contents + "[siblings=" + siblings + "]"; }
    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent m && m.contents.equals(contents) && m.style.equals(style) && m.siblings.equals(siblings);
    }
    @Override public int hashCode() { return java.util.Objects.hash(contents, style, siblings); }
}
