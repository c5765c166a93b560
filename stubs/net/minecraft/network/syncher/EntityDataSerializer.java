// Stand-in for Minecraft 1.20.1 (the host): a serializer of synched data values; here it only copies values.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    default T m_7020_(T value) { return value; }
}
