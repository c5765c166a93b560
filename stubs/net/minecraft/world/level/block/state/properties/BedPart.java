// Stand-in for Minecraft 1.20.1 (the host): the values of a block state property (BedPart), written from the mod's callers.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

public enum BedPart implements StringRepresentable {
    HEAD, FOOT;

    @Override public String m_7912_() { return name().toLowerCase(Locale.ROOT); }
}
