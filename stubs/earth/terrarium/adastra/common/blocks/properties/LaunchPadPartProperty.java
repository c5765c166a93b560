// Stand-in for Ad Astra: the nine parts of a 3x3 launch pad, each with its offset from the centre (x along
// the x axis, to the east, y along the z axis, to the south).
package earth.terrarium.adastra.common.blocks.properties;

import net.minecraft.util.StringRepresentable;

public enum LaunchPadPartProperty implements StringRepresentable {
    CENTER("center", 0, 0),
    NORTH("north", 0, -1),
    SOUTH("south", 0, 1),
    EAST("east", 1, 0),
    WEST("west", -1, 0),
    NORTH_EAST("north_east", 1, -1),
    NORTH_WEST("north_west", -1, -1),
    SOUTH_EAST("south_east", 1, 1),
    SOUTH_WEST("south_west", -1, 1);

    private final String name;
    private final int xOffset;
    private final int yOffset;

    LaunchPadPartProperty(String name, int xOffset, int yOffset) {
        this.name = name;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
    }

    public int xOffset() {
        return this.xOffset;
    }

    public int yOffset() {
        return this.yOffset;
    }

    @Override
    public String m_7912_() {
        return this.name;
    }
}
