// Stand-in for Minecraft 1.20.1's PlayerInfo: an online player's profile, skin and game mode as the client knows them.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.GameType;

public class PlayerInfo {
    private final GameProfile profile;
    private ResourceLocation skin;
    private String skinModel;
    private GameType gameMode = GameType.SURVIVAL;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    /** getProfile */
    public GameProfile m_105312_() {
        return profile;
    }

    /** isSkinLoaded */
    public boolean m_105335_() {
        // Nothing here ever sets the skin, so this is always false and the default skin and model
        // are always used; Minecraft loads the skin for the profile.
        return skin != null;
    }

    /** getSkinLocation: the default skin until one is loaded */
    public ResourceLocation m_105337_() {
        return skin != null ? skin : DefaultPlayerSkin.m_118627_(profile.getId());
    }

    /** getModelName */
    public String m_105336_() {
        return skinModel != null ? skinModel : DefaultPlayerSkin.m_118629_(profile.getId());
    }

    public GameType getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
    }
}
