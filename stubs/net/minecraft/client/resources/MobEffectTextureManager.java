// Stand-in for Minecraft 1.20.1's MobEffectTextureManager: the effect icons' atlas.
package net.minecraft.client.resources;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.registries.ForgeRegistries;

public class MobEffectTextureManager {
    private final TextureAtlas atlas = new TextureAtlas(new ResourceLocation("textures/atlas/mob_effects.png"));

    /** get: the icon named after the effect's registry name */
    public TextureAtlasSprite m_118732_(MobEffect effect) {
        return atlas.m_118316_(ForgeRegistries.MOB_EFFECTS.getKey(effect));
    }
}
