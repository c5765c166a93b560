// Stand-in for Minecraft 1.20.1 (the host): where resources are read from; here, the class path's assets and data.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import net.minecraft.resources.ResourceLocation;

public interface ResourceProvider {
    /** The provider over the class path, as the mod's jar ships its assets. */
    ResourceProvider CLASS_PATH = location -> {
        // Only assets are looked up, so a data resource throws here.
        InputStream in = ResourceProvider.class.getResourceAsStream("/assets/" + location.m_135827_() + "/" + location.m_135815_());
        if (in == null) throw new FileNotFoundException(location.toString());
        return in;
    };

    /** open */
    InputStream m_215595_(ResourceLocation location) throws IOException;
}
