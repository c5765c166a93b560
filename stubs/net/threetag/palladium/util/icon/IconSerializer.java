// Stand-in for Palladium: reads and writes one kind of icon; the registry keeps every kind by id.
package net.threetag.palladium.util.icon;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.documentation.JsonDocumentationBuilder;
import net.threetag.palladiumcore.registry.PalladiumRegistry;

@SuppressWarnings("rawtypes")
public abstract class IconSerializer<T extends IIcon> {
    public static final PalladiumRegistry<IconSerializer> REGISTRY = PalladiumRegistry.create(IconSerializer.class, new ResourceLocation("palladium", "icon_serializer"));

    public abstract T fromJSON(JsonObject json);

    public abstract T fromNBT(CompoundTag tag);

    public abstract JsonObject toJSON(T icon);

    public abstract CompoundTag toNBT(T icon);

    public void generateDocumentation(JsonDocumentationBuilder builder) {
    }

    /**
     * A string names a texture (a path ending in .png) or an item; an icon object has a "type" naming a registered
     * serializer; else null.
     */
    public static IIcon parseJSON(JsonElement json) {
        if (json != null && json.isJsonPrimitive()) {
            ResourceLocation id = new ResourceLocation(json.getAsString());
            // This stub drops the texture id, so every .png icon comes out alike; a Palladium
            // textured icon keeps the texture it draws.
            return id.m_135815_().endsWith(".png") ? new TexturedIcon() : new ItemIcon(new ItemStack(ForgeRegistries.ITEMS.getValue(id)));
        }
        if (json == null || !json.isJsonObject() || !json.getAsJsonObject().has("type")) return null;
        IconSerializer serializer = REGISTRY.get(new ResourceLocation(json.getAsJsonObject().get("type").getAsString()));
        return serializer == null ? null : serializer.fromJSON(json.getAsJsonObject());
    }
}
