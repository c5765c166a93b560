// Stand-in for Minecraft 1.20.1's EffectInstance: a post-effect program and its uniforms by name.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;
import java.util.HashMap;
import java.util.Map;

public class EffectInstance {
    private final String name;
    private final Map<String, Uniform> uniformMap = new HashMap<>();

    public EffectInstance(String name) {
        this.name = name;
    }

    /** getUniform: null when the program has none of that name */
    public Uniform m_108952_(String uniform) {
        // It is always null, because nothing fills the map, unlike Minecraft, which loads the
        // program's uniforms.
        return uniformMap.get(uniform);
    }
}
