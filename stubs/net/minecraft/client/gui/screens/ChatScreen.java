// Stand-in for Minecraft 1.20.1's ChatScreen: the open chat line.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    private final String initial;

    /**
     * The initial text is kept but no input box is built, unlike the game's chat line.
     */
    public ChatScreen(String initial) {
        super(Component.m_237115_("chat_screen.title"));
        this.initial = initial;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
