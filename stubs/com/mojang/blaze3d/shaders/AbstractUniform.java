// Stand-in for Blaze3D's AbstractUniform (Minecraft 1.20.1): the setters of a shader uniform.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

public abstract class AbstractUniform {
    /** set(float) */
    public abstract void m_5985_(float x);

    /** set(float, float, float) */
    public abstract void m_5889_(float x, float y, float z);

    /** set(float, float, float, float) */
    public abstract void m_5805_(float x, float y, float z, float w);

    /** set(int) */
    public abstract void m_142617_(int x);

    /** set(Matrix4f) */
    public abstract void m_5679_(Matrix4f matrix);
}
