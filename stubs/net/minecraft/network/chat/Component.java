// Stand-in for Minecraft 1.20.1 (the host): a chat component (Component): contents, style and siblings, with its plain text and JSON form, written from the mod's callers.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.List;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    ComponentContents m_214077_();
    Style m_7383_();
    List<Component> siblings();
    MutableComponent m_6881_();

    // The plain text: the contents, then the siblings.
    @Override default String getString() {
        StringBuilder b = new StringBuilder(m_214077_().text());
        for (Component c : siblings()) b.append(c.getString());
        return b.toString();
    }
    default FormattedCharSequence m_7532_() { String s = getString(); return () -> s; }
    // Mojang names used by the GUI code.
    default MutableComponent copy() { return m_6881_(); }
    default FormattedCharSequence getVisualOrderText() { return m_7532_(); }

    static MutableComponent m_237113_(String text) { return new MutableComponent(new ComponentContents.Literal(text)); }
    static MutableComponent literal(String text) { return m_237113_(text); }
    static MutableComponent translatable(String key) { return m_237115_(key); }
    static MutableComponent m_237119_() { return m_237113_(""); }
    static MutableComponent m_237115_(String key) { return m_237110_(key); }
    static MutableComponent m_237110_(String key, Object... args) { return new MutableComponent(new TranslatableContents(key, args)); }

    // Writes components as the JSON chat format.
    class Serializer {
        private Serializer() {}

        public static String m_130703_(Component c) { return m_130716_(c).toString(); }
        public static JsonElement m_130716_(Component c) {
            JsonObject o = new JsonObject();
            if (c.m_214077_() instanceof TranslatableContents t) {
                o.addProperty("translate", t.m_237508_());
                if (t.args().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object a : t.args()) {
                        if (a instanceof Component ac) with.add(m_130716_(ac)); else with.add(String.valueOf(a));
                    }
                    o.add("with", with);
                }
            } else {
                o.addProperty("text", c.m_214077_().text());
            }
            Style s = c.m_7383_();
            if (s.color != null) o.addProperty("color", String.format("#%06X", s.color));
            if (s.bold != null) o.addProperty("bold", s.bold);
            if (s.italic != null) o.addProperty("italic", s.italic);
            if (s.underlined != null) o.addProperty("underlined", s.underlined);
            if (s.strikethrough != null) o.addProperty("strikethrough", s.strikethrough);
            if (s.obfuscated != null) o.addProperty("obfuscated", s.obfuscated);
            if (!c.siblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sib : c.siblings()) extra.add(m_130716_(sib));
                o.add("extra", extra);
            }
            return o;
        }
    }
}
