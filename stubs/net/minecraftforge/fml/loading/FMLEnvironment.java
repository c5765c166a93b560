// Stand-in for Forge 1.20.1 (FML): a small working replacement written from the mod's callers, not the real one.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

/** The physical side this process runs as; the host example is a client. */
public class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;
    /**
     * Fixed false, unlike Forge's launch-set value.
     */
    public static final boolean production = false;
}
