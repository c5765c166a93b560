// Stand-in for Minecraft 1.20.1 (the host): a fluid type (Fluid) with the fluid tags it is in, written from the mod's callers.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.tags.TagKey;

public class Fluid {
    private final Set<TagKey<Fluid>> tags;
    private final FluidState defaultState;

    public Fluid(Set<TagKey<Fluid>> tags) { this.tags = tags; this.defaultState = new FluidState(this); }

    public FluidState m_76145_() { return defaultState; }
    /**
     * Tags are fixed at construction in this stub, unlike Minecraft, where a fluid's tags come
     * from the tag data the game loads.
     */
    public boolean is(TagKey<Fluid> tag) { return tags.contains(tag); }
}
