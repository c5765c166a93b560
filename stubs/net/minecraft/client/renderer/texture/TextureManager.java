// Stand-in for Minecraft 1.20.1's TextureManager: the textures registered by location.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final Map<String, Integer> prefixRegister = new HashMap<>();

    /** register(location, texture) */
    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        // Vanilla also loads the texture and closes any texture it replaces, but here it is only
        // stored.
        byPath.put(location, texture);
    }

    /** register(name, dynamic texture): under minecraft:dynamic/name_n */
    public ResourceLocation m_118490_(String name, DynamicTexture texture) {
        int n = prefixRegister.merge(name, 1, Integer::sum);
        ResourceLocation location = new ResourceLocation(String.format(Locale.ROOT, "dynamic/%s_%d", name, n));
        m_118495_(location, texture);
        return location;
    }

}
