/*
 * Holds one four-vertex face, sets its texture corners when it is constructed and writes it into a
 * LegacyBuffer as position, texture and a computed normal. emit is for batched drawing into a
 * buffer the caller has already begun; draw wraps emit in its own begin and submit for a lone
 * face. The normal is recomputed from the first three vertices on every emit, so after flipFace it
 * points the other way.
 */
package com.veldeno.eternity.client.gl;

import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.opengl.GL11;

/**
 * Port of {@code TexturedQuad}: one face of a model box, four vertices with their texture
 * corners and a normal taken from the winding.
 */
@OnlyIn(Dist.CLIENT)
public class LegacyTexturedQuad {

    /**
     * This is the same array that was passed to the constructor, which writes the textured
     * vertices back into it; flipFace replaces it with a new array.
     */
    public LegacyPositionTextureVertex[] vertexPositions;

    /**
     * Texture corners are in texels: (u2, v1), (u1, v1), (u1, v2), (u2, v2) go to the four
     * vertices in order, divided by the texture size.
     */
    public LegacyTexturedQuad(LegacyPositionTextureVertex[] vertices, int u1, int v1, int u2, int v2,
                              float textureWidth, float textureHeight) {
        this.vertexPositions = vertices;
        // Example: u1 8 and u2 16 on a 64-wide texture give u 0.125 at vertices 1 and 2 and 0.25
        // at vertices 0 and 3.
        vertices[0] = vertices[0].setTexturePosition(u2 / textureWidth, v1 / textureHeight);
        vertices[1] = vertices[1].setTexturePosition(u1 / textureWidth, v1 / textureHeight);
        vertices[2] = vertices[2].setTexturePosition(u1 / textureWidth, v2 / textureHeight);
        vertices[3] = vertices[3].setTexturePosition(u2 / textureWidth, v2 / textureHeight);
    }

    /** Reverses the winding, which also turns the normal around. */
    public void flipFace() {
        LegacyPositionTextureVertex[] flipped = new LegacyPositionTextureVertex[vertexPositions.length];

        for (int i = 0; i < vertexPositions.length; i++) {
            // Each vertex keeps its own texture coordinate, so only the winding and normal change,
            // not where the texture lands.
            flipped[i] = vertexPositions[vertexPositions.length - i - 1];
        }

        vertexPositions = flipped;
    }

    /** Draws the quad on its own: begins the buffer, writes the face and submits it. */
    public void draw(LegacyBuffer buffer, float scale) {
        buffer.begin(GL11.GL_QUADS, LegacyFormat.OLDMODEL_POSITION_TEX_NORMAL);
        emit(buffer, scale);
        buffer.finishDrawing();
        LegacyGL.draw(buffer);
        buffer.reset();
    }

    /** Writes the four vertices into a buffer already begun with a position, texture and normal format. */
    public void emit(LegacyBuffer buffer, float scale) {
        Vec3 a = vertexPositions[0].vector3D;
        Vec3 b = vertexPositions[1].vector3D;
        Vec3 c = vertexPositions[2].vector3D;
        // The normal is (c - b) x (a - b), normalised.
        double ex = c.f_82479_ - b.f_82479_, ey = c.f_82480_ - b.f_82480_, ez = c.f_82481_ - b.f_82481_;
        double fx = a.f_82479_ - b.f_82479_, fy = a.f_82480_ - b.f_82480_, fz = a.f_82481_ - b.f_82481_;
        double nx = ey * fz - ez * fy;
        double ny = ez * fx - ex * fz;
        double nz = ex * fy - ey * fx;
        double length = Math.sqrt(nx * nx + ny * ny + nz * nz);

        // If the first three points nearly coincide or lie on one line, the normal is set to zero
        // rather than divided by almost nothing.
        if (length < 1.0E-4D) {
            nx = ny = nz = 0.0D;
        } else {
            nx /= length;
            ny /= length;
            nz /= length;
        }

        for (LegacyPositionTextureVertex vertex : vertexPositions) {
            // Positions are scaled on the way out; texture coordinates and the normal are not.
            buffer.pos(vertex.vector3D.f_82479_ * scale, vertex.vector3D.f_82480_ * scale, vertex.vector3D.f_82481_ * scale)
                    .tex(vertex.texturePositionX, vertex.texturePositionY)
                    .normal((float) nx, (float) ny, (float) nz)
                    .endVertex();
        }
    }
}
