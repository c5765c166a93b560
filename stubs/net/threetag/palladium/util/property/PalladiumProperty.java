// Stand-in for Palladium: a named, typed setting of an ability or condition, read from its JSON.
package net.threetag.palladium.util.property;

import com.google.gson.JsonElement;
import java.util.function.Function;

public class PalladiumProperty<T> {
    private final String key;
    private final Function<JsonElement, T> parser;
    private String description;

    public PalladiumProperty(String key, Function<JsonElement, T> parser) {
        this.key = key;
        this.parser = parser;
    }

    public String getKey() {
        return this.key;
    }

    public PalladiumProperty<T> configurable(String description) {
        this.description = description;
        return this;
    }

    public T fromJSON(JsonElement json) {
        return this.parser.apply(json);
    }
}
