// Stand-in for Minecraft 1.20.1 (the host): the fluid in a block state (FluidState), written from the mod's callers.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid type;

    FluidState(Fluid type) { this.type = type; }

    public boolean m_76178_() { return type == Fluids.f_76191_; }
    public boolean m_205070_(TagKey<Fluid> tag) { return type.is(tag); }
}
