// Stand-in for Minecraft 1.20.1 (the host): a translation key with arguments (TranslatableContents); no language is loaded, so its text is the key with its arguments, written from the mod's callers.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) { this.key = key; this.args = args; }

    public String m_237508_() { return key; }
    public Object[] args() { return args; }

    @Override public String text() {
        if (args.length == 0) return key;
        List<String> parts = new ArrayList<>();
        for (Object a : args) parts.add(a instanceof Component c ? c.getString() : String.valueOf(a));
        return key + "[" + String.join(", ", parts) + "]";
    }
}
