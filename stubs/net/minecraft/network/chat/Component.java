// Stand-in for Minecraft 1.20.1 (the host): a chat component (Component): contents, style and siblings, with its plain text and JSON form, written from the mod's callers.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import javax.annotation.Nullable;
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

        // Reads the JSON chat format back (what m_130703_ writes; a bare string or array is read as Minecraft does).
        @Nullable
        public static MutableComponent m_130701_(String json) {
            JsonElement e = JsonParser.parseString(json);
            return e.isJsonNull() ? null : fromJson(e);
        }

        private static MutableComponent fromJson(JsonElement e) {
            if (e.isJsonPrimitive()) return Component.m_237113_(e.getAsString());
            if (e.isJsonArray()) {
                MutableComponent first = null;
                for (JsonElement part : e.getAsJsonArray()) {
                    MutableComponent c = fromJson(part);
                    if (first == null) first = c; else first.m_7220_(c);
                }
                // An empty array gives an empty literal here, while Minecraft throws a
                // JsonParseException.
                return first == null ? Component.m_237119_() : first;
            }
            JsonObject o = e.getAsJsonObject();
            MutableComponent c;
            if (o.has("translate")) {
                List<Object> args = new ArrayList<>();
                if (o.has("with"))
                    for (JsonElement a : o.getAsJsonArray("with")) args.add(a.isJsonPrimitive() ? a.getAsString() : fromJson(a));
                c = Component.m_237110_(o.get("translate").getAsString(), args.toArray());
            } else {
                // An object with neither key becomes an empty literal here, while Minecraft also
                // reads score, selector, keybind and nbt contents and throws on anything else.
                c = Component.m_237113_(o.has("text") ? o.get("text").getAsString() : "");
            }
            // Only "#RRGGBB" colours are read, so a named colour such as "red" gives no colour
            // here, while Minecraft reads it; click, hover, insertion and font entries are
            // dropped.
            String color = o.has("color") ? o.get("color").getAsString() : "";
            c.m_6270_(new Style(color.startsWith("#") ? Integer.valueOf(color.substring(1), 16) : null,
                    flag(o, "bold"), flag(o, "italic"), flag(o, "underlined"), flag(o, "strikethrough"), flag(o, "obfuscated")));
            if (o.has("extra")) for (JsonElement x : o.getAsJsonArray("extra")) c.m_7220_(fromJson(x));
            return c;
        }

        private static Boolean flag(JsonObject o, String name) { return o.has(name) ? o.get(name).getAsBoolean() : null; }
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
            // Always written as "#RRGGBB", while Minecraft writes a formatting colour by its name.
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
