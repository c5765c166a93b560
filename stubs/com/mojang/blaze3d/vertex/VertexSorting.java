// Stand-in for Blaze3D's VertexSorting (Minecraft 1.20.1): a named vertex order; sorting does nothing.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    /** DISTANCE_TO_ORIGIN */
    VertexSorting f_276450_ = new VertexSorting() {
    };
    /** ORTHOGRAPHIC_Z */
    VertexSorting f_276633_ = new VertexSorting() {
    };
}
