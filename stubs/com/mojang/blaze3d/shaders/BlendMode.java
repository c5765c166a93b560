// Stand-in for Blaze3D's BlendMode (Minecraft 1.20.1): the blend mode last applied; applying does nothing.
package com.mojang.blaze3d.shaders;

public class BlendMode {
    /** lastApplied */
    public static BlendMode f_85499_;

    public BlendMode() {
    }
}
