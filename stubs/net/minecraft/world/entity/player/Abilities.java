// Stand-in for Minecraft 1.20.1 (the host): a player's abilities (flying, may fly, instant build, may build, flying speed).
package net.minecraft.world.entity.player;

/**
 * Lacks the game's invulnerable flag and walking speed.
 */
public class Abilities {
    public boolean f_35935_;
    public boolean f_35936_;
    public boolean f_35937_;
    public boolean f_35938_ = true;

    /** getFlyingSpeed: the game's default, which nothing here changes */
    public float m_35942_() { return 0.05F; }
}
