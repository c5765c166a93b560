// Stand-in for Minecraft 1.20.1 (the host): a plain MobEffect (category and colour); its effect on entities does nothing.
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private String descriptionId;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    MobEffect named(String id) {
        this.descriptionId = "effect.minecraft." + id;
        return this;
    }

    public MobEffectCategory m_19483_() { return category; }

    public boolean m_19486_() { return category == MobEffectCategory.BENEFICIAL; }

    public Component m_19482_() { return Component.m_237115_(descriptionId != null ? descriptionId : "effect.unregistered"); }
}
