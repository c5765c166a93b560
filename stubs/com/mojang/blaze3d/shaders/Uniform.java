// Stand-in for Blaze3D's Uniform (Minecraft 1.20.1): a named shader uniform keeping the values set on it.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

public class Uniform extends AbstractUniform {
    private final String name;
    private final float[] floatValues = new float[16];
    private int intValue;

    public Uniform(String name) {
        this.name = name;
    }

    /**
     * Values are only stored here, while vanilla's setters also mark the uniform dirty so the
     * shader receives them on upload.
     */
    @Override
    public void m_5985_(float x) {
        floatValues[0] = x;
    }

    @Override
    public void m_5889_(float x, float y, float z) {
        floatValues[0] = x;
        floatValues[1] = y;
        floatValues[2] = z;
    }

    @Override
    public void m_5805_(float x, float y, float z, float w) {
        floatValues[0] = x;
        floatValues[1] = y;
        floatValues[2] = z;
        floatValues[3] = w;
    }

    @Override
    public void m_142617_(int x) {
        intValue = x;
    }

    @Override
    public void m_5679_(Matrix4f matrix) {
        matrix.get(floatValues);
    }
}
