/*
 * Builds a tree of boxed model parts and draws it through the LegacyGL matrix stack. Each box is
 * added to cubeList with the texture offset and size current at that moment, so those setters must
 * come before addBox. render draws a part's boxes as one quad batch through the shared
 * LegacyTessellator, then recurses into its children inside the same offset, pivot and rotation,
 * so a child's rotation point is relative to its parent. postRender applies the same pivot and
 * rotation without drawing or undoing them, so other geometry can be attached to a part.
 */
package com.veldeno.eternity.client.gl;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.opengl.GL11;

/**
 * Port of {@code ModelRenderer}: a pivoted, rotated group of boxes with child parts. Angles are
 * in radians and applied Z, then Y, then X about the rotation point, which is in model units
 * (scaled by the render scale, usually 1/16).
 */
@OnlyIn(Dist.CLIENT)
public class LegacyModelPart {

    /** Radians to degrees. */
    private static final float DEG = 57.295776F;

    public float textureWidth = 64.0F;
    public float textureHeight = 32.0F;
    /**
     * The texel corner the next added box reads its texture from; boxes already added keep the
     * corner they were given.
     */
    public int textureOffsetX;
    public int textureOffsetY;
    /**
     * In model units; render and postRender multiply by scale, so 16 with a scale of 1/16 moves
     * one unit.
     */
    public float rotationPointX;
    public float rotationPointY;
    public float rotationPointZ;
    /**
     * Radians; a part with all three at exactly 0 takes the cheaper path in render, which does no
     * matrix push.
     */
    public float rotateAngleX;
    public float rotateAngleY;
    public float rotateAngleZ;
    /** Read by each box when it is added: mirrored boxes swap their x faces. */
    public boolean mirror;
    /**
     * Checked together with isHidden: either one skips the part in both render and postRender.
     */
    public boolean showModel = true;
    /** Hides this part and its children. */
    public boolean isHidden;
    public List<LegacyModelBox> cubeList = new ArrayList<>();
    /** Null until the first child is added. */
    @Nullable
    public List<LegacyModelPart> childModels;
    public final String boxName;
    /**
     * Added to the matrix without scale in render, around everything else there, and never used by
     * postRender.
     */
    public float offsetX;
    public float offsetY;
    public float offsetZ;

    /**
     * boxName may be null, which is what the one-argument constructor passes.
     */
    public LegacyModelPart(LegacyModel model, String boxName) {
        this.boxName = boxName;
        setTextureSize(model.textureWidth, model.textureHeight);
    }

    public LegacyModelPart(LegacyModel model) {
        this(model, null);
    }

    public LegacyModelPart(LegacyModel model, int u, int v) {
        this(model);
        setTextureOffset(u, v);
    }

    public void addChild(LegacyModelPart child) {
        if (childModels == null) {
            childModels = new ArrayList<>();
        }

        childModels.add(child);
    }

    public LegacyModelPart setTextureOffset(int u, int v) {
        this.textureOffsetX = u;
        this.textureOffsetY = v;
        return this;
    }

    public LegacyModelPart addBox(float x, float y, float z, int width, int height, int depth) {
        return addBox(x, y, z, width, height, depth, 0.0F);
    }

    /** As addBox, with every side pushed out by delta. */
    public LegacyModelPart addBox(float x, float y, float z, int width, int height, int depth, float delta) {
        // The box gets the texture offset as it is now, so a later setTextureOffset does not move
        // it; returning this allows chained calls.
        cubeList.add(new LegacyModelBox(this, textureOffsetX, textureOffsetY, x, y, z, width, height, depth, delta));
        return this;
    }

    public void setRotationPoint(float x, float y, float z) {
        this.rotationPointX = x;
        this.rotationPointY = y;
        this.rotationPointZ = z;
    }

    /** Only boxes added afterwards take the new size. */
    public LegacyModelPart setTextureSize(int width, int height) {
        this.textureWidth = (float) width;
        this.textureHeight = (float) height;
        return this;
    }

