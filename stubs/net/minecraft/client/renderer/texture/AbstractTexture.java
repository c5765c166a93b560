// Stand-in for Minecraft 1.20.1's AbstractTexture: a texture with an id; GL uploads do nothing.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
    private static int nextId = 1;
    /**
     * Ids come from a counter at construction, while vanilla allocates a GL id lazily on first
     * use.
     */
    protected int f_117950_ = nextId++;

    /** getId */
    public int m_117963_() {
        return f_117950_;
    }
}
