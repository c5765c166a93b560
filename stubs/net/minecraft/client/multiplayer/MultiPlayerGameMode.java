// Stand-in for Minecraft 1.20.1's MultiPlayerGameMode: the client's game mode, its breaking of blocks (told to the server's
// player, as the game's action packets) and its container button clicks.
package net.minecraft.client.multiplayer;

import java.util.function.BiConsumer;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.network.LocalConnection;
import net.minecraftforge.network.NetworkDirection;

public class MultiPlayerGameMode {
    private GameType localPlayerMode;
    private final BiConsumer<Integer, Integer> buttonClicks;
    private BlockPos destroyBlockPos;
    private float destroyProgress;
    private int destroyDelay;
    private boolean isDestroying;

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

    /**
     * startDestroyBlock: Forge's LeftClickBlock (START) goes to the client's player and the server is told (which breaks a
     * creative player's block at once); another player's block is being broken from now on, unless it already is. A spectator
     * breaks nothing.
     */
    public boolean m_105269_(BlockPos pos, Direction face) {
        if (localPlayerMode == GameType.SPECTATOR) return false;
        if (localPlayerMode == GameType.CREATIVE) destroyDelay = 5;
        else if (isDestroying && pos.equals(destroyBlockPos)) return true;
        else {
            isDestroying = true;
            destroyBlockPos = pos;
            // In this stub the first hit adds no progress, so a block breaks no sooner than the
            // next continueDestroyBlock; in Minecraft a block whose progress reaches 1 on the
            // first hit breaks at once.
            destroyProgress = 0;
        }
        PlayerInteractEvent.LeftClickBlock.Action action = PlayerInteractEvent.LeftClickBlock.Action.START;
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(Minecraft.m_91087_().f_91074_, pos, face, action));
        LocalConnection.enqueue(NetworkDirection.PLAY_TO_SERVER, () -> LocalConnection.player().f_8941_.m_214168_(pos, action, face));
        return true;
    }

    /**
     * continueDestroyBlock, each tick the attack key is held on a block: a creative player starts again every 5 ticks; another's
     * progress grows by the block's getDestroyProgress, and at 1 the server is told to stop (to break it), 5 ticks before the next.
     */
    public boolean m_105283_(BlockPos pos, Direction face) {
        if (destroyDelay > 0) {
            destroyDelay--;
            return true;
        }
        if (localPlayerMode == GameType.CREATIVE || !isDestroying || !pos.equals(destroyBlockPos)) return m_105269_(pos, face);
        Minecraft minecraft = Minecraft.m_91087_();
        destroyProgress += minecraft.f_91073_.m_8055_(pos).m_60625_(minecraft.f_91074_, minecraft.f_91073_, pos);
        if (destroyProgress < 1) return true;
        isDestroying = false;
        destroyDelay = 5;
        LocalConnection.enqueue(NetworkDirection.PLAY_TO_SERVER,
                () -> LocalConnection.player().f_8941_.m_214168_(pos, PlayerInteractEvent.LeftClickBlock.Action.STOP, face));
        return true;
    }

    /** stopDestroyBlock: the attack key is up or off the block, and the breaking ends */
    public void m_105276_() {
        // No abort is sent to the server here, unlike Minecraft, whose stopDestroyBlock sends an
        // abort action when a block was being broken.
        isDestroying = false;
        destroyProgress = 0;
    }

    /** handleInventoryButtonClick */
    public void m_105208_(int containerId, int buttonId) {
        buttonClicks.accept(containerId, buttonId);
    }
}
