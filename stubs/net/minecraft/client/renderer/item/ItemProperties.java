// Stand-in for Minecraft 1.20.1's ItemProperties: the model properties registered per item, asked as the item is drawn.
package net.minecraft.client.renderer.item;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ClampedItemPropertyFunction>> PROPERTIES = new HashMap<>();

    public static void register(Item item, ResourceLocation name, ClampedItemPropertyFunction property) {
        PROPERTIES.computeIfAbsent(item, i -> new HashMap<>()).put(name, property);
    }

    /** The item's properties, which its model's overrides ask when it is drawn. */
    public static Collection<ClampedItemPropertyFunction> getProperties(Item item) {
        // Vanilla also has generic properties, such as damage and cooldown, that hold for every
        // item, but none exist here.
        return PROPERTIES.getOrDefault(item, Map.of()).values();
    }
}
