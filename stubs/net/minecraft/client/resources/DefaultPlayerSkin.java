// Stand-in for Minecraft 1.20.1 (the host): the default skin and model a player gets from its UUID (DefaultPlayerSkin).
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    private static final ResourceLocation STEVE = new ResourceLocation("textures/entity/steve.png");
    private static final ResourceLocation ALEX = new ResourceLocation("textures/entity/alex.png");

    private static boolean isAlex(UUID id) { return (id.hashCode() & 1) == 1; }

    /** getDefaultSkin(UUID) */
    public static ResourceLocation m_118627_(UUID id) { return isAlex(id) ? ALEX : STEVE; }

    /** getSkinModelName(UUID) */
    public static String m_118629_(UUID id) { return isAlex(id) ? "slim" : "default"; }
}
