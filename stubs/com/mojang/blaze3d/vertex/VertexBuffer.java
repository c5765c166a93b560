// Stand-in for Blaze3D's VertexBuffer (Minecraft 1.20.1): keeps the uploaded buffer; binding and drawing do nothing.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class VertexBuffer {
    private final Usage usage;
    private BufferBuilder.RenderedBuffer uploaded;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
    }

    /** bind */
    public void m_85921_() {
    }

    /** upload */
    public void m_231221_(BufferBuilder.RenderedBuffer buffer) {
        this.uploaded = buffer;
    }

    /** unbind */
    public static void m_85931_() {
    }

    /** drawWithShader */
    public void m_253207_(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
    }

    /**
     * Only STATIC exists in this stub; Minecraft's enum also has DYNAMIC.
     */
    public enum Usage {
        STATIC
    }
}
