// Stand-in for Blaze3D's DefaultVertexFormat (Minecraft 1.20.1): the vanilla vertex layouts by size.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    /** BLOCK: position, colour, uv, light, normal */
    public static final VertexFormat f_85811_ = new VertexFormat(32);
    /** NEW_ENTITY: position, colour, uv, overlay, light, normal */
    public static final VertexFormat f_85812_ = new VertexFormat(36);
    /** POSITION_TEX_COLOR */
    public static final VertexFormat f_85819_ = new VertexFormat(24);
}
