// Stand-in for Minecraft 1.20.1's DeathScreen: the respawn and title buttons (respawn or spectate), labelled by their translation keys;
// the respawn button respawns the player on the server.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.LocalConnection;
import net.minecraftforge.network.NetworkDirection;

public class DeathScreen extends Screen {
    private final boolean hardcore;

    public DeathScreen(Component causeOfDeath, boolean hardcore) {
        super(Component.m_237115_(hardcore ? "deathScreen.title.hardcore" : "deathScreen.title"));
        this.hardcore = hardcore;
    }

    @Override
    protected void m_7856_() {
        // Both buttons are active at once, unlike the game, which enables them only after a short
        // delay.
        m_142416_(Button.m_253074_(Component.m_237115_(hardcore ? "deathScreen.spectate" : "deathScreen.respawn"), this::respawn).m_252987_(f_96543_ / 2 - 100, f_96544_ / 4 + 72, 200, 20).m_253136_());
        // Only closes the screen, unlike the game, which leaves the world for the title screen.
        m_142416_(Button.m_253074_(Component.m_237115_("deathScreen.titleScreen"), button -> f_96541_.m_91152_(null))
                .m_252987_(f_96543_ / 2 - 100, f_96544_ / 4 + 96, 200, 20).m_253136_());
    }

    /** The server respawns the player; on its answer the screen closes. */
    private void respawn(Button button) {
        button.f_93623_ = false;
        LocalConnection.enqueue(NetworkDirection.PLAY_TO_SERVER, () -> {
            ServerPlayer player = LocalConnection.player();
            player.f_8924_.m_6846_().m_11236_(player, false);
            LocalConnection.enqueue(NetworkDirection.PLAY_TO_CLIENT, () -> f_96541_.m_91152_(null));
        });
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
