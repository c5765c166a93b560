/*
 * Builds a 64×64-textured model from three parts and draws the shared skull plus one of two
 * alternate parts chosen by a flag. The constructor stacks four boxes onto the skull, two onto the
 * ears and three onto the lumps, each after its own setTextureOffset call.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyModel;
import com.veldeno.eternity.client.gl.LegacyModelPart;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ModelOrderChaos extends LegacyModel {

    private final LegacyModelPart skull;
    private final LegacyModelPart ears;
    private final LegacyModelPart lumps;

    public ModelOrderChaos() {
        this.textureWidth = 64;
        this.textureHeight = 64;

        this.skull = new LegacyModelPart(this);
        this.skull.setTextureOffset(0, 0).addBox(-6.0F, -8.0F, -6.0F, 12, 14, 12);
        this.skull.setTextureOffset(0, 26).addBox(-5.0F, 6.0F, -5.5F, 10, 3, 10);
        this.skull.setTextureOffset(0, 39).addBox(-6.0F, -3.0F, -7.0F, 12, 2, 1);
        this.skull.setTextureOffset(26, 39).addBox(-1.0F, -1.0F, -7.0F, 2, 3, 1);

        this.ears = new LegacyModelPart(this);
        this.ears.setTextureOffset(32, 39).addBox(-7.0F, -2.0F, -1.0F, 1, 3, 2);
        // mirror is set between the two addBox calls, so the first ear box is added before the
        // flag changes and the opposite box after it; lumps use the same ordering.
        this.ears.mirror = true;
        this.ears.setTextureOffset(32, 39).addBox(6.0F, -2.0F, -1.0F, 1, 3, 2);

        this.lumps = new LegacyModelPart(this);
        this.lumps.setTextureOffset(0, 44).addBox(-5.0F, -9.0F, -4.0F, 10, 2, 8);
        this.lumps.setTextureOffset(36, 44).addBox(-7.0F, 0.0F, -4.0F, 1, 4, 6);
        this.lumps.mirror = true;
        this.lumps.setTextureOffset(36, 44).addBox(6.0F, 0.0F, -4.0F, 1, 4, 6);
    }

    /**
     * The skull is always rendered at scale 1.0; true adds the ears, false the lumps, so only one
     * alternate is drawn per call.
     */
    public void draw(boolean order) {
        skull.render(1.0F);
        if (order) ears.render(1.0F);
        else lumps.render(1.0F);
    }
}
