/*
 * Describes a stacked board-game piece as standalone parts, each built by the box helper from one
 * texture offset and one box, and renders a common body plus extras chosen by a byte kind. Parts
 * are never nested, so render draws each one directly with the caller's scale. The static scale
 * and height give a per-kind size that is separate from that argument.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyModel;
import com.veldeno.eternity.client.gl.LegacyModelPart;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ModelTaflPiece extends LegacyModel {

    private final LegacyModelPart plinth;
    private final LegacyModelPart step;
    private final LegacyModelPart robe;
    private final LegacyModelPart chest;
    private final LegacyModelPart head;
    private final LegacyModelPart helm;
    private final LegacyModelPart hornR;
    private final LegacyModelPart hornL;
    private final LegacyModelPart crest;
    private final LegacyModelPart shield;

    private final LegacyModelPart spear;
    private final LegacyModelPart cape;

    public ModelTaflPiece() {
        this.textureWidth = 64;
        this.textureHeight = 64;

        this.plinth = box(0, 0, -6.0F, -2.0F, -6.0F, 12, 2, 12);
        this.step = box(0, 14, -5.0F, -4.0F, -5.0F, 10, 2, 10);
        this.robe = box(0, 26, -4.0F, -12.0F, -4.0F, 8, 8, 8);
        this.chest = box(32, 26, -3.5F, -18.0F, -3.5F, 7, 6, 7);
        this.head = box(40, 14, -2.5F, -23.0F, -2.5F, 5, 5, 5);
        this.helm = box(20, 42, -3.0F, -25.0F, -3.0F, 6, 3, 6);

        // The two horns share one box shape and sit at mirrored pivots, x = -3 and x = 3, with
        // opposite Z tilts of -0.55 and 0.55, so only the pivot and the sign differ.
        this.hornR = box(48, 0, -0.5F, -4.0F, -0.5F, 1, 4, 1);
        this.hornR.setRotationPoint(-3.0F, -23.5F, 0.0F);
        this.hornR.rotateAngleZ = -0.55F;
        this.hornL = box(48, 0, -0.5F, -4.0F, -0.5F, 1, 4, 1);
        this.hornL.setRotationPoint(3.0F, -23.5F, 0.0F);
        this.hornL.rotateAngleZ = 0.55F;
        this.crest = box(0, 54, -0.5F, -28.0F, -2.5F, 1, 3, 5);

        this.shield = box(0, 42, -4.0F, -17.0F, -5.1F, 8, 11, 1);

        this.spear = box(60, 0, -0.5F, -27.0F, -0.5F, 1, 24, 1);
        this.spear.setRotationPoint(5.0F, 0.0F, -1.0F);

        this.cape = box(44, 39, -4.0F, -18.0F, 3.6F, 8, 12, 1);
        this.cape.rotateAngleX = 0.06F;
    }

    /**
     * Creates a part with the texture offset passed to its constructor and adds exactly one box;
     * every part field here is made this way.
     */
    private LegacyModelPart box(int u, int v, float x, float y, float z, int w, int h, int d) {
        LegacyModelPart part = new LegacyModelPart(this, u, v);
        part.addBox(x, y, z, w, h, d);
        return part;
    }

    /**
     * kind 1 adds the horns and crest, 2 the spear and 3 the cape; any other value, including 0,
     * draws only the common parts. The shield is drawn last for every kind.
     */
    public void render(byte kind, float scale) {
        plinth.render(scale);
        step.render(scale);
        robe.render(scale);
        chest.render(scale);
        head.render(scale);
        helm.render(scale);

        if (kind == 1) {
            hornR.render(scale);
            hornL.render(scale);
            crest.render(scale);
        }
        if (kind == 2) spear.render(scale);
        if (kind == 3) cape.render(scale);

        shield.render(scale);
    }

    /**
     * For kind 3 this is 1.75 × 2.2 ≈ 3.85; every other kind gives 1.75 × 1.8 = 3.15.
     */
    public static float height(byte kind) {
        return 1.75F * scale(kind);
    }

    public static float scale(byte kind) {
        return kind == 3 ? 2.2F : 1.8F;
    }
}
