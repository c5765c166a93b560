// Stand-in for Blaze3D's RenderTarget (Minecraft 1.20.1): a frame buffer's size and clear colour; binding and clearing do nothing.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    /** width */
    public int f_83915_;
    /** height */
    public int f_83916_;
    /** frameBufferId */
    public int f_83920_;
    private final float[] clearChannels = {1F, 1F, 1F, 0F};
    private final int colorTextureId;
    private static int nextTextureId = 1;

    protected RenderTarget(int width, int height) {
        this.f_83915_ = width;
        this.f_83916_ = height;
        // Ids come from a counter starting at 1 rather than from OpenGL as in vanilla, so they
        // name no real texture, and the frameBufferId stays 0.
        this.colorTextureId = nextTextureId++;
    }

    /** resize */
    public void m_83941_(int width, int height, boolean onOsx) {
        this.f_83915_ = width;
        this.f_83916_ = height;
    }

    /** bindWrite */
    public void m_83947_(boolean setViewport) {
    }

    /** setClearColor */
    public void m_83931_(float r, float g, float b, float a) {
        clearChannels[0] = r;
        clearChannels[1] = g;
        clearChannels[2] = b;
        clearChannels[3] = a;
    }

    /** clear */
    public void m_83954_(boolean onOsx) {
    }

    /** destroyBuffers */
    public void m_83930_() {
    }

    /** getColorTextureId */
    public int m_83975_() {
        return colorTextureId;
    }
}