    /**
     * Draws the boxes and then the children, inside this part's offset, pivot and rotation. The
     * matrix is the same afterwards.
     */
    public void render(float scale) {
        // Children are drawn from inside this call, so hiding a part hides them too.
        if (isHidden || !showModel) {
            return;
        }

        LegacyGL.translate(offsetX, offsetY, offsetZ);

        // Unrotated parts translate to the pivot and back again, which avoids a push and pop.
        if (rotateAngleX == 0.0F && rotateAngleY == 0.0F && rotateAngleZ == 0.0F) {
            boolean moved = rotationPointX != 0.0F || rotationPointY != 0.0F || rotationPointZ != 0.0F;

            if (moved) {
                LegacyGL.translate(rotationPointX * scale, rotationPointY * scale, rotationPointZ * scale);
            }

            drawBoxes(scale);
            renderChildren(scale);

            if (moved) {
                LegacyGL.translate(-rotationPointX * scale, -rotationPointY * scale, -rotationPointZ * scale);
            }
        } else {
            // The push lets popMatrix undo the pivot and rotation together, leaving only the
            // offset to undo below.
            LegacyGL.pushMatrix();
            LegacyGL.translate(rotationPointX * scale, rotationPointY * scale, rotationPointZ * scale);
            rotate();
            drawBoxes(scale);
            renderChildren(scale);
            LegacyGL.popMatrix();
        }

        // Runs on both paths, so the offset does not carry over to siblings drawn after this part.
        LegacyGL.translate(-offsetX, -offsetY, -offsetZ);
    }

    /** Applies this part's pivot and rotation to the matrix and leaves them there. */
    public void postRender(float scale) {
        if (isHidden || !showModel) {
            return;
        }

        // Nothing is pushed or undone and the offset is not applied, so the caller must save and
        // restore the matrix around this call; a rotateAngleX of 0.5 turns by 0.5 × DEG, about
        // 28.6 degrees.
        if (rotateAngleX == 0.0F && rotateAngleY == 0.0F && rotateAngleZ == 0.0F) {
            if (rotationPointX != 0.0F || rotationPointY != 0.0F || rotationPointZ != 0.0F) {
                LegacyGL.translate(rotationPointX * scale, rotationPointY * scale, rotationPointZ * scale);
            }
        } else {
            LegacyGL.translate(rotationPointX * scale, rotationPointY * scale, rotationPointZ * scale);
            rotate();
        }
    }

    private void rotate() {
        // An angle of exactly 0 is skipped, so a part turned only about Y issues one rotate call.
        if (rotateAngleZ != 0.0F) {
            LegacyGL.rotate(rotateAngleZ * DEG, 0.0F, 0.0F, 1.0F);
        }

        if (rotateAngleY != 0.0F) {
            LegacyGL.rotate(rotateAngleY * DEG, 0.0F, 1.0F, 0.0F);
        }

        if (rotateAngleX != 0.0F) {
            LegacyGL.rotate(rotateAngleX * DEG, 1.0F, 0.0F, 0.0F);
        }
    }

    private void renderChildren(float scale) {
        if (childModels != null) {
            for (LegacyModelPart child : childModels) {
                child.render(scale);
            }
        }
    }

    /**
     * All boxes of the part go out as one quad buffer. The boxes are read on every draw, so
     * changes to cubeList show at once.
     */
    private void drawBoxes(float scale) {
        // A part that only groups children issues no draw of its own.
        if (cubeList.isEmpty()) {
            return;
        }

        // The tessellator is shared, so nothing else may be writing to it while this batch is
        // open; children begin their own batches only after draw() has sent this one.
        LegacyBuffer buffer = LegacyTessellator.getInstance().getBuffer();
        buffer.begin(GL11.GL_QUADS, LegacyFormat.OLDMODEL_POSITION_TEX_NORMAL);

        for (LegacyModelBox box : cubeList) {
            box.emit(buffer, scale);
        }

        LegacyTessellator.getInstance().draw();
    }
}
