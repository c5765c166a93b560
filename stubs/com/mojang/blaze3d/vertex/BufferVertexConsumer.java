// Stand-in for Blaze3D's BufferVertexConsumer (Minecraft 1.20.1): a vertex consumer writing into a buffer.
package com.mojang.blaze3d.vertex;

public interface BufferVertexConsumer extends VertexConsumer {
    /** normalIntValue: a normal component packed into a signed byte */
    static byte m_85774_(float value) {
        return (byte) ((int) (Math.max(-1F, Math.min(1F, value)) * 127F) & 255);
    }
}
