// Stand-in for Minecraft 1.20.1 (the host): the server's advancements by id (ServerAdvancementManager), written from the mod's callers.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, Advancement> advancements = new HashMap<>();

    // Adds an advancement (the host does this when it loads them).
    public void add(Advancement advancement) { advancements.put(advancement.id(), advancement); }
    @Nullable public Advancement m_136041_(ResourceLocation id) { return advancements.get(id); }
}
