// Stand-in for Minecraft 1.20.1 (the host): data shared by the mobs of one spawn group.
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
