// Stand-in for Palladium: a text property.
package net.threetag.palladium.util.property;

import com.google.gson.JsonElement;

public class StringProperty extends PalladiumProperty<String> {
    public StringProperty(String key) {
        super(key, JsonElement::getAsString);
    }
}
