// Stand-in for Minecraft 1.20.1's SpriteSet: the sprites of a particle type (the stand-in loads none).
package net.minecraft.client.particle;

/**
 * It has no methods here; Minecraft's SpriteSet gives a sprite by age or at random.
 */
public interface SpriteSet {
}
