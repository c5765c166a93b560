// Stand-in for Blaze3D's BufferUploader (Minecraft 1.20.1): drawing a finished buffer does nothing.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    /** drawWithShader */
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
    }
}
