// Stand-in for Minecraft 1.20.1 (the host): the game mode of a server player, and its breaking of blocks as its client asks.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    private BlockPos destroyPos;
    private long destroyProgressStart;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType m_9290_() { return gameModeForPlayer; }

    void set(GameType mode) { this.gameModeForPlayer = mode; }

    /**
     * handleBlockBreakAction: a START (the attack key on the block) posts Forge's LeftClickBlock, and unless it is canceled
     * breaks a creative player's block at once, or another's whose progress (getDestroyProgress) reaches 1 in a tick; a STOP
     * (its client's progress reached 1) breaks it once the ticks since the start bring its progress to 0.7.
     */
    public void m_214168_(BlockPos pos, PlayerInteractEvent.LeftClickBlock.Action action, Direction face) {
        // Unlike the game, no reach, build-permission or world-border check is made before
        // breaking, and no block acknowledgement is sent back to the client.
        Level level = player.m_9236_();
        BlockState state = level.m_8055_(pos);
        if (action == PlayerInteractEvent.LeftClickBlock.Action.START) {
            if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, face, action))) return;
            destroyPos = pos;
            destroyProgressStart = level.m_46467_();
            if (gameModeForPlayer == GameType.CREATIVE) {
                m_9280_(pos);
                return;
            }
        }
        float ticks = level.m_46467_() - destroyProgressStart + 1;
        if (pos.equals(destroyPos) && !state.m_60795_()
                && state.m_60625_(player, level, pos) * ticks >= (action == PlayerInteractEvent.LeftClickBlock.Action.START ? 1 : 0.7F))
            m_9280_(pos);
    }

    /**
     * destroyBlock: Forge's BreakEvent first (canceled, the block stays); then, for a player not in creative, the held item's
     * mineBlock, and the block's onDestroyedByPlayer removes it; a player not in creative who may harvest it gets its drops
     * (playerDestroy).
     */
    public boolean m_9280_(BlockPos pos) {
        Level level = player.m_9236_();
        BlockState state = level.m_8055_(pos);
        // Unlike the game's destroyBlock, the adventure-mode and operator-block checks are not
        // made, and no experience is dropped after the block goes.
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player))) return false;
        BlockEntity be = level.m_7702_(pos);
        ItemStack held = player.m_21205_(), tool = held.m_41777_();
        boolean harvest = gameModeForPlayer != GameType.CREATIVE && state.m_60734_().canHarvestBlock(state, level, pos, player);
        if (gameModeForPlayer != GameType.CREATIVE) held.m_41720_().m_6813_(held, level, state, pos, player);
        if (state.m_60734_().onDestroyedByPlayer(state, level, pos, player, harvest, level.m_6425_(pos)) && harvest)
            state.m_60734_().m_6240_(level, player, pos, state, be, tool);
        return true;
    }
}
