// Stand-in for Minecraft 1.20.1 (the host): a plain WalkAnimationState (limb swing speed and position).
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    /** Eases the speed toward the target by the given factor and advances the position. */
    public void m_267566_(float target, float factor) {
        this.speedOld = speed;
        this.speed += (target - speed) * factor;
        this.position += speed;
    }

    public float m_267711_(float partialTicks) { return speedOld + (speed - speedOld) * partialTicks; }

    public float m_267590_(float partialTicks) { return position - speed * (1.0F - partialTicks); }
}
