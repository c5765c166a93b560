// Stand-in for Blaze3D's BufferBuilder (Minecraft 1.20.1): counts what is put in; the vertices themselves are dropped.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class BufferBuilder implements BufferVertexConsumer {
    private VertexFormat.Mode mode;
    private VertexFormat format;
    private int vertices;
    private boolean building;

    public BufferBuilder(int capacity) {
    }

    /** begin */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
        this.vertices = 0;
        this.building = true;
    }

    /** end */
    public RenderedBuffer m_231175_() {
        building = false;
        return new RenderedBuffer(mode, format, vertices);
    }

    /**
     * Only the vertex count grows here; Minecraft also copies the bytes into its buffer.
     */
    public void putBulkData(ByteBuffer buffer) {
        if (format != null && format.m_86020_() > 0) vertices += buffer.remaining() / format.m_86020_();
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        return this;
    }

    @Override
    public void m_7404_(int r, int g, int b, int a) {
    }

    @Override
    public void m_141991_() {
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        return this;
    }

    @Override
    public void m_5752_() {
        vertices++;
    }

    public static class RenderedBuffer {
        final VertexFormat.Mode mode;
        final VertexFormat format;
        final int vertices;

        RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, int vertices) {
            this.mode = mode;
            this.format = format;
            this.vertices = vertices;
        }
    }
}
