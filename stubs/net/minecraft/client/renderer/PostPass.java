// Stand-in for Minecraft 1.20.1's PostPass: one pass of a post effect, running its effect program.
package net.minecraft.client.renderer;

public class PostPass {
    private final EffectInstance effect;

    public PostPass(String name) {
        this.effect = new EffectInstance(name);
    }

    /** getEffect */
    public EffectInstance m_110074_() {
        return effect;
    }
}
