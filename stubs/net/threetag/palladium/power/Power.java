// Stand-in for Palladium: a power (name, icon, colours, display type and its configured abilities), read
// from JSON and sent over the network as that JSON.
package net.threetag.palladium.power;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.client.dynamictexture.TextureReference;
import net.threetag.palladium.power.ability.AbilityConfiguration;
import net.threetag.palladium.util.icon.IIcon;
import net.threetag.palladium.util.icon.IconSerializer;

public class Power {
    private final ResourceLocation id;
    private final Component name;
    private final IIcon icon;
    private final TextureReference background;
    private final ResourceLocation abilityBarTexture;
    private final Color primaryColor;
    private final Color secondaryColor;
    private final boolean persistentData;
    private final boolean hidden;
    private final boolean hiddenInBar;
    private final GuiDisplayType guiDisplayType;
    private final List<AbilityConfiguration> abilities = new ArrayList<>();
    private JsonObject json = new JsonObject();
    private boolean invalid;

    public Power(ResourceLocation id, Component name, IIcon icon, TextureReference background, ResourceLocation abilityBarTexture,
                 Color primaryColor, Color secondaryColor, boolean persistentData, boolean hidden, boolean hiddenInBar, GuiDisplayType guiDisplayType) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.background = background;
        this.abilityBarTexture = abilityBarTexture;
        this.primaryColor = primaryColor;
        this.secondaryColor = secondaryColor;
        this.persistentData = persistentData;
        this.hidden = hidden;
        this.hiddenInBar = hiddenInBar;
        this.guiDisplayType = guiDisplayType;
    }

    public ResourceLocation getId() {
        return this.id;
    }

    public Component getName() {
        return this.name;
    }

    public IIcon getIcon() {
        return this.icon;
    }

    public TextureReference getBackground() {
        return this.background;
    }

    public ResourceLocation getAbilityBarTexture() {
        return this.abilityBarTexture;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public GuiDisplayType getGuiDisplayType() {
        return this.guiDisplayType;
    }

    public List<AbilityConfiguration> getAbilities() {
        return Collections.unmodifiableList(this.abilities);
    }

    public boolean isInvalid() {
        return this.invalid;
    }

    public static Power fromJSON(ResourceLocation id, JsonObject json) {
        Component name = json.has("name") ? textFromJSON(json.get("name")) : Component.m_237113_(id.toString());
        IIcon icon = IconSerializer.parseJSON(json.get("icon"));
        TextureReference background = json.has("background") ? new TextureReference(new ResourceLocation(json.get("background").getAsString())) : null;
        ResourceLocation bar = json.has("ability_bar_texture") ? new ResourceLocation(json.get("ability_bar_texture").getAsString()) : null;
        Color primary = json.has("primary_color") ? new Color(json.get("primary_color").getAsInt()) : new Color(210, 200, 80);
        Color secondary = json.has("secondary_color") ? new Color(json.get("secondary_color").getAsInt()) : new Color(110, 100, 40);
        boolean persistent = json.has("persistent_data") && json.get("persistent_data").getAsBoolean();
        boolean hidden = json.has("hidden") && json.get("hidden").getAsBoolean();
        boolean hiddenInBar = json.has("hidden_in_bar") && json.get("hidden_in_bar").getAsBoolean();
        GuiDisplayType display = json.has("gui_display_type") ? GuiDisplayType.valueOf(json.get("gui_display_type").getAsString().toUpperCase(Locale.ROOT)) : GuiDisplayType.AUTO;
        Power power = new Power(id, name, icon, background, bar, primary, secondary, persistent, hidden, hiddenInBar, display);
        if (json.has("abilities")) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("abilities").entrySet()) {
                AbilityConfiguration configuration = AbilityConfiguration.fromJSON(entry.getKey(), entry.getValue().getAsJsonObject());
                if (configuration != null) power.abilities.add(configuration);
            }
        }
        power.json = json.deepCopy();
        return power;
    }

    public void toBuffer(FriendlyByteBuf buf) {
        buf.m_130070_(this.json.toString());
    }

    public static Power fromBuffer(ResourceLocation id, FriendlyByteBuf buf) {
        return fromJSON(id, JsonParser.parseString(buf.m_130277_()).getAsJsonObject());
    }

    /** A text as power JSONs write it: a plain string, or an object with "translate" or "text". */
    public static Component textFromJSON(JsonElement json) {
        if (json.isJsonPrimitive()) return Component.m_237113_(json.getAsString());
        JsonObject object = json.getAsJsonObject();
        if (object.has("translate")) return Component.m_237115_(object.get("translate").getAsString());
        return Component.m_237113_(object.has("text") ? object.get("text").getAsString() : "");
    }

    public enum GuiDisplayType {
        AUTO, TREE, LIST
    }
}
