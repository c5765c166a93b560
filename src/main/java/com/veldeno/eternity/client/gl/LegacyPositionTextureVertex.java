/*
 * Pairs a position with a texture coordinate for model geometry.
 */
package com.veldeno.eternity.client.gl;

import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class LegacyPositionTextureVertex {

    public Vec3 vector3D;
    public float texturePositionX;
    public float texturePositionY;

    public LegacyPositionTextureVertex(float x, float y, float z, float texU, float texV) {
        this(new Vec3(x, y, z), texU, texV);
    }

    /**
     * Reuses the other vertex's Vec3 reference instead of building a new one, so both vertices
     * share the position.
     */
    public LegacyPositionTextureVertex(LegacyPositionTextureVertex vertex, float texU, float texV) {
        vector3D = vertex.vector3D;
        texturePositionX = texU;
        texturePositionY = texV;
    }

    public LegacyPositionTextureVertex(Vec3 vector3D, float texU, float texV) {
        this.vector3D = vector3D;
        texturePositionX = texU;
        texturePositionY = texV;
    }

    /**
     * Leaves this vertex unchanged and returns a new one with the same position and the new UV.
     */
    public LegacyPositionTextureVertex setTexturePosition(float texU, float texV) {
        return new LegacyPositionTextureVertex(this, texU, texV);
    }

}
