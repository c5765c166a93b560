// Stand-in for Blaze3D's GlStateManager (Minecraft 1.20.1): the blend factor enums with their GL values; GL calls do nothing.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public static void _glBindFramebuffer(int target, int framebuffer) {
    }

    public enum SourceFactor {
        /**
         * Vanilla's enums hold many more factors, DST_ALPHA among them.
         */
        ONE(1), SRC_ALPHA(770), ZERO(0);

        public final int value;

        SourceFactor(int value) {
            this.value = value;
        }
    }

    public enum DestFactor {
        ONE(1), ONE_MINUS_SRC_ALPHA(771), ONE_MINUS_SRC_COLOR(769), ZERO(0);

        public final int value;

        DestFactor(int value) {
            this.value = value;
        }
    }
}
