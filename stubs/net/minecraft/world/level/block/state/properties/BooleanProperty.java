// Stand-in for Minecraft 1.20.1 (the host): a true/false block state property (BooleanProperty), written from the mod's callers.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public class BooleanProperty extends Property<Boolean> {
    private BooleanProperty(String name) { super(name, Boolean.class); }

    public static BooleanProperty m_61465_(String name) { return new BooleanProperty(name); }

    @Override public List<Boolean> values() { return List.of(true, false); }
    @Override public String valueName(Boolean value) { return value.toString(); }
}
