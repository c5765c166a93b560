// Stand-in for Minecraft 1.20.1 (the host): a value with a serialized name (StringRepresentable), written from the mod's callers.
package net.minecraft.util;

public interface StringRepresentable {
    String m_7912_();
}
