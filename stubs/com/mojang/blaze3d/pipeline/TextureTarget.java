// Stand-in for Blaze3D's TextureTarget (Minecraft 1.20.1): an off-screen render target of a given size.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean onOsx) {
        // The useDepth argument is ignored here, while vanilla's target makes a depth buffer when
        // it is true.
        super(width, height);
    }
}
