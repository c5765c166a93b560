// Stand-in for Minecraft 1.20.1 (the host): the client's resource manager, reading through a resource provider.
package net.minecraft.server.packs.resources;

public interface ResourceManager extends ResourceProvider {
}
