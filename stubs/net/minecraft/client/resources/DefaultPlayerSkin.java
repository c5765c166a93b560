// Stand-in for Minecraft 1.20.1's DefaultPlayerSkin: Steve or Alex, chosen from the player's id as vanilla does.
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    private static final ResourceLocation STEVE_SKIN_LOCATION = new ResourceLocation("textures/entity/player/wide/steve.png");
    private static final ResourceLocation ALEX_SKIN_LOCATION = new ResourceLocation("textures/entity/player/slim/alex.png");

    private static boolean isAlex(UUID id) {
        return (id.hashCode() & 1) == 1;
    }

    /** getDefaultSkin */
    public static ResourceLocation m_118627_(UUID id) {
        return isAlex(id) ? ALEX_SKIN_LOCATION : STEVE_SKIN_LOCATION;
    }

    /** getSkinModelName */
    public static String m_118629_(UUID id) {
        return isAlex(id) ? "slim" : "default";
    }
}
