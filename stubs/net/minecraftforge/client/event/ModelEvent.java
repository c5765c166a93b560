// Stand-in for Forge's ModelEvent (1.20.1): extra models to bake (kept for the host) and the baked models to change.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

public abstract class ModelEvent extends Event {
    public static class RegisterAdditional extends ModelEvent {
        /**
         * A list keeps duplicate registrations in this stub, while Forge's event adds them to a
         * set.
         */
        private final List<ResourceLocation> models = new ArrayList<>();

        public void register(ResourceLocation model) {
            models.add(model);
        }

        /** What was registered. */
        public List<ResourceLocation> getModels() {
            return Collections.unmodifiableList(models);
        }
    }

    public static class ModifyBakingResult extends ModelEvent {
        private final Map<ResourceLocation, BakedModel> models;

        /** No models baked (a host that loads none). */
        public ModifyBakingResult() {
            this(new HashMap<>());
        }

        public ModifyBakingResult(Map<ResourceLocation, BakedModel> models) {
            this.models = models;
        }

        public Map<ResourceLocation, BakedModel> getModels() {
            return models;
        }
    }
}
