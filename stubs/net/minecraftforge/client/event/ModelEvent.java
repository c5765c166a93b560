// Stand-in for Forge 1.20.1 (client events): the model loading events, keeping what the mod registers and hands back.
package net.minecraftforge.client.event;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

/** Mod bus: model loading. */
public class ModelEvent extends Event {

    /** Models to load and bake though no block or item points to them. */
    public static class RegisterAdditional extends ModelEvent {
        private final Set<ResourceLocation> models = new LinkedHashSet<>();

        public void register(ResourceLocation model) {
            models.add(model);
        }

        public Set<ResourceLocation> getModels() {
            return Collections.unmodifiableSet(models);
        }
    }

    /** The baked models by location, which listeners may read and change before they are used. */
    public static class ModifyBakingResult extends ModelEvent {
        private final Map<ResourceLocation, BakedModel> models = new HashMap<>();

        public Map<ResourceLocation, BakedModel> getModels() {
            return models;
        }
    }
}
