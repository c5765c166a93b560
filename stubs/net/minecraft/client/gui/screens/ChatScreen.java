// Stand-in for Minecraft 1.20.1 (the host): the chat screen, keeping the text it opened with (ChatScreen).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    protected final String f_95576_;

    public ChatScreen(String initial) {
        super(Component.m_237115_("chat_screen.title"));
        this.f_95576_ = initial;
    }
}
