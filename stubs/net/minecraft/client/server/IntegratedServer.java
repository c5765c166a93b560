// Stand-in for Minecraft 1.20.1's IntegratedServer: the server that runs inside the client.
package net.minecraft.client.server;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.WorldData;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(RegistryAccess registryAccess, WorldData worldData) {
        super(registryAccess, worldData, false);
    }
}
