// Stand-in for Palladium: builds one kind of condition from JSON, with its declared properties and their
// defaults; the registry keeps every kind by id.
package net.threetag.palladium.condition;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.util.property.PalladiumProperty;
import net.threetag.palladiumcore.registry.PalladiumRegistry;

public abstract class ConditionSerializer {
    public static final PalladiumRegistry<ConditionSerializer> REGISTRY = PalladiumRegistry.create(ConditionSerializer.class, new ResourceLocation("palladium", "condition_serializer"));

    private final Map<PalladiumProperty<?>, Object> defaults = new LinkedHashMap<>();

    public <T> ConditionSerializer withProperty(PalladiumProperty<T> property, T defaultValue) {
        this.defaults.put(property, defaultValue);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T getProperty(JsonObject json, PalladiumProperty<T> property) {
        JsonElement element = json.get(property.getKey());
        return element == null ? (T) this.defaults.get(property) : property.fromJSON(element);
    }

    public abstract Condition make(JsonObject json);

    public ConditionEnvironment getContextEnvironment() {
        return ConditionEnvironment.ALL;
    }

    public String getDocumentationDescription() {
        return "";
    }

    /** A condition object with a "type" naming a registered serializer, or null. */
    public static Condition fromJSON(JsonObject json) {
        ConditionSerializer serializer = json.has("type") ? REGISTRY.get(new ResourceLocation(json.get("type").getAsString())) : null;
        return serializer == null ? null : serializer.make(json);
    }
}
