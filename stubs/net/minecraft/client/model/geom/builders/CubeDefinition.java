// Stand-in for Minecraft 1.20.1's CubeDefinition: one box of a part definition, baked into a model cube.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

public final class CubeDefinition {
    private final float x, y, z, width, height, depth;

    CubeDefinition(float x, float y, float z, float width, float height, float depth) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.width = width;
        this.height = height;
        this.depth = depth;
    }

    /** bake */
    ModelPart.Cube bake() {
        return new ModelPart.Cube(x, y, z, width, height, depth);
    }
}
