// Stand-in for Minecraft 1.20.1's EditBox: a one-line text field keeping its value, cursor, limits, filter and responder; typing and editing keys work.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Six keys are handled; others don't get through and modifiers are ignored. The game also selects
 * with shift, moves or deletes by word with control, and handles Ctrl-A, C, V and X.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean isEditable = true;
    private int cursorPos;
    private int textColor = 14737632;
    private int frame;
    private Predicate<String> filter = Objects::nonNull;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setValue */
    public void m_94144_(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        onValueChange();
    }

    /** getValue */
    public String m_94155_() {
        return value;
    }

    /** setMaxLength */
    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            cursorPos = Math.min(cursorPos, length);
            onValueChange();
        }
    }

    /** setVisible */
    public void m_94194_(boolean visible) {
        this.f_93624_ = visible;
    }

    /** isVisible */
    public boolean m_94213_() {
        return f_93624_;
    }

    /** setBordered */
    public void m_94182_(boolean bordered) {
        this.bordered = bordered;
    }

    /** setTextColor */
    public void m_94202_(int color) {
        this.textColor = color;
    }

    /** setEditable */
    public void m_94186_(boolean editable) {
        this.isEditable = editable;
    }

    /** setHint */
    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    /** setResponder */
    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    /** setFilter */
    public void m_94153_(Predicate<String> filter) {
        this.filter = filter;
    }

    /** tick: the cursor blink */
    public void m_94120_() {
        frame++;
    }

    private void onValueChange() {
        if (responder != null) responder.accept(value);
    }

    private void insertText(String text) {
        String inserted = value.substring(0, cursorPos) + text + value.substring(cursorPos);
        // Text that would pass the maximum length is refused whole, unlike the game, which inserts
        // as much of it as fits.
        if (inserted.length() > maxLength || !filter.test(inserted)) return;
        value = inserted;
        cursorPos += text.length();
        onValueChange();
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!m_94213_() || !m_93696_() || !isEditable) return false;
        if (codePoint < 32 || codePoint == 127 || codePoint == '\u00a7') return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!m_94213_() || !m_93696_()) return false;
        switch (keyCode) {
            case 259 -> { // backspace
                if (isEditable && cursorPos > 0) {
                    String removed = value.substring(0, cursorPos - 1) + value.substring(cursorPos);
                    if (filter.test(removed)) {
                        value = removed;
                        cursorPos--;
                        onValueChange();
                    }
                }
                return true;
            }
            case 261 -> { // delete
                if (isEditable && cursorPos < value.length()) {
                    String removed = value.substring(0, cursorPos) + value.substring(cursorPos + 1);
                    if (filter.test(removed)) {
                        value = removed;
                        onValueChange();
                    }
                }
                return true;
            }
            case 262 -> { // right
                cursorPos = Math.min(value.length(), cursorPos + 1);
                return true;
            }
            case 263 -> { // left
                cursorPos = Math.max(0, cursorPos - 1);
                return true;
            }
            case 268 -> { // home
                cursorPos = 0;
                return true;
            }
            case 269 -> { // end
                cursorPos = value.length();
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!m_94213_()) return false;
        boolean over = mouseX >= m_252754_() && mouseX < m_252754_() + f_93618_ && mouseY >= m_252907_() && mouseY < m_252907_() + f_93619_;
        m_93692_(over);
        if (over && button == 0) {
            int relative = (int) mouseX - m_252754_() - (bordered ? 4 : 0);
            // Counts from the start of the value with no horizontal scroll offset, unlike the
            // game, which adds the part scrolled out of view.
            cursorPos = font.m_92834_(value, relative).length();
            return true;
        }
        return false;
    }

    /**
     * Draws nothing, unlike the game, which draws the border, text, hint and blinking cursor.
     */
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }
}
