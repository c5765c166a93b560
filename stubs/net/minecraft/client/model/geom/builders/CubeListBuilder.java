// Stand-in for Minecraft 1.20.1's CubeListBuilder: collects the boxes of a part definition.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

public class CubeListBuilder {
    private final List<CubeDefinition> cubes = new ArrayList<>();

    /** create */
    public static CubeListBuilder m_171558_() {
        return new CubeListBuilder();
    }

    /** texOffs: where the next boxes take their texture from; only drawing reads it, and drawing does nothing */
    public CubeListBuilder m_171514_(int u, int v) {
        return this;
    }

    /** addBox */
    public CubeListBuilder m_171488_(float x, float y, float z, float width, float height, float depth, CubeDeformation deformation) {
        cubes.add(new CubeDefinition(x, y, z, width, height, depth));
        return this;
    }

    /** getCubes */
    List<CubeDefinition> m_171557_() {
        return List.copyOf(cubes);
    }
}
