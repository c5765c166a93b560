// Stand-in for Minecraft 1.20.1's ModelManager: the baked models by location.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class ModelManager {
    private final Map<ResourceLocation, BakedModel> bakedRegistry = new HashMap<>();

    /** Host: the models baked (and changed by ModelEvent.ModifyBakingResult). */
    public Map<ResourceLocation, BakedModel> models() {
        return bakedRegistry;
    }
}
