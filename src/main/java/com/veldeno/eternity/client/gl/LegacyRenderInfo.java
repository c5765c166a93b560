/*
 * Computes trigonometric terms of the main camera's two rotation angles, read fresh from the
 * camera on each call and converted from degrees to radians by 0.017453292 (pi/180); it keeps no
 * state.
 */
package com.veldeno.eternity.client.gl;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Sin/cos helpers of the main camera's yaw and pitch, used to build camera-facing quads
 * (billboarded particles, labels). Backed by {@link Camera}.
 */
@OnlyIn(Dist.CLIENT)
public final class LegacyRenderInfo {

    private LegacyRenderInfo() {
    }

    private static Camera camera() {
        return Minecraft.m_91087_().f_91063_.m_109153_();
    }

    public static float getRotationX() {
        return Mth.m_14089_(camera().m_90590_() * 0.017453292F);
    }

    public static float getRotationZ() {
        return Mth.m_14031_(camera().m_90590_() * 0.017453292F);
    }

    /**
     * Multiplies a first-angle term from getRotationZ or getRotationX by a term of the second
     * angle read through m_90589_.
     */
    public static float getRotationYZ() {
        return -getRotationZ() * Mth.m_14031_(camera().m_90589_() * 0.017453292F);
    }

    public static float getRotationXY() {
        return getRotationX() * Mth.m_14031_(camera().m_90589_() * 0.017453292F);
    }

    public static float getRotationXZ() {
        return Mth.m_14089_(camera().m_90589_() * 0.017453292F);
    }
}
