// Stand-in for Blaze3D's VertexFormat (Minecraft 1.20.1): a vertex layout known by its size in bytes.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final int vertexSize;

    public VertexFormat(int vertexSize) {
        this.vertexSize = vertexSize;
    }

    /** getVertexSize */
    public int m_86020_() {
        return vertexSize;
    }

    /**
     * Minecraft's Mode also has line, strip and fan modes.
     */
    public enum Mode {
        DEBUG_LINES, TRIANGLES, QUADS
    }
}
