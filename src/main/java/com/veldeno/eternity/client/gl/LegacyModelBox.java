/*
 * Builds an axis-aligned cuboid for a LegacyModelPart: eight corner vertices and six textured
 * faces whose UVs are cut from a box-shaped net on the part's texture. The pos fields keep the
 * unexpanded bounds, while the vertices are pushed out by itemSize and can be mirrored on x.
 * render and emit walk the six faces in the same fixed order.
 */
package com.veldeno.eternity.client.gl;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class LegacyModelBox {

    private final LegacyPositionTextureVertex[] vertexPositions;
    private final LegacyTexturedQuad[] quadList;

    public final float posX1;
    public final float posY1;
    public final float posZ1;
    public final float posX2;
    public final float posY2;
    public final float posZ2;

    public String boxName;

    public LegacyModelBox(LegacyModelPart model, int u, int v, float x, float y, float z, int width, int height, int depth, float itemSize) {
        // Takes mirroring from the model part.
        this(model, u, v, x, y, z, width, height, depth, itemSize, model.mirror);
    }

    public LegacyModelBox(LegacyModelPart model, int u, int v, float x, float y, float z, int width, int height, int depth, float itemSize, boolean mirror) {
        posX1 = x;
        posY1 = y;
        posZ1 = z;
        posX2 = x + width;
        posY2 = y + height;
        posZ2 = z + depth;
        vertexPositions = new LegacyPositionTextureVertex[8];
        quadList = new LegacyTexturedQuad[6];
        float x1 = x + width;
        float y1 = y + height;
        float z1 = z + depth;
        // itemSize inflates every side. For example, x=-4, width=8 and itemSize=0.5 put the
        // vertices at -4.5 and 4.5, while posX1 and posX2 stay -4 and 4.
        x -= itemSize;
        y -= itemSize;
        z -= itemSize;
        x1 += itemSize;
        y1 += itemSize;
        z1 += itemSize;

        // Mirroring swaps low and high x, so the faces built below land on opposite sides, and
        // every face is then passed to flipFace.
        if (mirror) {
            float swap = x1;
            x1 = x;
            x = swap;
        }

        // Corner texture values here are only 0 or 8; each face is given its own UV rectangle
        // below.
        LegacyPositionTextureVertex vertex7 = new LegacyPositionTextureVertex(x, y, z, 0.0F, 0.0F);
        LegacyPositionTextureVertex vertex0 = new LegacyPositionTextureVertex(x1, y, z, 0.0F, 8.0F);
        LegacyPositionTextureVertex vertex1 = new LegacyPositionTextureVertex(x1, y1, z, 8.0F, 8.0F);
        LegacyPositionTextureVertex vertex2 = new LegacyPositionTextureVertex(x, y1, z, 8.0F, 0.0F);
        LegacyPositionTextureVertex vertex3 = new LegacyPositionTextureVertex(x, y, z1, 0.0F, 0.0F);
        LegacyPositionTextureVertex vertex4 = new LegacyPositionTextureVertex(x1, y, z1, 0.0F, 8.0F);
        LegacyPositionTextureVertex vertex5 = new LegacyPositionTextureVertex(x1, y1, z1, 8.0F, 8.0F);
        LegacyPositionTextureVertex vertex6 = new LegacyPositionTextureVertex(x, y1, z1, 8.0F, 0.0F);
        vertexPositions[0] = vertex7;
        vertexPositions[1] = vertex0;
        vertexPositions[2] = vertex1;
        vertexPositions[3] = vertex2;
        vertexPositions[4] = vertex3;
        vertexPositions[5] = vertex4;
        vertexPositions[6] = vertex5;
        vertexPositions[7] = vertex6;
        float textureWidth = model.textureWidth;
        float textureHeight = model.textureHeight;
        // Faces 0 and 1 lie on the high and low x planes, 2 and 3 on low and high y, and 4 and 5
        // on low and high z. UVs form a net from (u,v): for width 8, height 8 and depth 4 at 0,0,
        // face 2 takes 4..12 by 0..4, face 4 takes 4..12 by 4..12 and face 5 takes 16..24 by
        // 4..12, so the net is 24 by 12.
        quadList[0] = new LegacyTexturedQuad(
                new LegacyPositionTextureVertex[]{vertex4, vertex0, vertex1, vertex5}, u + depth + width, v + depth, u + depth + width + depth, v + depth + height, textureWidth, textureHeight);
        quadList[1] = new LegacyTexturedQuad(
                new LegacyPositionTextureVertex[]{vertex7, vertex3, vertex6, vertex2}, u, v + depth, u + depth, v + depth + height, textureWidth, textureHeight);
        quadList[2] = new LegacyTexturedQuad(
                new LegacyPositionTextureVertex[]{vertex4, vertex3, vertex7, vertex0}, u + depth, v, u + depth + width, v + depth, textureWidth, textureHeight);
        quadList[3] = new LegacyTexturedQuad(
                new LegacyPositionTextureVertex[]{vertex1, vertex2, vertex6, vertex5}, u + depth + width, v + depth, u + depth + width + width, v, textureWidth, textureHeight);
        quadList[4] = new LegacyTexturedQuad(
                new LegacyPositionTextureVertex[]{vertex0, vertex7, vertex2, vertex1}, u + depth, v + depth, u + depth + width, v + depth + height, textureWidth, textureHeight);
        quadList[5] = new LegacyTexturedQuad(
                new LegacyPositionTextureVertex[]{vertex3, vertex4, vertex5, vertex6}, u + depth + width + depth, v + depth, u + depth + width + depth + width, v + depth + height, textureWidth, textureHeight);

        if (mirror) {
            for (LegacyTexturedQuad texturedQuad : quadList) {
                texturedQuad.flipFace();
            }
        }
    }

    /**
     * Passes the buffer and scale to each face's draw. emit below does the same with each face's
     * emit and is visible only inside this package.
     */
    public void render(LegacyBuffer buffer, float scale) {
        for (LegacyTexturedQuad quad : quadList) {
            quad.draw(buffer, scale);
        }
    }

    void emit(LegacyBuffer buffer, float scale) {
        for (LegacyTexturedQuad quad : quadList) {
            quad.emit(buffer, scale);
        }
    }

    /**
     * Returns this, so the call can be chained onto construction.
     */
    public LegacyModelBox setBoxName(String name) {
        boxName = name;
        return this;
    }

}
