// Stand-in for Minecraft 1.20.1 (the host): a plain button running its press action on a left click (Button, with its Builder).
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    protected final OnPress f_93717_;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.f_93717_ = onPress;
    }

    /** onPress */
    public void m_5691_() { f_93717_.m_93750_(this); }

    @Override public void m_5716_(double mouseX, double mouseY) { m_5691_(); }

    /** builder */
    public static Builder m_253074_(Component message, OnPress onPress) { return new Builder(message, onPress); }

    public interface OnPress {
        void m_93750_(Button button);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, width = 150, height = 20;

        public Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** pos */
        public Builder m_252794_(int x, int y) { this.x = x; this.y = y; return this; }
        /** size */
        public Builder m_253046_(int width, int height) { this.width = width; this.height = height; return this; }
        /** bounds */
        public Builder m_252987_(int x, int y, int width, int height) { return m_252794_(x, y).m_253046_(width, height); }
        /** build */
        public Button m_253136_() { return new Button(x, y, width, height, message, onPress); }
    }
}
