// Stand-in for Minecraft 1.20.1's AbstractClientPlayer: a player on the client, with its skin and game mode from the player list.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public abstract class AbstractClientPlayer extends Player {

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        // It starts at the origin with angle 0, unlike Minecraft, which uses the level's shared
        // spawn position and angle.
        super(level, BlockPos.f_121853_, 0.0F, profile);
    }

    /** getPlayerInfo */
    protected PlayerInfo m_108558_() {
        Minecraft minecraft = Minecraft.m_91087_();
        // The info is looked up again on every call, unlike Minecraft, which keeps it once found.
        return minecraft == null || minecraft.m_91403_() == null ? null : minecraft.m_91403_().m_104949_(m_20148_());
    }

    /** getSkinTextureLocation */
    public ResourceLocation m_108560_() {
        PlayerInfo info = m_108558_();
        return info == null ? DefaultPlayerSkin.m_118627_(m_20148_()) : info.m_105337_();
    }

    /** getModelName */
    public String m_108564_() {
        PlayerInfo info = m_108558_();
        return info == null ? DefaultPlayerSkin.m_118629_(m_20148_()) : info.m_105336_();
    }

    @Override
    public boolean m_5833_() {
        PlayerInfo info = m_108558_();
        return info != null && info.getGameMode() == GameType.SPECTATOR;
    }

    @Override
    public boolean m_7500_() {
        PlayerInfo info = m_108558_();
        return info != null && info.getGameMode() == GameType.CREATIVE;
    }
}
