// Stand-in for Minecraft 1.20.1's MultiPlayerGameMode: the client's game mode and its container button clicks.
package net.minecraft.client.multiplayer;

import java.util.function.BiConsumer;
import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private GameType localPlayerMode;
    private final BiConsumer<Integer, Integer> buttonClicks;

    /** buttonClicks: where a container button click goes (the host sends it to the server's menu) */
    public MultiPlayerGameMode(GameType mode, BiConsumer<Integer, Integer> buttonClicks) {
        this.localPlayerMode = mode;
        this.buttonClicks = buttonClicks;
    }

    /** setLocalMode */
    public void setLocalMode(GameType mode) {
        this.localPlayerMode = mode;
    }

    /** canHurtPlayer: survival or adventure */
    public boolean m_105205_() {
        return localPlayerMode == GameType.SURVIVAL || localPlayerMode == GameType.ADVENTURE;
    }

    /** handleInventoryButtonClick */
    public void m_105208_(int containerId, int buttonId) {
        buttonClicks.accept(containerId, buttonId);
    }
}
