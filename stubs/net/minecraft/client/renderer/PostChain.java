// Stand-in for Minecraft 1.20.1's PostChain: a loaded post-processing effect and its passes; processing does nothing.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;

public class PostChain {
    /** passes */
    private final List<PostPass> f_110009_ = new ArrayList<>();
    private final ResourceLocation location;

    /**
     * Only the location is kept; Minecraft's constructor loads the passes.
     */
    public PostChain(ResourceLocation location) {
        this.location = location;
    }
}
