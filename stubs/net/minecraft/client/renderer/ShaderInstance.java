// Stand-in for Minecraft 1.20.1's ShaderInstance: a shader program keeping the values set on its uniforms; nothing is compiled.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;
import java.util.HashMap;
import java.util.Map;

public class ShaderInstance {
    private final String name;
    private final Map<String, Uniform> uniformMap = new HashMap<>();

    public ShaderInstance(String name) {
        this.name = name;
    }

    /** safeGetUniform: the uniform of that name, made when first asked for */
    public AbstractUniform m_173356_(String uniform) {
        return uniformMap.computeIfAbsent(uniform, Uniform::new);
    }
}
