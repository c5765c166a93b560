// Stand-in for Minecraft 1.20.1 (the host): a level that can be changed (LevelAccessor), written from the mod's callers.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader {
    boolean m_7731_(BlockPos pos, BlockState state, int flags);
    boolean m_7471_(BlockPos pos, boolean moving);
    /**
     * Abstract here, while the game gives this a default that passes no breaking entity on.
     */
    boolean m_46961_(BlockPos pos, boolean drop);
    boolean m_7967_(Entity entity);
    @Nullable MinecraftServer m_7654_();
    long m_46467_();
    void m_5594_(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);
    void m_5898_(@Nullable Player player, int event, BlockPos pos, int data);
    default void m_46796_(int event, BlockPos pos, int data) { m_5898_(null, event, pos, data); }
}
