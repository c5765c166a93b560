// Stand-in for Minecraft 1.20.1 (the host): a serializer of synched data values (only a marker here: nothing is sent).
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
}
