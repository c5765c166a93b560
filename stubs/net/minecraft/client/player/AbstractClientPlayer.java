// Stand-in for Minecraft 1.20.1 (the host): a player on the client (AbstractClientPlayer), its skin, model and game mode read from its player-list entry.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import javax.annotation.Nullable;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public abstract class AbstractClientPlayer extends Player {
    @Nullable private PlayerInfo playerInfo;

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, level.m_220360_(), 0.0F, profile);
    }

    /** Host: the player's entry in the connection's player list (the stand-in Minecraft has no connection to look it up in). */
    public void setPlayerInfo(@Nullable PlayerInfo info) { this.playerInfo = info; }

    /** getPlayerInfo */
    @Nullable protected PlayerInfo m_108558_() { return playerInfo; }

    @Override public boolean m_5833_() { return playerInfo != null && playerInfo.m_105325_() == GameType.SPECTATOR; }
    @Override public boolean m_7500_() { return playerInfo != null && playerInfo.m_105325_() == GameType.CREATIVE; }

    // The mod's mixin targets the Mojang names, so they hold the logic and the SRG names delegate.
    public ResourceLocation getSkinTextureLocation() { return playerInfo == null ? DefaultPlayerSkin.m_118627_(m_20148_()) : playerInfo.m_105337_(); }
    public ResourceLocation m_108560_() { return getSkinTextureLocation(); }

    public String getModelName() { return playerInfo == null ? DefaultPlayerSkin.m_118629_(m_20148_()) : playerInfo.m_105336_(); }
    public String m_108564_() { return getModelName(); }
}
