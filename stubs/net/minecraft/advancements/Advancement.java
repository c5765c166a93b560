// Stand-in for Minecraft 1.20.1 (the host): an advancement by id with its criteria (Advancement), written from the mod's callers.
package net.minecraft.advancements;

import java.util.List;
import net.minecraft.resources.ResourceLocation;

public class Advancement {
    private final ResourceLocation id;
    private final List<String> criteria;

    public Advancement(ResourceLocation id, List<String> criteria) { this.id = id; this.criteria = List.copyOf(criteria); }

    public ResourceLocation id() { return id; }
    public List<String> criteria() { return criteria; }
}
