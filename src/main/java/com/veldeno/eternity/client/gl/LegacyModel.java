/*
 * Holds the pose state shared by every legacy model, plus the hooks its subclasses fill in. A
 * renderer sets swingProgress, isRiding and isChild, or copies them from another model with
 * setModelAttributes, then calls render. In a subclass such as the biped, render calls
 * setRotationAngles and draws the parts. copyModelAngles makes one part follow another, as the
 * biped's hat follows its head.
 */
package com.veldeno.eternity.client.gl;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Port of {@code ModelBase}: the base of every legacy entity model. The renderers write the pose
 * state (swing, riding, child) before calling the hooks below, which do nothing here.
 */
@OnlyIn(Dist.CLIENT)
public abstract class LegacyModel {

    /**
     * The biped only animates a swing while this is above 0.
     */
    public float swingProgress;
    public boolean isRiding;
    /**
     * True until a renderer writes it, as in the original; every renderer does before drawing.
     */
    public boolean isChild = true;
    /**
     * Read by each LegacyModelPart when it is built, so set these before creating parts.
     */
    public int textureWidth = 64;
    /**
     * Both default to 64 by 32. The biped's constructor overwrites them before it builds any
     * parts.
     */
    public int textureHeight = 32;

    /** Sets the pose and draws the model. */
    public void render(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
                       float headPitch, float scale) {
    }

    /** Sets the part angles; limbSwing and limbSwingAmount drive walking, ageInTicks idle motion. */
    public void setRotationAngles(float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
                                  float headPitch, float scaleFactor, Entity entity) {
    }

    /** Called before setRotationAngles with the frame's partial tick. */
    public void setLivingAnimations(LivingEntity entity, float limbSwing, float limbSwingAmount,
                                    float partialTickTime) {
    }

    /** Copies the shared pose state of another model. */
    public void setModelAttributes(LegacyModel model) {
        // Only these three fields are copied. Texture size and subclass state stay as they were.
        this.swingProgress = model.swingProgress;
        this.isRiding = model.isRiding;
        this.isChild = model.isChild;
    }

    /** Copies the angles and pivot of one part onto another. */
    public static void copyModelAngles(LegacyModelPart source, LegacyModelPart dest) {
        // Copies the rotation and pivot only; nothing else about the part is copied.
        dest.rotateAngleX = source.rotateAngleX;
        dest.rotateAngleY = source.rotateAngleY;
        dest.rotateAngleZ = source.rotateAngleZ;
        dest.rotationPointX = source.rotationPointX;
        dest.rotationPointY = source.rotationPointY;
        dest.rotationPointZ = source.rotationPointZ;
    }
}
