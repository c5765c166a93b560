// Stand-in for Minecraft 1.20.1 (the host): an online player's entry in the client's player list, keeping its profile, game mode and skin (PlayerInfo).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.GameType;

public class PlayerInfo {
    private final GameProfile profile;
    private GameType gameMode = GameType.SURVIVAL;
    private ResourceLocation skin;
    private String skinModel;

    public PlayerInfo(GameProfile profile, boolean enforcesSecureChat) {
        this.profile = profile;
    }

    /** getProfile */
    public GameProfile m_105312_() { return profile; }

    /** getGameMode, setGameMode */
    public GameType m_105325_() { return gameMode; }
    public void m_105317_(GameType gameMode) { this.gameMode = gameMode; }

    /** Host: the player's skin texture arrived, with its model ("default" or "slim"). */
    public void setSkin(ResourceLocation skin, String model) {
        this.skin = skin;
        this.skinModel = model;
    }

    /** isSkinLoaded */
    public boolean m_105335_() { return skin != null; }

    /** getModelName: the default one for the UUID until the skin has come. */
    public String m_105336_() { return skinModel == null ? DefaultPlayerSkin.m_118629_(profile.getId()) : skinModel; }

    /** getSkinLocation */
    public ResourceLocation m_105337_() { return skin == null ? DefaultPlayerSkin.m_118627_(profile.getId()) : skin; }
}
