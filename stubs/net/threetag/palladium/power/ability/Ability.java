// Stand-in for Palladium: an ability type (what an ability in a power's JSON does) and the properties every
// ability has; the registry keeps every type by id. Ticking, turning on and turning off do nothing unless a type
// says otherwise.
package net.threetag.palladium.power.ability;

import com.google.gson.JsonElement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.advancements.FrameType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec2;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.util.icon.IIcon;
import net.threetag.palladium.util.icon.IconSerializer;
import net.threetag.palladium.util.property.BooleanProperty;
import net.threetag.palladium.util.property.PalladiumProperty;
import net.threetag.palladiumcore.registry.PalladiumRegistry;

public class Ability {
    public static final PalladiumRegistry<Ability> REGISTRY = PalladiumRegistry.create(Ability.class, new ResourceLocation("palladium", "abilities"));

    public static final PalladiumProperty<Component> TITLE = new PalladiumProperty<>("title", Power::textFromJSON);
    public static final PalladiumProperty<IIcon> ICON = new PalladiumProperty<>("icon", IconSerializer::parseJSON);
    public static final PalladiumProperty<AbilityDescription> DESCRIPTION = new PalladiumProperty<>("description", AbilityDescription::fromJSON);
    public static final PalladiumProperty<Boolean> HIDDEN_IN_GUI = new BooleanProperty("hidden");
    public static final PalladiumProperty<Boolean> HIDDEN_IN_BAR = new BooleanProperty("hidden_in_bar");
    public static final PalladiumProperty<FrameType> GUI_FRAME_TYPE = new PalladiumProperty<>("gui_frame_type",
            json -> FrameType.valueOf(json.getAsString().toUpperCase(Locale.ROOT)));
    public static final PalladiumProperty<Vec2> GUI_POSITION = new PalladiumProperty<>("gui_position",
            json -> new Vec2(json.getAsJsonArray().get(0).getAsFloat(), json.getAsJsonArray().get(1).getAsFloat()));

    private final Map<PalladiumProperty<?>, Object> properties = new LinkedHashMap<>();
    private String documentationDescription;

    public Ability() {
        withProperty(TITLE, null);
        withProperty(ICON, null);
        withProperty(DESCRIPTION, null);
        withProperty(HIDDEN_IN_GUI, false);
        withProperty(HIDDEN_IN_BAR, false);
        withProperty(GUI_FRAME_TYPE, FrameType.TASK);
        withProperty(GUI_POSITION, null);
    }

    public <T> Ability withProperty(PalladiumProperty<T> property, T defaultValue) {
        this.properties.put(property, defaultValue);
        return this;
    }

    /** Every property of this type with its default. */
    public Map<PalladiumProperty<?>, Object> getProperties() {
        return Collections.unmodifiableMap(this.properties);
    }

    public void setDocumentationDescription(String description) {
        this.documentationDescription = description;
    }

    public void tick(LivingEntity entity, AbilityInstance entry, IPowerHolder holder, boolean enabled) {
    }

    /** The tick the ability turns on, before that tick's tick(). */
    public void firstTick(LivingEntity entity, AbilityInstance entry, IPowerHolder holder, boolean enabled) {
    }

    /** The tick the ability turns off, before that tick's tick(). */
    public void lastTick(LivingEntity entity, AbilityInstance entry, IPowerHolder holder, boolean enabled) {
    }

    /** The instances in the holder of the abilities the configuration names as its dependencies. */
    public static List<AbilityInstance> findParentsWithinHolder(AbilityConfiguration configuration, IPowerHolder holder) {
        List<AbilityInstance> parents = new ArrayList<>();
        for (String key : configuration.getDependencies()) {
            AbilityInstance parent = holder.getAbilities().get(key);
            if (parent != null) parents.add(parent);
        }
        return parents;
    }
}
