// Stand-in for Minecraft 1.20.1 (the host): a plain text box keeping its text, cursor, selection, filter, responder, max length and flags (EditBox); drawing does nothing.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int frame;
    private boolean bordered = true;
    private boolean isEditable = true;
    private int cursorPos;
    private int highlightPos;
    private int textColor = 0xE0E0E0;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setResponder */
    public void m_94151_(Consumer<String> responder) { this.responder = responder; }
    /** setFilter */
    public void m_94153_(Predicate<String> filter) { this.filter = filter; }
    /** tick */
    public void m_94120_() { ++frame; }

    /** setValue: refused by the filter, the text stays; cut to the max length. */
    public void m_94144_(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        highlightPos = cursorPos;
        onValueChange(text);
    }

    /** getValue */
    public String m_94155_() { return value; }

    /** insertText: replaces the selection with as much of the text as fits, if the filter takes the result. */
    public void m_94164_(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        StringBuilder clean = new StringBuilder();
        for (char c : text.toCharArray()) if (allowed(c)) clean.append(c);
        String add = clean.toString();
        if (add.length() > room) add = add.substring(0, Math.max(0, room));
        String next = new StringBuilder(value).replace(start, end, add).toString();
        if (!filter.test(next)) return;
        value = next;
        cursorPos = highlightPos = start + add.length();
        onValueChange(value);
    }

    private static boolean allowed(char c) { return c != 167 && c >= ' ' && c != 127; }

    private void onValueChange(String text) {
        if (responder != null) responder.accept(text);
    }

    /** Deletes the selection, or count characters from the cursor (negative: before it). */
    private void deleteChars(int count) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) {
            m_94164_("");
            return;
        }
        int to = Math.max(0, Math.min(value.length(), cursorPos + count));
        int start = Math.min(to, cursorPos);
        int end = Math.max(to, cursorPos);
        if (start == end) return;
        String next = new StringBuilder(value).delete(start, end).toString();
        if (!filter.test(next)) return;
        value = next;
        cursorPos = highlightPos = start;
        onValueChange(value);
    }

    private void moveCursor(int to, boolean select) {
        cursorPos = Math.max(0, Math.min(value.length(), to));
        if (!select) highlightPos = cursorPos;
    }

    /** canConsumeInput */
    public boolean m_94204_() { return m_94213_() && m_93696_() && isEditable; }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!m_94204_()) return false;
        boolean shift = (modifiers & 1) != 0;
        boolean ctrl = (modifiers & 2) != 0;
        switch (keyCode) {
            case 65: // A
                if (!ctrl) return false;
                cursorPos = value.length();
                highlightPos = 0;
                return true;
            case 259: deleteChars(-1); return true; // backspace
            case 261: deleteChars(1); return true; // delete
            case 262: moveCursor(cursorPos + 1, shift); return true; // right
            case 263: moveCursor(cursorPos - 1, shift); return true; // left
            case 268: moveCursor(0, shift); return true; // home
            case 269: moveCursor(value.length(), shift); return true; // end
            default: return false;
        }
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (!m_94204_()) return false;
        if (allowed(c)) {
            m_94164_(Character.toString(c));
            return true;
        }
        return false;
    }

    /** onClick: the cursor goes to the end of the text (no font metrics here). */
    @Override
    public void m_5716_(double mouseX, double mouseY) { moveCursor(value.length(), false); }

    /** setBordered, setMaxLength, setTextColor, setEditable, isVisible, setVisible, setHint */
    public void m_94182_(boolean bordered) { this.bordered = bordered; }
    public void m_94199_(int length) {
        this.maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            cursorPos = Math.min(cursorPos, length);
            highlightPos = Math.min(highlightPos, length);
            onValueChange(value);
        }
    }
    public void m_94202_(int color) { this.textColor = color; }
    public void m_94186_(boolean editable) { this.isEditable = editable; }
    public boolean m_94213_() { return f_93624_; }
    public void m_94194_(boolean visible) { this.f_93624_ = visible; }
    public void m_257771_(Component hint) { this.hint = hint; }
}
