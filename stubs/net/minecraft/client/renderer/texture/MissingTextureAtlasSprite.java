// Stand-in for Minecraft 1.20.1's MissingTextureAtlasSprite: the location of the missing texture.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public final class MissingTextureAtlasSprite {
    private static final ResourceLocation MISSING_TEXTURE_LOCATION = new ResourceLocation("missingno");

    /** getLocation */
    public static ResourceLocation m_118071_() {
        return MISSING_TEXTURE_LOCATION;
    }
}
