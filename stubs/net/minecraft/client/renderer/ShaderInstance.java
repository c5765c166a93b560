// Stand-in for Minecraft 1.20.1's ShaderInstance: a shader program keeping the values set on its uniforms; nothing is compiled.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.util.HashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import java.util.Map;

public class ShaderInstance {
    private final String name;
    private final Map<String, Uniform> uniformMap = new HashMap<>();

    public ShaderInstance(String name) {
        this.name = name;
    }

    /** Reads the shader's definition, shaders/core/<name>.json, from the provider; nothing is compiled. */
    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat format) throws IOException {
        this(location.toString());
        provider.m_215595_(new ResourceLocation(location.m_135827_(), "shaders/core/" + location.m_135815_() + ".json")).close();
    }

    /** safeGetUniform: the uniform of that name, made when first asked for */
    public AbstractUniform m_173356_(String uniform) {
        // Unknown names get a new uniform that keeps its values, unlike Minecraft, which hands
        // back a dummy that discards them.
        return uniformMap.computeIfAbsent(uniform, Uniform::new);
    }
}
