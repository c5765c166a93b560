// Stand-in for Minecraft 1.20.1's LocalPlayer: the client's own player, with its input and connection.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class LocalPlayer extends AbstractClientPlayer {
    /** connection */
    public final ClientPacketListener f_108617_;
    /** input */
    public Input f_108618_ = new Input();

    public LocalPlayer(ClientLevel level, ClientPacketListener connection, com.mojang.authlib.GameProfile profile) {
        super(level, profile);
        this.f_108617_ = connection;
    }

    /** closeContainer: back to the inventory menu, with no screen open */
    public void m_6915_() {
        this.f_36096_ = this.f_36095_;
        net.minecraft.client.Minecraft.m_91087_().m_91152_(null);
    }
}
